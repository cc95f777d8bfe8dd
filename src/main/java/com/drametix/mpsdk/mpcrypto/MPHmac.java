/*
 * Computes HMAC-SHA256 over a byte array and checks a supplied value against it. doHmac rebuilds
 * the static Mac through initInst, keys it and runs doFinal, and verifyHmac calls doHmac and
 * returns normally on a match.
 */
package com.drametix.mpsdk.mpcrypto;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPUtil;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MPHmac
{
	public enum mp_hmac_type 
	{
		mp_hmac_sha256;
	}
	
	static Mac hMacSha256;
	
	public static byte[] doHmac(mp_hmac_type hmacType, byte[] hmacKey, byte[] data) throws NoSuchAlgorithmException, GeneralSecurityException, MPErr
	{
		initInst(hmacType);
		SecretKeySpec secretSpec = new SecretKeySpec(hmacKey, hMacSha256.getAlgorithm());
		hMacSha256.init(secretSpec);
		return hMacSha256.doFinal(data);
	}

	public static void verifyHmac(byte[] hmacKey, byte[] dataToHmac, byte[] expectedHmacVal) throws MPErr, NoSuchAlgorithmException, GeneralSecurityException
	{
		byte[] calcHmacVal = doHmac(mp_hmac_type.mp_hmac_sha256, hmacKey, dataToHmac);
		// The comparison goes through MPUtil.buffIsEqual, and a mismatch raises MPErr with
		// ERR_PIN_VERIFY_FAILED, so a normal return means success.
		if(MPUtil.buffIsEqual(expectedHmacVal, calcHmacVal))
			return;
		throw new MPErr(MPLib.ERR_PIN_VERIFY_FAILED);
	}
	
	private static void initInst(mp_hmac_type hmacType) throws NoSuchAlgorithmException, MPErr
	{
		// A null hmacType also fails this test and raises MPErr.
		if (hmacType != mp_hmac_type.mp_hmac_sha256)
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, "MPCryptHmac initInst - how did i get here?");
		}
		hMacSha256 = Mac.getInstance("HmacSHA256");
	}
}
