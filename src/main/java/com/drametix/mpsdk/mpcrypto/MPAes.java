/*
 * Runs AES in CBC mode through the standard JCE Cipher on a single buffer, in either direction
 * with optional padding, or encrypt-only without padding. Both methods follow the same steps:
 * build the key and IV specs, run doFinal, pass the caller's key and IV arrays to
 * MPUtil.arrayZeroize, re-initialise the cipher from the key array, then request garbage
 * collection.
 */
package com.drametix.mpsdk.mpcrypto;

import com.drametix.mpsdk.mputil.MPUtil;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MPAes 
{
	public static byte[] aesCbc(byte[] iv, byte[] secretKey, byte[] message, boolean encrypt, boolean padding) throws GeneralSecurityException  
	{  
	    IvParameterSpec ivSpec = new IvParameterSpec(iv);  
	    SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "AES"); 
	    // Without padding the message length must be a multiple of the 16-byte AES block, or
	    // doFinal throws; a 32-byte message passes and a 33-byte one does not.
	    Cipher cipher = Cipher.getInstance(padding ? "AES/CBC/PKCS7Padding" : "AES/CBC/NOPADDING");
	    cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skeySpec, ivSpec);
	    byte[] result = cipher.doFinal(message, 0, message.length);
	    MPUtil.arrayZeroize(secretKey);
	    MPUtil.arrayZeroize(iv);
	    skeySpec = new SecretKeySpec(secretKey, "AES");
	    cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skeySpec, ivSpec);
	    System.gc();
	    return result;
	}  
	
	static byte[] aesEncryptCbcNoPad(byte[] iv, byte[] secretKey, byte[] message) throws GeneralSecurityException  
	{  
	    IvParameterSpec ivSpec = new IvParameterSpec(iv);  
	    SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "AES");  
	    Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
	    byte[] encrypted = cipher.doFinal(message, 0, message.length);
	    MPUtil.arrayZeroize(secretKey);
	    MPUtil.arrayZeroize(iv);
	    skeySpec = new SecretKeySpec(secretKey, "AES");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
	    System.gc();  
	    return encrypted;  
	}
}
