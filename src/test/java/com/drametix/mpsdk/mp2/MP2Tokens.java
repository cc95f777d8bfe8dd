/*
 * Writes a token into MP2 engine storage in the form the engine reads back. store initializes the
 * engine for the activity and opens an instance by name. It then sets the policy, state 3, a
 * serial of "MP2-" plus the name, the PIN-encrypted key text and the counter. keyText derives a
 * 16-byte AES key from the PIN with KDF1 over SHA-256 and encrypts the seed's hex characters with
 * it.
 */
package com.drametix.mpsdk.mp2;

import android.app.Activity;

import com.drametix.mpsdk.mputil.MPUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF1BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

/**
 * Test helper: stores a token the way the MP2 engine left it on a device.
 */
public class MP2Tokens
{
	/** The key text MP2Engine expects: the seed's hex text, AES-encrypted block-wise under KDF1(PIN), in hex. */
	public static String keyText(String seedHex, String pin) throws Exception
	{
		KDF1BytesGenerator kdf = new KDF1BytesGenerator(new SHA256Digest());
		kdf.init(new KDFParameters(pin.getBytes(), new byte[0]));
		byte[] aesKey = new byte[16];
		// Only the first 16 bytes of the KDF output are used, giving an AES-128 key. The empty
		// array passed at init is the KDF's shared-info input.
		kdf.generateBytes(aesKey, 0, 16);
		// NoPadding needs the input to be a multiple of 16 bytes. The 32- and 64-character hex
		// seeds give 32 and 64 bytes, and ECB encrypts each 16-byte block on its own.
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
		return MPUtil.byteArray2HexStr(aes.doFinal(seedHex.getBytes("ISO-8859-1")));
	}

	public static void store(Activity activity, String name, String pin, String policy, String seedHex, long counter)
			throws Exception
	{
		// The engine is initialized before an instance is created, and mp2GetInstance then returns
		// the instance just created for this name.
		MP2Engine.mp2Initialize(activity);
		MP2Engine.mp2CreateInstance(name);
		MP2TokenData data = MP2Engine.mp2GetInstance().mp2GetTokenData();
		data.setPolicy(policy);
		data.setState(3);
		data.setTokenSerialNo("MP2-" + name);
		data.setKey(activity, keyText(seedHex, pin), pin, pin);
		data.setCounter(activity, counter, pin, pin, 0);
	}
}
