package com.drametix.mpsdk.mputil;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mplib.MPParamStr;

import java.util.ArrayList;

/**
 * Parses auto-enrollment text of the form "EnrollmentURL=...UserID=...Passphrase=...", either raw
 * or base64-encoded.
 */
public class MPBase64Util 
{
	final static int MP_B64_MAX_LEN = 2048;
	final static int MP_ENROLL_FIELD_MAX_LEN = 256;
	final static int MP_URL_MAX_LEN = 2048;
	
    final static String AUTO_ENROLL_FIELD_URL =  "EnrollmentURL=";
    final static String AUTO_ENROLL_FIELD_USERID =  "UserID=";
    final static String AUTO_ENROLL_FIELD_PASSPHRASE =  "Passphrase=";
    
    /**
     * Gets the string value for the specified auto-enrollment field string, with whitespace removed. <br>
     * @param s      the string-encoded autoenrollment string.
     * @param field  a member of the MPBase64Util.AUTO_ENROLL_FIELD_* group.
     * @return       the string value of the field, or null if the field is not found.
     * @throws MPErr  MPErr with the invalid parameter code
     */
	static String getAutoEnrollField(final String s, final String field) throws MPErr
	{
		MPLog.log(false, "MPBase64Util", "getAutoEnrollField, " + field + ": " + s);
		
		final String enrollUrl = "EnrollmentURL=";
		final String userId = "UserID="; 
		final String passphrase =  "Passphrase="; 
		
		// A string the same length as the field name has no room for a value, so it is rejected
		// with code 7.
		if(s == null || s.length() == 0 || field == null || field.length() == 0 || field.length() == s.length())
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "getAutoEnrollField, 1");
		
		int startIdx = s.indexOf(field);
		if(startIdx == -1) 
			return null;  

		// The value starts right after the first case-sensitive match of the field name.
		startIdx += field.length();
		
		// find the field that follows this one, or return up to the end of the string
		int endIdx = 0;
		
		String nextField1 = "";
		String nextField2 = "";
		
