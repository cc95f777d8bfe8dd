/*
 * Holds one token's record as string properties and converts it to and from the objects the
 * library uses: mpStoreTokenInfo and mpGetTokenInfo map MPTokenInfo fields, while mpStoreSeed and
 * mpGetSeed encrypt and decrypt the seed with AES-CBC under a key PBKDF2 derives from the PIN and
 * the device unique. Enrollment goes through initToken, which stores the seed first and then the
 * READY token info. getTokenName loads the properties from a file and sets the device unique type
 * that later key derivations use, so it must run before reading the seed of a stored token.
 */
package com.drametix.mpsdk.mplib;

import android.app.Activity;

import com.drametix.mpsdk.enroll.ActivationCode;
import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mpcrypto.MPAes;
import com.drametix.mpsdk.mpcrypto.MPHmac;
import com.drametix.mpsdk.mpcrypto.MPRand;
import com.drametix.mpsdk.mpcrypto.PBKDF2;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

/**
 * The stored form of one token: its name, its MPTokenInfo fields, its device binding and its seed,
 * which is kept under a key derived from the PIN and the device unique. MPStorage writes it as one
 * file on mpCommit; nothing reaches the file before that.
 */
class MPTokenProps extends Properties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Property keys of the stored file; a file written under a different key reads back the
	 * default for that field.
	 */
	private static final String TOKEN_NAME = "TokenName";
	private static final String DEVICE_UNIQUE_TYPE = "DeviceUniqueType";
	private static final String SALT = "Salt";
	private static final String SEED_IV = "SeedIV";
	private static final String SEED = "Seed";
	private static final String SEED_LENGTH = "SeedLength";
	private static final String PIN_VERIFIER = "PinVerifier";

	private static final String POLICY_STR = "PolicyStr";
	private static final String POLICY_LEVEL = "PolicyLevel";
	private static final String TOKEN_MODE = "TokenMode";
	private static final String SERIAL_NO = "SerialNo";
	private static final String MAX_ATTACKS = "MaxAttacks";
	private static final String CHALLENGE_LENGTH = "ChallengeLength";
	private static final String ATTACK_COUNT = "AttackCount";
	private static final String NEXT_LOGIN = "NextLogin";
	private static final String PIN_PROTECTED = "PinProtected";
	private static final String TOKEN_STATE = "TokenState";
	private static final String SECURE_MODE = "SecureMode";
	private static final String MVFS = "MVFs";
	private static final String SDK_VERSION = "SDKVersion";
	private static final String PIN_USAGE_COUNTER = "PinUsageCounter";
	private static final String MIN_SW_PIN_LEN = "MinSwPinLen";
	private static final String MAX_SW_PIN_LEN = "MaxSwPinLen";
	private static final String SERVER_TOKEN_PIN_TYPE = "ServerTokenPinType";

	private final Activity mActivity;
	/**
	 * Its type decides which device value enters the key derivation; getTokenName sets it from the
	 * file and setUniqueAndroidID switches it to the Android id.
	 */
	private final MPDeviceUnique mDeviceUnique;

	MPTokenProps(Activity act)
	{
		mActivity = act;
		mDeviceUnique = new MPDeviceUnique(act);
	}

	//------------------------------------------------------
	// storage
	//------------------------------------------------------
	boolean mpIsTokenExist(String name) throws NoSuchAlgorithmException, MPErr
	{
		return MPStorage.isMPTokenExist(mActivity, name);
	}

	void mpDeleteStorage(String name, boolean mustExist) throws MPErr, NoSuchAlgorithmException
	{
		MPStorage.deleteStorage(mActivity, name, mustExist);
	}

	void mpCommit(String name) throws IOException, NoSuchAlgorithmException, MPErr
	{
		MPStorage.commit(this, mActivity, name);
	}

	/**
	 * Loads the stored file and answers the token name it holds. A file that cannot be read or
	 * holds no name answers the unknown form, and one bound to an absent Wi-Fi MAC address the
	 * needs-Wi-Fi form, both followed by the last-modified time and the file name.
	 */
	String getTokenName(String fileName)
	{
		String name = null;
		try
		{
			InputStream in = MPStorage.getInputStream(mActivity, fileName);
			try
			{
				// load adds the file's entries to this object, so the loaded record is what later
				// getters and mpGetSeed see.
				load(in);
			}
			finally
			{
				in.close();
			}
			name = getProperty(TOKEN_NAME);
			// A file written without DeviceUniqueType counts as bound to the MAC address; any
			// failure here, including a type that does not parse, is caught below and treated as a
			// missing name.
			mDeviceUnique.setDeviceUniqueType(Integer.parseInt(getProperty(DEVICE_UNIQUE_TYPE,
					String.valueOf(MPDeviceUnique.DUID_TYPE.DUID_TYPE_MAC_ADDRESS.getVal()))));
		}
		catch (Exception e)
		{
			MPLog.log(true, getClass(), "getTokenName " + fileName + ": " + e.toString());
			name = null;
		}

		if (name == null || name.length() == 0)
		{
			return MPLib.TOKEN_UNKNOWN + MPStorage.getLastModified(mActivity, fileName) + fileName;
		}
		// Checked only for a named token: a MAC-bound token on a device whose MAC address is not
		// available is listed as needing Wi-Fi instead of by its name.
		if (mDeviceUnique.getDeviceUniqueType() == MPDeviceUnique.DUID_TYPE.DUID_TYPE_MAC_ADDRESS
				&& !mDeviceUnique.isMACAddressAvailable())
		{
			return MPLib.TOKEN_NEEDS_WIFI + MPStorage.getLastModified(mActivity, fileName) + fileName;
		}
		return name;
	}

	void mpStoreTokenName(String name)
	{
		setProperty(TOKEN_NAME, name);
	}

	//------------------------------------------------------
	// device binding
	//------------------------------------------------------
	void setUniqueAndroidID()
	{
		// Set both in memory, for this instance's key derivations, and in the properties, so the
		// binding is stored on the next commit.
		mDeviceUnique.setDeviceUniqueType(MPDeviceUnique.DUID_TYPE.DUID_TYPE_ANDROID_ID);
		setProperty(DEVICE_UNIQUE_TYPE, String.valueOf(MPDeviceUnique.DUID_TYPE.DUID_TYPE_ANDROID_ID.getVal()));
	}

	boolean isUsingAndroidId()
	{
		return mDeviceUnique.getDeviceUniqueType() == MPDeviceUnique.DUID_TYPE.DUID_TYPE_ANDROID_ID;
	}

	//------------------------------------------------------
	// token info
	//------------------------------------------------------
	void mpStoreTokenInfo(String name, MPTokenInfo info)
	{
		// Every field is written as a string, and put removes any entry whose value is null, so no
		// value from an earlier store survives.
		put(POLICY_STR, info.mpGetTokenPolicyStr());
		put(POLICY_LEVEL, info.mpGetTokenPolicyLevel());
		put(TOKEN_MODE, info.mpGetTokenMode());
		put(SERIAL_NO, info.mpGetTokenSerialNo());
		put(MAX_ATTACKS, String.valueOf(info.mpGetMaxAttacks()));
		put(CHALLENGE_LENGTH, String.valueOf(info.mpGetChallengeLength()));
		put(ATTACK_COUNT, String.valueOf(info.mpGetAttackCount()));
		put(NEXT_LOGIN, String.valueOf(info.mpGetNextLogin()));
		put(PIN_PROTECTED, String.valueOf(info.mpIsPinProtected()));
		put(TOKEN_STATE, String.valueOf(info.mpGetTokenState()));
		put(SECURE_MODE, String.valueOf(info.mpIsSecureModeEnabled()));
		// MVFs are stored as one string through MPUtil.longArrayToString and read back with
		// longArrayFromString; a null array removes the entry.
		put(MVFS, info.mpGetMVFs() == null ? null : MPUtil.longArrayToString(info.mpGetMVFs()));
		put(SDK_VERSION, info.mpGetSdkVersion());
		put(PIN_USAGE_COUNTER, String.valueOf(info.mpGetPinUsageCounter()));
		put(MIN_SW_PIN_LEN, String.valueOf(info.mpGetMinSwPinLen()));
		put(MAX_SW_PIN_LEN, String.valueOf(info.mpGetmaxSwPinLen()));
		put(SERVER_TOKEN_PIN_TYPE, String.valueOf(info.mpGetServerTokenPinType()));
	}

	private void put(String key, String value)
	{
		// Properties, being a Hashtable, rejects null values, so a null removes the key instead.
		if (value == null)
			remove(key);
		else
			setProperty(key, value);
	}

	MPTokenInfo mpGetTokenInfo(String name)
	{
		MPTokenInfo info = new MPTokenInfo();
		// The stored TokenName wins over the argument, which only fills in when the file has none.
		info.mpSetTokenName(getProperty(TOKEN_NAME, name));
		info.mpSetTokenPolicyStr(getProperty(POLICY_STR));
		// Absent entries take defaults: policy level LEVEL_1, PIN protected true, state INSTALLED,
		// secure mode false and numbers 0; a stored number that does not parse throws
		// NumberFormatException.
		info.mpSetTokenPolicyLevel(getProperty(POLICY_LEVEL, MPLib.LEVEL_1));
		info.mpSetTokenMode(getProperty(TOKEN_MODE));
		info.mpSetTokenSerialNo(getProperty(SERIAL_NO));
		info.mpSetMaxAttacks(Integer.parseInt(getProperty(MAX_ATTACKS, "0")));
		info.mpSetChallengeLength(Integer.parseInt(getProperty(CHALLENGE_LENGTH, "0")));
		info.mpSetAttackCount(Integer.parseInt(getProperty(ATTACK_COUNT, "0")));
		info.mpSetNextLogin(Long.parseLong(getProperty(NEXT_LOGIN, "0")));
		info.mpSetPinProtected(Boolean.parseBoolean(getProperty(PIN_PROTECTED, "true")));
		info.mpSetTokenState(Integer.parseInt(getProperty(TOKEN_STATE, String.valueOf(MPLib.TOKEN_STATE_INSTALLED))));
		info.mpSetSecureModeEnabled(Boolean.parseBoolean(getProperty(SECURE_MODE, "false")));
		// Without a stored MVFs entry the info keeps whatever MPTokenInfo starts with.
		if (getProperty(MVFS) != null)
			info.mpSetMVFs(MPUtil.longArrayFromString(getProperty(MVFS)));
		info.mpSetSdkVersion(getProperty(SDK_VERSION));
		info.mpSetPinUsageCounter(Integer.parseInt(getProperty(PIN_USAGE_COUNTER, "0")));
		info.mpSetMinSwPinLen(Integer.parseInt(getProperty(MIN_SW_PIN_LEN, "0")));
		info.mpSetmaxSwPinLen(Integer.parseInt(getProperty(MAX_SW_PIN_LEN, "0")));
		info.mpSetServerTokenPinType(Boolean.parseBoolean(getProperty(SERVER_TOKEN_PIN_TYPE, "false")));
		return info;
	}

	//------------------------------------------------------
	// seed and PIN
	//------------------------------------------------------

	/**
	 * PBKDF2 of the PIN and the device unique under the token's salt: the first half keys the
	 * seed's AES, the second the PIN verifier's HMAC.
	 */
	private byte[] deriveKey(MPPin pin, byte[] salt) throws MPErr, GeneralSecurityException
	{
		if (pin == null)
			throw new MPErr(MPLib.ERR_NEED_PIN_VERIFICATION, "MPTokenProps, no PIN");
		byte[] pinValue = pin.getPinValue();
		String unique = mDeviceUnique.getDeviceUnique();
		if (unique == null)
			throw new MPErr(MPLib.ERR_DEVICE_UNIQUE_NOT_AVAILABLE, "MPTokenProps, device unique not available");
		byte[] uniqueValue = unique.getBytes();
		// The password is the PIN bytes followed by the device unique's bytes in the platform
		// charset, so a 4-byte PIN and a 16-byte unique give 20 bytes; the same PIN on another
		// device, or with another unique type, derives another key.
		byte[] password = Arrays.copyOf(pinValue, pinValue.length + uniqueValue.length);
		System.arraycopy(uniqueValue, 0, password, pinValue.length, uniqueValue.length);
		try
		{
			return PBKDF2.doPBKDF2(password, salt);
		}
		finally
		{
			// The combined password is wiped even when PBKDF2 throws.
			MPUtil.arrayZeroize(password);
		}
	}

	void mpStoreSeed(String name, MPPin pin, byte[] seed, boolean pinVerificationActive) throws MPErr, GeneralSecurityException
	{
		// Fresh salt and IV on every store, so storing the same seed twice gives different
		// ciphertext and a new PIN verifier.
		byte[] salt = MPRand.genRandom(16);
		byte[] iv = MPRand.genRandom(16);
		byte[] key = deriveKey(pin, salt);

		// No padding: a wrong key opens a wrong seed instead of failing.
		byte[] padded = Arrays.copyOf(seed, (seed.length + 15) / 16 * 16);
		// Bytes 0 to 15 of the derived key are the AES key; a copy of the IV is passed, so the
		// stored IV is the array as generated whatever aesCbc does with its argument.
		byte[] encrypted = MPAes.aesCbc(iv.clone(), Arrays.copyOf(key, 16), padded, true, false);
		MPUtil.arrayZeroize(padded);

		setProperty(SALT, MPUtil.byteArray2HexStr(salt));
		setProperty(SEED_IV, MPUtil.byteArray2HexStr(iv));
		setProperty(SEED, MPUtil.byteArray2HexStr(encrypted));
		setProperty(SEED_LENGTH, String.valueOf(seed.length));
		// Without PIN verification the verifier entry is removed, so verify later finds none and
		// throws ERR_PIN_VERIFY_FAILED.
		put(PIN_VERIFIER, pinVerificationActive ? MPUtil.byteArray2HexStr(pinVerifier(key, salt)) : null);
		MPUtil.arrayZeroize(key);
	}

	private static byte[] pinVerifier(byte[] key, byte[] salt) throws MPErr, GeneralSecurityException
	{
		// HMAC-SHA256 of the salt under bytes 16 to 31 of the derived key, a half apart from the
		// AES key.
		return MPHmac.doHmac(MPHmac.mp_hmac_type.mp_hmac_sha256, Arrays.copyOfRange(key, 16, 32), salt);
	}

	boolean mpIsSeedExist(String name)
	{
		return getProperty(SEED) != null;
	}

	/**
	 * With the policy's PIN verification active, a wrong PIN throws MPErr(12); without it no check
	 * is made.
	 */
	void mpVerifyPin(String name, MPPin pin, MPPolicy policy) throws MPErr, GeneralSecurityException
	{
		if (pin == null)
			throw new MPErr(MPLib.ERR_NEED_PIN_VERIFICATION, "mpVerifyPin, no PIN");
		if (policy.isPinVerificationActive())
			verify(pin, salt());
	}

	private byte[] salt() throws MPErr
	{
		// Every seed path goes through here, so a token with no seed fails with ERR_TOKEN_IS_EMPTY
		// before any key is derived.
		if (getProperty(SEED) == null)
			throw new MPErr(MPLib.ERR_TOKEN_IS_EMPTY, "MPTokenProps, no seed");
		return MPUtil.hexStr2ByteArray(getProperty(SALT));
	}

	private void verify(MPPin pin, byte[] salt) throws MPErr, GeneralSecurityException
	{
		String expected = getProperty(PIN_VERIFIER);
		if (expected == null)
			throw new MPErr(MPLib.ERR_PIN_VERIFY_FAILED, "mpVerifyPin, no PIN verifier");
		// The key is derived again from the stored salt and checked through MPHmac.verifyHmac; it
		// is wiped whether or not it matches.
		byte[] key = deriveKey(pin, salt);
		try
		{
			MPHmac.verifyHmac(Arrays.copyOfRange(key, 16, 32), salt, MPUtil.hexStr2ByteArray(expected));
		}
		finally
		{
			MPUtil.arrayZeroize(key);
		}
	}

	byte[] mpGetSeed(String name, MPPin pin, boolean pinVerificationActive) throws MPErr, GeneralSecurityException
	{
		if (pin == null)
			throw new MPErr(MPLib.ERR_NEED_PIN_VERIFICATION, "mpGetSeed, no PIN");
		byte[] salt = salt();
		// Verifying first means a wrong PIN stops here when verification is on; when off,
		// decryption runs with whatever key the PIN gives.
		if (pinVerificationActive)
			verify(pin, salt);
		byte[] key = deriveKey(pin, salt);
		byte[] padded = MPAes.aesCbc(MPUtil.hexStr2ByteArray(getProperty(SEED_IV)), Arrays.copyOf(key, 16),
				MPUtil.hexStr2ByteArray(getProperty(SEED)), false, false);
		MPUtil.arrayZeroize(key);
		// Cuts the zero padding back to the stored length, for example 32 decrypted bytes to a
		// 20-byte seed.
		byte[] seed = Arrays.copyOf(padded, Integer.parseInt(getProperty(SEED_LENGTH)));
		MPUtil.arrayZeroize(padded);
		return seed;
	}

	//------------------------------------------------------
	// enrollment
	//------------------------------------------------------
	void mpInitToken(String name, MPPin pin, MPPolicy policy, String activationCode, long mvf)
			throws MPErr, GeneralSecurityException
	{
		// The activation code's entropy is the seed; no serial number is passed, so the info keeps
		// any stored one.
		byte[] entropy = new ActivationCode(activationCode).getEntropy();
		initToken(name, pin, policy, entropy, mvf, null);
	}

	void mpInitTokenAutoEnroll(String name, MPPin pin, MPPolicy policy, String provisionedKey, long mvf, String serialNo)
			throws MPErr, GeneralSecurityException
	{
		// The provisioned key arrives as hex, and the given serial number replaces the stored one
		// when it is not null.
		initToken(name, pin, policy, MPUtil.hexStr2ByteArray(provisionedKey), mvf, serialNo);
	}

	/**
	 * Stores the seed under the PIN and the token info of a READY token.
	 */
	private void initToken(String name, MPPin pin, MPPolicy policy, byte[] seed, long mvf, String serialNo)
			throws MPErr, GeneralSecurityException
	{
		mpStoreSeed(name, pin, seed, policy.isPinVerificationActive());
		// The caller's seed array is wiped once sealed, so callers must not use it afterwards.
		MPUtil.arrayZeroize(seed);

		// Starts from the info already in the properties, so fields the policy does not set, such
		// as the SDK version, are kept.
		MPTokenInfo info = mpGetTokenInfo(name);
		info.updatePolicyStringParams(policy.getPolicyString());
		info.mpSetChallengeLength(policy.getChallengeLen());
		info.mpSetSecureModeEnabled(policy.isSecureMode());
		// Ten MVF slots, the new value in slot 0 and the rest 0.
		long[] mvfs = new long[10];
		mvfs[0] = mvf;
		info.mpSetMVFs(mvfs);
		info.mpSetAttackCount(0);
		info.mpSetNextLogin(0);
		info.mpSetPinUsageCounter(0);
		// READY is set only after the seed is stored; a failure in mpStoreSeed throws before any
		// info changes.
		info.mpSetTokenState(MPLib.TOKEN_STATE_READY);
		if (serialNo != null)
			info.mpSetTokenSerialNo(serialNo);
		mpStoreTokenInfo(name, info);
	}
}
