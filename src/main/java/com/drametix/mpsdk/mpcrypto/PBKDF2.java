/*
 * Derives key material from a password and salt by delegating to one shared PBKDF2_SHA256
 * instance, always with the fixed arguments 1000 and 32.
 */
package com.drametix.mpsdk.mpcrypto;

import com.drametix.mpsdk.dskpp.PBKDF2_SHA256;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.ShortBufferException;

public class PBKDF2 
{
	static PBKDF2_SHA256 mPBKDF2_SHA256 = new PBKDF2_SHA256();

	public static byte[] doPBKDF2(byte[] password, byte[] salt) throws ShortBufferException, IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
	{
		return mPBKDF2_SHA256.doPBKDF2(password, salt, 1000, 32);
	}
}
