package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.Base64;
import com.drametix.mpsdk.mputil.MPErr;

import org.bouncycastle.crypto.digests.SHA256Digest;

/** A colection of static methods which encapsulate cryptographic functions required by the DSKPP protocol. */
public class DSKPPCrypto
{
	/**
	 * Concatenates name, optional password, challenge and optional nonce, in that order. Null
	 * optional parts are skipped, but baName and baChallenge must not be null.
	 */
	private	static byte[] createSaltBuffer(byte[] baName, byte[] baPassword, byte[] baChallenge, byte[] baNonce)
	{
		byte []baResult;
		int nIndex = 0;
		int nSize = baName.length + baChallenge.length;
		if (baPassword != null)
		{
			nSize += baPassword.length;
		}
		if (baNonce != null)
		{
			nSize += baNonce.length;
		}
		baResult = new byte[nSize];

		System.arraycopy(baName,0,baResult,nIndex,baName.length);
		nIndex += baName.length;

		if (baPassword != null)
		{
			System.arraycopy(baPassword,0,baResult,nIndex,baPassword.length);
			nIndex += baPassword.length;
		}

		System.arraycopy(baChallenge,0,baResult,nIndex,baChallenge.length);
		nIndex += baChallenge.length;

		if (baNonce != null)
		{
			System.arraycopy(baNonce,0,baResult,nIndex,baNonce.length);
		}
		return baResult;
	}
	
	/** Calculates an encrypted and base 64 encoded authentication data using the specified data. */
	public static String calcAuthData (byte[] baAuthToken, byte[] baOTP, int nIterCount, byte[] baSaltTail, byte[] baServerNonce, byte[] baSaltHead, byte[] baServerUrl, String prf) throws MPErr
	{
		if (baAuthToken == null || baOTP == null || baSaltTail == null || baSaltHead == null)
		{
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "One or more arguments to calcAuthData is invalid (null).");
		}
		// Salt is head followed by tail, so an 8-byte head and an 8-byte tail give a 16-byte salt.
		byte[] mergedSalt = new byte[baSaltHead.length + baSaltTail.length];
		System.arraycopy(baSaltHead, 0, mergedSalt, 0, baSaltHead.length);
		System.arraycopy(baSaltTail, 0, mergedSalt, baSaltHead.length, baSaltTail.length);
		IPBKDF2 pbkdf2 = DSKPP_PRF_Factory.getPBKDF2Instance(prf);
		// The PBKDF2 key derived from the OTP is always 16 bytes.
		byte[] hmacKey = pbkdf2.doPBKDF2(baOTP, mergedSalt, nIterCount, 16);

		// Seed is authToken, server URL, saltHead, server nonce in that order, and a null server
		// URL or server nonce is left out rather than rejected.
		byte[] seed = createSaltBuffer(baAuthToken, baServerUrl, baSaltHead, baServerNonce);

		IDSKPP_PRF prfInst = DSKPP_PRF_Factory.getPRFInstance(prf);

		// 16 PRF bytes encode to 24 base64 characters.
		return Base64.encode(prfInst.doPrf(hmacKey, seed, 16));
	}
	
	/** Derives the encryption and HMAC keys using the specified data, and returns them in base 64 encoded form. */
	public static String[] deriveKeys(byte[] baServerKey, byte[] baServerNonce, byte[] baClientNonce, int nKeyLength, String prf) throws MPErr
	{
		try
		{
			final String kg = "Key generation";
			byte kgBytes[] = kg.getBytes("UTF-8");
			// Input is "Key generation" (14 bytes), then server key, then server nonce, and
			// swapping the two changes both keys.
			byte[] data = new byte[kgBytes.length + baServerKey.length + baServerNonce.length];
			System.arraycopy(kgBytes, 0, data, 0, kgBytes.length);
			System.arraycopy(baServerKey, 0, data, kgBytes.length, baServerKey.length);
			System.arraycopy(baServerNonce, 0, data, kgBytes.length + baServerKey.length, baServerNonce.length);

			byte[] hash = DSKPP_PRF_Factory.getPRFInstance(prf).doPrf(baClientNonce, data, nKeyLength);

			if (hash == null)
			{
				throw new Exception("The PRF function returned null.");
			}
			// Output is split in halves, so nKeyLength 32 gives two 16-byte keys with the first
			// half in keys[0]. An odd length leaves the last byte unused.
			int nLen = nKeyLength / 2;
			byte[] temp = new byte[nLen];
			String[] keys = new String[2];

			System.arraycopy(hash, 0, temp, 0, nLen);
			keys[0] = Base64.encode(temp);
			System.arraycopy(hash, nLen, temp, 0, nLen);
			keys[1] = Base64.encode(temp);

			return keys;
		}
		catch (Exception e)
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, e.toString());
		}
	}
	
	/** Generates the base64 encoded HMAC key confirmation using the specified data. */
	public static String createKeyConfirmationMAC(byte[] baHMACKey, String[] messages, String prf) throws MPErr
	{
		try
		{
			SHA256Digest sha256 = new SHA256Digest();
			int nHashLength = sha256.getDigestSize();
			final String mac = "MAC 1 computation";
			byte macBytes[] = mac.getBytes("UTF-8");
			// Holds "MAC 1 computation" (17 bytes) then the 32-byte SHA-256 of the messages, 49 bytes
			// in all. The digest is SHA-256 whatever prf is.
			byte[] data = new byte[nHashLength + macBytes.length];
			System.arraycopy(macBytes, 0, data, 0, macBytes.length);

			// Messages are hashed in array order with no separator, so {"ab","c"} and {"a","bc"} give
			// the same digest.
			for (int i=0; i < messages.length; i++)
			{
				byte[] messageBytes = messages[i].getBytes("UTF-8");
				sha256.update(messageBytes, 0, messageBytes.length);
			}
			sha256.doFinal(data, macBytes.length);
			IDSKPP_PRF prfInst = DSKPP_PRF_Factory.getPRFInstance(prf);
			// MAC length equals the SHA-256 size, 32 bytes.
			return Base64.encode(prfInst.doPrf(baHMACKey, data, nHashLength));
		}
		catch (Exception e)
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, e.toString());
		}
	}
}
