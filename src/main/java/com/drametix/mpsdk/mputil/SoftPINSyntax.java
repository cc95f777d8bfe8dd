package com.drametix.mpsdk.mputil;

/**
 * Rules of ProtectID pin.
 *
 */
public class SoftPINSyntax extends SyntaxRules
{
	private static SyntaxRules mObj = null;
	
	private SoftPINSyntax(boolean withAlpha, int maxLen)
	{
		// The first caller's withAlpha and maxLen fix these rules for every later caller, because
		// getInstance builds only one instance.
		mMaxLen = maxLen;
		addFilterChars("=<>+,;*|\"\\()~`!@#$%^&+=[]{}:.?/");
		mAllowAlpha = withAlpha;
		mAllowSpaces = false;
		mAllowHyphen = false;
		mAllowUnderscore = false;
		mAllowNumeric = true;
	}
	
	/**
	 * Gets the instance, only creates if one does not exist, otherwise ignores supplied args to ensure consistency.
	 * @param withAlpha whether alphabetic characters are allowed
	 * @param maxLen the maximum length
	 */
	public static SyntaxRules getInstance(boolean withAlpha, int maxLen)
	{
		if(mObj == null)
			mObj = new SoftPINSyntax(withAlpha, maxLen); 
		
		return mObj;
	}
}
