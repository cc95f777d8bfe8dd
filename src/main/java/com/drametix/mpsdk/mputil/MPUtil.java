package com.drametix.mpsdk.mputil;

import com.drametix.mpsdk.mplib.MPLib;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * General MP Utility
 */
public class MPUtil 
{
    public static final int UNDEFINED_VAL = -1;
	final static String HEXES = "0123456789ABCDEF";
	final static int MP_TOKEN_NAME_MIN_LENGTH = 4;

	/**
	 * Throws exception if string is null or zero length. 
	 * @param str
	 * @throws MPErr
	 */
	public static void checkStrNotEmpty(String str) throws MPErr
	{	
		if(str == null || str.length() == 0)
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "checkStrNotEmpty");
	}
	
	/**
	 * Tests if the string is null or zero-length. 
	 * @param str
	 * @return true if the string is empty, else false.
	 */
	public static boolean nullOrEmpty(String str)
	{
		return str == null || str.length() == 0;
	}
	
	/**
	 * Throws exception if invalid token name
	 * @param str	the string to be verified as a token name
	 * @throws MPErr
	 */
	public static void validateTokenName(String str) throws MPErr
	{
		// Null or empty input throws code 7 before trim is reached.
		checkStrNotEmpty(str);
		// names consisting only of whitespace are rejected by the trimmed length check
        if(str.trim().length() < MP_TOKEN_NAME_MIN_LENGTH || !TokenNameSyntax.getInstance().testString(str))
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "validateTokenName, Invalid token name");
	}


	/**
	 * Converts a byte array to a hexadecimal string.
	 * @param bytes The bytes to be converted
	 * @return The converted bytes as a hexadecimal string
	 */
	public static String byteArray2HexStr(byte[] bytes)
	{
		if(bytes == null)
			return null;
		
		final StringBuilder hex = new StringBuilder(2 * bytes.length);
		
		for(final byte b : bytes)
		{
			// Masking before the shift keeps negative bytes from sign-extending, so (byte)0xA5
			// gives "A5" and -1 gives "FF".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}	
	
	/**
	 * Converts a string to a hexadecimal string. 
	 * @param str
	 */
	public static String strToHexStr(String str)
	{
		// Uses the platform default charset.
		return byteArray2HexStr(str.getBytes());
	}
	
	
	/**
	 * Converts hex string to byte array. Whitespace is not allowed.
	 * @param str
	 * @throws MPErr ERR_INVALID_PARAMETER
	 */
    public static byte[] hexStr2ByteArray(String str) throws MPErr 
    {
    	checkStrNotEmpty(str);
    	
    	int len = str.length();
    	
    	// Odd lengths are rejected before any character is inspected.
    	if(len % 2 != 0)
    		throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "hexStr2ByteArray len%2 != 0");    	

    	// convert all input to upper case
    	String s = str.toUpperCase();
    	
    	byte[] data = new byte[len / 2];
    	
    	for (int i = 0; i < len; i+=2)
    	{
    		for (int j = i; j <= i + 1; j++)
    		{
    			// Checked after upper-casing, so "0aFf" is accepted and gives {0x0A, (byte)0xFF}.
    			// Whitespace or any other character throws code 7.
    			if(!((s.charAt(j) >= 'A' && s.charAt(j) <= 'F') || (s.charAt(j) >= '0' && s.charAt(j) <= '9')))
	    			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "hexStr2ByteArray invalid char");    	
    		}

			// Values above 0x7F wrap to negative bytes.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
      
    	return data;
    }
    
    /**
     * Generates random string
     * @param bytes
     * @throws NoSuchAlgorithmException
     */
    public static String genRandomStr (int bytes) throws NoSuchAlgorithmException
    {
    	SecureRandom.getSeed(bytes);
    	SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    	byte[] b = new byte[bytes];
    	sr.nextBytes(b);
    	// Hex output doubles the length, so 16 random bytes give a 32-character string.
    	return MPUtil.byteArray2HexStr(b);
    }
    
    /**
     * Zeroizes the byte array. 
     * @param ar the input array
     */
    public static void arrayZeroize(byte[] ar)
    {
    	if(ar == null)
    		return;
    	
    	for(int i = 0; i < ar.length; i++)
    		ar[i] = 0;
    }
    
    /**
     * Compares 2 byte arrays byte-by-byte for equality without any early exit in the loop -- prevents timing attack to discover data.
     * @param ar0 first byte array
     * @param ar1 second byte array
     * @return true if both byte arrays are equal, else false
     * @throws MPErr MPErr(ERR_INVALID_PARAMETER)
     */
    static public boolean buffIsEqual(byte[] ar0, byte[] ar1) throws MPErr
    {
    	boolean ok = true;
    	
    	// prevent npe
    	if(ar0 == null || ar1 == null)
    		throw new MPErr(MPLib.ERR_INVALID_PARAMETER);
    	
    	// Arrays of different lengths return at once. Only equal-length arrays are scanned in
    	// full.
    	if(ar0.length != ar1.length)
    		return false;
    	
    	for(int i = 0; i < ar0.length; i++)
    	{
    		if(ar0[i] != ar1[i])
    			ok = false;
    	}
    		
    	return ok;
    }
    
    /**
     * Performs raw AES encyption in CBC
     * @param iv the 16-byte initialization vector
     * @param theKey the 16 or 32 byte AES key
     * @param data for decryption pass the raw cipher text. The size must be a multiple of 16 for NOPADDING mode. For encryption pass the plain text data. NOPADDING mode requires data be a multiple of 16, PKCS7 will pad to the block size using PKCS7 padding.
     * @param encrypt for encrypt use true, for decrypt use false
     * @param pkcs7 Use AES/CBC/NOPADDING or AES/CBC/PKCS7Padding. Note that for encryption in PKCS7 mode, you will get cipher text larger than your plaintext when the size of the plain text is a multiple of 16 (because the cipher text contains a dummy block in that case. Otherwise, (cipher text size - 16) will be the size of your plain text. The bytes encrypted last tend to vary the most.  This method does not perform end-to-end encryption and decryption, only encryption or decryption of the supplied data. 
     * @return the encrypted or decrypted data
     * @throws GeneralSecurityException
     */
    static byte[] aesCbc(byte[] iv, byte[] theKey, byte[] data, boolean encrypt, boolean pkcs7) throws GeneralSecurityException
    {    	
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(theKey, "AES");
        Cipher cipher = Cipher.getInstance(pkcs7 ? "AES/CBC/PKCS7Padding" : "AES/CBC/NOPADDING");

        final int mode = encrypt ? Cipher.ENCRYPT_MODE: Cipher.DECRYPT_MODE;  
        
        cipher.init(mode, skeySpec, ivParameterSpec);
        // After this call the caller's key and IV arrays are zeroed in place, so pass copies if
        // they are needed again.
        byte[] result = cipher.doFinal(data, 0, data.length);

        // zeroize the key wherever possible
        arrayZeroize(theKey);
        arrayZeroize(iv);
        cipher.init(mode, new SecretKeySpec(theKey, "AES"), ivParameterSpec);
        System.gc();
             
        return result;
    }
    
    /**
     * Encrypts in AES/CBC without padding.
     */
    static byte[] aesEncryptCbcNoPad(byte[] iv, byte[] theKey, byte[] data) throws GeneralSecurityException
    {
    	IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    	SecretKeySpec skeySpec = new SecretKeySpec(theKey, "AES");
    	Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");

    	cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
    	// Without padding the data must be a multiple of 16 bytes, and the output is as long as
    	// the input. The caller's key and IV are zeroed afterwards.
    	byte[] result = cipher.doFinal(data, 0, data.length);

        // zeroize the key wherever possible
        arrayZeroize(theKey);
        arrayZeroize(iv);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(theKey, "AES"), ivParameterSpec);
        System.gc();
 
    	return result;
    }    
        
    /**
     * converts an array of long to a comma-separated String representation
     * @param longs
     */
    public static String longArrayToString(long[] longs)
    {
    	String str = "";
    	// {1,2,3} gives "1,2,3", and an empty array gives "".
    	for(int i = 0; i < longs.length; i++)
    		str += longs[i] + (i < longs.length - 1 ? "," : "");
    	
    	return str;
    }
    
    /**
     * Inverse of longArrayToString. An empty string or a component with spaces, such as "1, 2",
     * makes Long.valueOf throw NumberFormatException.
     */
    public static long[] longArrayFromString(String s)
    {
    	String[] comps = s.split(",");
    	long ar[] = new long[comps.length];
    	
    	for(int i = 0; i < ar.length; i++)
    		ar[i] = Long.valueOf(comps[i]);
    	
    	return ar;
    }

}
