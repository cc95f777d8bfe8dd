/*
 * Seals a serializable object with AES under a PIN-derived key and opens it again; failures in
 * either direction are logged and turned into null.
 */
package com.drametix.mpsdk.mp2;

import android.app.Activity;

import com.drametix.mpsdk.mpcrypto.PBKDF2;
import com.drametix.mpsdk.mputil.MPLog;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals MP2 token data under a key derived from a PIN.
 */
public final class EncryptionUtil {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	/**
	 * The key is PBKDF2 of the PIN, salted with the app's package name, so the data opens only
	 * with the same PIN in the same app.
	 */
	private static SecretKeySpec keyFromPin(Activity activity, String pin) throws Exception {
		byte[] key = PBKDF2.doPBKDF2(pin.getBytes("UTF-8"), activity.getPackageName().getBytes("UTF-8"));
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * @return the sealed data, or null when it cannot be sealed
	 */
	public static SealedObject encryptData(Activity activity, Serializable data, String pin) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			// No IV is given, so the cipher picks one; SealedObject keeps the cipher's parameters
			// with the ciphertext, which lets decryptData open it with the key alone.
			cipher.init(Cipher.ENCRYPT_MODE, keyFromPin(activity, pin));
			return new SealedObject(data, cipher);
		} catch (Exception e) {
			MPLog.log(true, EncryptionUtil.class, "encryptData, " + e);
			return null;
		}
	}

	/**
	 * @return the object, or null when the PIN does not open it
	 */
	public static Object decryptData(Activity activity, SealedObject data, String pin) {
		try {
			// A wrong PIN derives a different key, which typically fails the padding check or the
			// deserialization; either way the exception becomes null.
			return data.getObject(keyFromPin(activity, pin));
		} catch (Exception e) {
			MPLog.log(false, EncryptionUtil.class, "decryptData, " + e);
			return null;
		}
	}

	private EncryptionUtil() {
	}
}
