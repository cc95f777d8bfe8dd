package com.drametix.mpsdk.mputil;

/**
 * Subclasses set the protected fields in their constructors, and testString applies them.
 */
public abstract class SyntaxRules
{
	public final static int NO_MAX = -1;
	protected int mMaxLen = NO_MAX;
	protected boolean mAllowAlpha = true;
	protected boolean mAllowNumeric = true;
	protected boolean mAllowSpaces = true;
	protected boolean mAllowHyphen = true;
	protected boolean mAllowUnderscore = true;
	protected boolean mAllowUppercase = true;
	protected boolean mAllowLowercase = true;
	protected String mFilterChars = "";
	protected String mAllowedChars = "";

	protected void addFilterChars(String s)
	{
		StringBuffer sb = new StringBuffer();
		if(mFilterChars != null && mFilterChars.length() > 0)
			sb.append(mFilterChars);
		
		// The argument is trimmed and appended, so repeated calls accumulate characters and
		// surrounding spaces are never added.
		sb.append(s.trim());
		mFilterChars = sb.toString();
	}

	protected void addAllowedChars(String s)
	{
		StringBuffer sb = new StringBuffer();
		if(mAllowedChars != null && mAllowedChars.length() > 0)
			sb.append(mAllowedChars);

		sb.append(s.trim());
		mAllowedChars = sb.toString();
	}
	
	/**
	 * Returns the maximum length of the string being tested. testString fails if maximum length is exceeded.
	 */
	public int getMaxLen()
	{
		return mMaxLen;
	}
	
	/**
	 * Returns true if the alphabet is allowed, otherwise false.
	 */
	public boolean isAlphaAllowed()
	{
		return mAllowAlpha;
	}

	/**
	 * Returns if numeric is allowed, otherwise false.
	 */
	public boolean isNumericAllowed()
	{
		return mAllowNumeric;
	}

	/**
	 * Returns if space character is allowed, otherwise false.
	 */
	public boolean isSpaceAllowed()
	{
		return mAllowSpaces;
	}

	/**
	 * Returns if hyphen is allowed, otherwise false.
	 */
	public boolean isHyphenAllowed()
	{
		return mAllowHyphen;
	}

	/**
	 * Returns if underscore is allowed, otherwise false.
	 */
	public boolean isUnderscoreAllowed()
	{
		return mAllowUnderscore;
	}

	/**
	 * Returns if string is allowed to contain uppercase characters, and there is no requirement that a uppercase character be present.
	 */
	public boolean isUppercaseAllowed()
	{
		return mAllowUppercase;
	}
	
	/**
	 * Returns if string is allowed to contain lowercase characters, and there is no requirement that a lowercase character be present.
	 */
	public boolean isLowercaseAllowed()
	{
		return mAllowLowercase;
	}
	
	/**
	 * Gets filtered characters, otherwise returns empty string.
	 */
	public String getFilterChars()
	{
		return mFilterChars;
	}
	
	/**
	 * Tests the string against the syntax rules of the SyntaxRules subclass.
	 * @param s
	 */
	public boolean testString(String s)
	{
		// Null or empty strings always fail, whatever the rules.
		if(s == null || s.length() == 0)
        return false;
    
    if(s.length() > mMaxLen)
        return false;
    
    if(mFilterChars != null)
    {
      char[] ar = mFilterChars.toCharArray();
        
      for(int i = 0; i < ar.length; i++)
      {
        // Any single occurrence of any filter character fails the string.
        if(s.indexOf(ar[i]) != -1)
          return false;
      }      
    }

        if(!mAllowAlpha)
        {
            for(int i = 0; i < s.length(); i++)
            {
                if(Character.isLetter(s.charAt(i)))
                    return false;
            }
        }

        if(!mAllowNumeric)
        {
            for(int i = 0; i <= 9; i++)
            {
                // i + 48 runs over the character codes of '0' to '9'.
                if(s.indexOf(i + 48) != -1)
                    return false;
            }
        }

        // uppercase only
        if(mAllowUppercase && !mAllowLowercase)
        {
            // Only letters change under toUpperCase, so digits and symbols pass. Case is not
            // checked when both case flags are equal.
            if(!s.toUpperCase().equals(s))
                return false;
        }

        if(!mAllowUppercase && mAllowLowercase)
        {
            if(!s.toLowerCase().equals(s))
                return false;
        }

        if(!mAllowSpaces)
        {
            if(s.indexOf(' ') != -1)
                return false;
        }

        if(!mAllowUnderscore)
        {
            if(s.indexOf('_') != -1)
                return false;
        }

        if(!mAllowHyphen)
        {
            if(s.indexOf('-') != -1)
                return false;
        }
    
    return true;
	}

    public boolean testValidChars(String s)
    {
        if(mAllowedChars == null)
            return true;

        return mAllowedChars.indexOf(s) != -1;
    }
}