		// The field name is matched ignoring case here, but the search above is case-sensitive.
		// The other two names act as terminators.
		if(enrollUrl.equalsIgnoreCase(field))
		{
			nextField1 = userId;
			nextField2 = passphrase;
		}
		else if(userId.equalsIgnoreCase(field))
		{
			nextField1 = enrollUrl;
			nextField2 = passphrase;			
		}
		else if(passphrase.equalsIgnoreCase(field))
		{
			nextField1 = enrollUrl;
			nextField2 = userId;
		}
		else
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "getAutoEnrollField 3");
		
		endIdx = s.lastIndexOf(nextField1);
		if(endIdx < 0)
			endIdx = s.length();
		
		// A terminator found at or before the value start is ignored. The value ends at the nearer
		// of the remaining terminators. For example, "EnrollmentURL=abcUserID=x" gives "abc" for
		// the URL.
		if(endIdx <= startIdx)
			endIdx = s.length();
				
		int end2 = s.lastIndexOf(nextField2);
		if(end2 < 0)
			end2 = s.length();
		
		if(end2 <= startIdx)
			end2 = s.length();
		
		if(endIdx >= end2)
			endIdx = end2;
		
		String result = s.substring(startIdx, endIdx);
		// All whitespace is removed, including whitespace inside the value.
		result = result.replaceAll("\\s","");
			
		return result;
	}
	
	/**
	 * 
	 * @param s  the autoenrollment string to be tested.
	 * @return   true if the mandatory fields are present, else false
	 */
	static boolean isAutoEnrollStringOk(final String s)
	{
		// Only a non-empty URL is required. A malformed string that throws MPErr counts as not OK.
		try
		{
			String url = MPBase64Util.getAutoEnrollField(s, AUTO_ENROLL_FIELD_URL);
			if(url != null && url.length() > 0)
				return true;
		}
		catch(MPErr e)
		{
			;
		}
		
		return false;
	}
	
	
	/**
	 * Parses the provided MP-B64 string into its constituents.
	 * Trailing \0 bytes of the decoded data are stripped.
	 *
	 * @param s64Enroll  an MP-64-encoded string.
	 * @param params  the list of MPParamStr objects receiving the parsed values.
	 * @throws MPErr MPErr with the invalid parameter code
	 */
    public static void getBase64AutoEnrollFields(final String s64Enroll, ArrayList<MPParamStr> params) throws MPErr
    {
    	if( s64Enroll != null && s64Enroll.length() > MP_B64_MAX_LEN)
    		throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "s64Enroll != null && s64Enroll.length() > MP_B64_MAX_LEN");

    	byte[] bytes = Base64.decode(s64Enroll);
    	
    	if(bytes == null)
    		throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "getBase64AutoEnrollFields 1");
    	
    	int len = bytes.length;
    	
    	// Up to two trailing zero bytes are dropped, and only when there are more than 2 bytes.
    	// For example, 10 bytes ending in two zeros become 8.
    	if(len > 2 && bytes[bytes.length - 1] == 0)
    	{
    		len--;
    		if(bytes[bytes.length - 2] == 0)
    			len--;
    		
    		byte[] shorter = new byte[len];
    		System.arraycopy(bytes, 0, shorter, 0, len);
    		bytes = shorter;
    	}
    	
        // Decoded with the platform default charset.
        String s = new String(bytes);

        String url = MPBase64Util.getAutoEnrollField(s, AUTO_ENROLL_FIELD_URL);

        // The URL is mandatory at 1 to 2048 characters. User ID and passphrase are optional, up to
        // 256 characters each.
        if(url == null || url.length() == 0 || url.length() > MP_URL_MAX_LEN)
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "url == null || url.length() == 0 || url.length() > MP_URL_MAX_LEN");

        MPParamStr.setValToList(MPLib.MPSPARAM.AUTO_ENROLLL_URL, url, params);

        String uid = MPBase64Util.getAutoEnrollField(s, AUTO_ENROLL_FIELD_USERID);

        if(uid != null && uid.length() > 0)
        {
            if (uid.length() > MP_ENROLL_FIELD_MAX_LEN)
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "uid.length() > MP_ENROLL_FIELD_MAX_LEN");

            MPParamStr.setValToList(MPLib.MPSPARAM.AUTO_ENROLL_USER_ID, uid, params);
        }

        String pass = MPBase64Util.getAutoEnrollField(s, AUTO_ENROLL_FIELD_PASSPHRASE);

        if(pass != null && pass.length() > 0)
        {
            if(pass.length() > MP_ENROLL_FIELD_MAX_LEN)
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "pass.length() > MP_ENROLL_FIELD_MAX_LEN");

            MPParamStr.setValToList(MPLib.MPSPARAM.AUTO_ENROLL_PASSWORD, pass, params);
        }
    }

    public static String getBase64FromIntent(Activity activity)
    {
        // Returns the encoded text as received, not the decoded form, and only when it decodes to
        // a string with a URL.
        String b64Str = activity.getIntent().getStringExtra("mpparam");

        if(b64Str == null)
            return null;

        byte[] b64Bytes = Base64.decode(b64Str);

        if(b64Bytes == null)
            return null;

        String s = new String(b64Bytes);

        return isAutoEnrollStringOk(s) ? b64Str: null;
    }


    /**
     * Throws MPErr on fatal error otherwise returns the mp64 clipboard text, or null.
     * The clipboard is cleared when it held text.
     */
    public static String getBase64AutoEnrollFromClipBoard(Context c) throws MPErr
    {
        ClipboardManager cb = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence text = cb.getText();

        if(text == null)
            return null;

        String cbStr = text.toString();

        if(cbStr == null || cbStr.length() == 0)
            return null;

        // Only space characters are removed; tabs and newlines stay.
        cbStr = cbStr.replace(" ",""); // remove spaces
        MPLog.log(false, "getBase64AutoEnrollFromClipBoard", "cb.setText: " + cbStr);

        // Cleared before decoding, so invalid clipboard text is discarded too.
        cb.setText(""); // clear the clipboard

        byte[] b64Bytes = Base64.decode(cbStr);
        if(b64Bytes == null)
            return null;

        String s = new String(b64Bytes);
        if(isAutoEnrollStringOk(s))
        	MPLog.log(false, "getBase64AutoEnrollFromClipBoard", s);
        else
        	return null;

        return cbStr;
    }   
    
}
