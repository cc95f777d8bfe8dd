/*
 * Computes SHA-1 or SHA-256 digests of strings or byte arrays and returns them raw or as a hex
 * string made by MPUtil.byteArray2HexStr. Every public method first calls initInst, which replaces
 * the matching static MessageDigest with a fresh instance, then feeds in the whole input and calls
 * digest.
 */
package com.drametix.mpsdk.mpcrypto;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MPHash 
{
	public static enum mp_hash_type 
	{
		mp_hash_sha1, 
		mp_hash_sha256;
	}

	/**
	 * Shared by all callers, and initInst overwrites it with a new instance on every SHA-1
	 * request.
	 */
	static MessageDigest sha1;

	static MessageDigest sha256;
	
	public static String doHashStr(mp_hash_type hashType, String str) throws NoSuchAlgorithmException, MPErr 
	{
		// Strings go through MPUtil.checkStrNotEmpty before hashing, while the byte-array overload
		// has no such check.
		MPUtil.checkStrNotEmpty(str);
		
		initInst(hashType);

		switch (hashType) 
		{
		case mp_hash_sha1:
			return doSha1Str(str);

		case mp_hash_sha256:
			return doSha256Str(str);

		default:
			throw new MPErr(MPLib.ERR_OP_FAILED, "MPHash doHashStr - how did i get here?");
		}
	}

	public static byte[] doHash(mp_hash_type hashType, String str) throws NoSuchAlgorithmException, MPErr 
	{
		MPUtil.checkStrNotEmpty(str);
		
		initInst(hashType);

		switch (hashType) 
		{
		case mp_hash_sha1:
			// getBytes uses the platform default charset, so the same text can hash differently
			// where the default differs.
			sha1.update(str.getBytes(), 0, str.getBytes().length);
			return sha1.digest();

		case mp_hash_sha256:
			sha256.update(str.getBytes(), 0, str.getBytes().length);
			return sha256.digest();

		default:
			throw new MPErr(MPLib.ERR_OP_FAILED, "MPHash doHashStr - how did i get here?");
		}
	}

	public static byte[] doHash(mp_hash_type hashType, byte[] buff) throws NoSuchAlgorithmException, MPErr 
	{
		initInst(hashType);

		switch (hashType) 
		{
		case mp_hash_sha1:
			sha1.update(buff, 0, buff.length);
			return sha1.digest();

		case mp_hash_sha256:
			sha256.update(buff, 0, buff.length);
			return sha256.digest();

		default:
			throw new MPErr(MPLib.ERR_OP_FAILED, "MPHash doHashStr - how did i get here?");
		}
	}

	private static String doSha1Str(String str) 
	{
		sha1.update(str.getBytes(), 0, str.getBytes().length);
		return MPUtil.byteArray2HexStr(sha1.digest());
	}

	private static String doSha256Str(String str) 
	{
		sha256.update(str.getBytes(), 0, str.getBytes().length);
		return MPUtil.byteArray2HexStr(sha256.digest());
	}

	/**
	 * A null hashType makes the switch throw NullPointerException before any branch runs, and
	 * because both enum values have cases, the MPErr branch is reached only if the enum gains a
	 * member.
	 */
	private static void initInst(mp_hash_type hashType) throws NoSuchAlgorithmException, MPErr 
	{
		switch (hashType) 
		{
		case mp_hash_sha1:
			sha1 = MessageDigest.getInstance("SHA-1");
			break;

		case mp_hash_sha256:
			sha256 = MessageDigest.getInstance("SHA-256");
			break;

		default:
			throw new MPErr(MPLib.ERR_OP_FAILED, "MPHash initInst - how did i get here?");
		}
	}
}
