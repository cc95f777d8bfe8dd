/*
 * Produces randLen random bytes from a new SHA1PRNG SecureRandom on each call, returned raw or as
 * a hex string made by MPUtil.byteArray2HexStr.
 */
package com.drametix.mpsdk.mpcrypto;

import com.drametix.mpsdk.mputil.MPUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class MPRand 
{
	public static byte[] genRandom(int randLen) throws NoSuchAlgorithmException
	{
        SecureRandom.getSeed(randLen);
        SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG");
        // A negative randLen throws NegativeArraySizeException here, and zero yields an empty
        // array.
        byte[] buff = new byte[randLen];
        secRandom.nextBytes(buff);  
       return buff;
	}
	
	public static String genRandomStr(int randLen) throws NoSuchAlgorithmException
	{
        SecureRandom.getSeed(randLen);
        SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG");
        byte[] buff = new byte[randLen];
        secRandom.nextBytes(buff);  
        return MPUtil.byteArray2HexStr(buff);
	}
}
