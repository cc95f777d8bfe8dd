/*
 * Holds one process-wide token engine that keeps an OTP seed behind a PIN and a policy of attack
 * limits. mp2Initialize must run first to record the activity and app id; mp2CreateInstance then
 * builds the engine, whose constructor loads stored token data through DefaultDataManager and
 * parses its policy. mp2ValidatePin checks a PIN by decrypting the stored seed with an AES key
 * derived from it, counts bad attempts, stores wait times or resets the token, and on success
 * unlocks the engine so delete and reset may proceed.
 */
package com.drametix.mpsdk.mp2;

import android.app.Activity;

import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPUtil;

import java.util.Hashtable;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.KDF1BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class MP2Engine {
	// static int MP2 constants
	public static final int MP_ERR_INVALID_PARAM = 6002;
	public static final int MP_ERR_OPERATION_FAILED = 6003;
	public static final int MP_ERR_LIB_NOT_INITIALIZED = 6502;
	public static final int MP_ERR_TOKEN_NOT_AVAILABLE = 7007;
	public static final int MP_ERR_PIN_CHANGE_REQUIRED = 7500;
	public static final int MP_ERR_PIN_NOT_REQUIRED = 7501;
	public static final int MP_ERR_PIN_NOT_SET = 7502;
	public static final int MP_ERR_ENGINE_DISABLED = 7002;
	public static final int MP_ERR_ENGINE_RESET = 7003;
	public static final int MP_ERR_VALIDATION_REQUIRED = 7505;
	public static final int MP_ERR_VERIFY_FAIL = 7506;
	/**
	 * These static fields are shared by every caller; mEngine becomes null again after a
	 * successful delete.
	 */
	private static MP2Engine mEngine = null;
	private static String mAppID = null;
	private static String mTokenName = null;
	private static Activity mAndroidTokenActivity = null;
	private static final String MP_CONST_DUMMY_PIN = "A$%9";
	private MP2TokenData mTokenData = null;
	private PIN mTokenPin = null;
	private MPPolicy mTokenPolicy = null;
	/**
	 * Set only by a successful mp2ValidatePin and cleared once a validation passes its parameter
	 * and state checks, so a failed attempt relocks the engine.
	 */
	private boolean isUnlocked = false;

	/**
	 * This method is to get the instance of the MP2Engine
	 * 
	 * @throws MPErr
	 * @return MP2Engine instance
	 */
	public static MP2Engine mp2GetInstance() throws MPErr {
		if (mEngine != null)
			return mEngine;
		// Thrown until mp2CreateInstance has run, and again after mp2DeleteToken succeeds.
		throw new MPErr(MPLib.ERR_LIB_NOT_INIT);
	}

	static boolean mp2IsInstanceExists() {
		if (mEngine != null)
			return true;
		return false;
	}

	/**
	 * @return MP2TokenData instance
	 */
	public MP2TokenData mp2GetTokenData() throws MPErr {
		if (mTokenData != null)
			return mTokenData;
		throw new MPErr(MPLib.ERR_LIB_NOT_INIT);
	}

	/**
	 * This method is to get the token seed of initialized instance of MP2Engine
	 * 
	 * @return String token-seed
	 */
	public String mp2GetTokenSeed() throws MPErr {
		// Needs the PIN stored by a successful mp2ValidatePin; before that, or after mp2ForgetPin,
		// mTokenPin is null and this throws NullPointerException.
		byte[] seedBytes = MPUtil.hexStr2ByteArray(mTokenData
				.getKey(mTokenPin.getPin()));
		seedBytes = cryptKeyWithPIN(mTokenPin.getPin(), seedBytes, false);
		return EngineUtil.bytesToString(seedBytes);
	}

	/**
	 * This is to reset current pin
	 */
	void mp2ForgetPin() {
		if (mTokenPin != null) {
			// Blanks the PIN inside the PIN object before dropping the reference, so code still
			// holding that object no longer sees it.
			mTokenPin.setPin("");
			mTokenPin = null;
		}
	}

	/**
	 * This method is to delete the token of current instance of MP2Engine
	 */
	int mp2DeleteToken() {
		if (mAppID == null)
			return MP_ERR_LIB_NOT_INITIALIZED;

		if (mEngine == null)
			return MP_ERR_TOKEN_NOT_AVAILABLE;

		if (mTokenData == null)
			return MP_ERR_OPERATION_FAILED;

		// A token in state 3 can be deleted only after a successful PIN check, and not while a
		// wait time is running.
		if (mTokenData.getState() == 3
				&& isEngineDisabled())
			return MP_ERR_ENGINE_DISABLED;

		if (mTokenData.getState() == 3
				&& !isUnlocked)
			return MP_ERR_VALIDATION_REQUIRED;

		int retVal = mTokenData.deleteData();

		// Only a zero result clears the singleton, after which mp2GetInstance throws until
		// mp2CreateInstance runs again.
		if (retVal == 0) {
			mTokenName = null;
			mEngine = null;
		}
		return retVal;
	}

	/**
	 * This method is to create an instance of MP2Engine and calls the default
	 * Constructor of MP2Engine
	 * 
	 * @param tokenName
	 */
	public static void mp2CreateInstance(String tokenName) {
		mTokenName = tokenName;
		// Replaces any existing engine; mp2Initialize must have run first, since the constructor
		// reads mAppID and the activity.
		mEngine = new MP2Engine();
	}

	public static final void mp2Initialize(Activity activity) {
		mAndroidTokenActivity = activity;
		mAppID = "com.drametix.controller.AndroidToken";
	}

	/**
	 * The default constructor to instantiate the MP2Engine instance
	 */
	private MP2Engine() {
		// The static fields are read here, so their values at construction decide which token this
		// engine loads.
		mTokenData = new MP2TokenData(new DefaultDataManager(mAppID, mTokenName,
				mAndroidTokenActivity));
		try {
			// States up to 1 have no stored policy to parse; a parse error likewise leaves the
			// policy null.
			if (mTokenData == null || mTokenData.getState() <= 1)
			{
				mTokenPolicy = null;
			} else {
				mTokenPolicy = new MPPolicy(mTokenData.getPolicy());
			}
		} catch (Exception e) {
			mTokenPolicy = null;
		}
	}

	/**
	 * This method is to set the policy according to request from the caller
	 * 
	 * @param policyString
	 * @return
	 */
	public int mp2SetPolicy(String policyString) {
		if (mAppID == null)
			return MP_ERR_LIB_NOT_INITIALIZED;
		if (mEngine == null)
			return MP_ERR_TOKEN_NOT_AVAILABLE;

		int retVal = MP_ERR_INVALID_PARAM;
		MPPolicy tempPolicy = null;
		try {
			// Parsing first rejects a malformed string before anything is stored; any exception
			// becomes MP_ERR_INVALID_PARAM.
			tempPolicy = new MPPolicy(policyString);
			retVal = 0;
		} catch (Exception e) {
		}

		if (retVal != 0)
			return retVal;

		String validatedPolicy;

		// A null or empty input is replaced by the string the parsed MPPolicy reports, so the
		// stored text comes from the parser.
		if (MPUtil.nullOrEmpty(policyString)) {
			try {
				validatedPolicy = tempPolicy.getPolicyString();
			} catch (Exception e) {
				validatedPolicy = policyString;
			}
		} else {
			validatedPolicy = policyString;
		}

		retVal = mTokenData.setPolicy(validatedPolicy);
		if (retVal != 0)
			return retVal;
		// The in-memory policy changes only after the store succeeds, keeping memory and storage
		// in step.
		mTokenPolicy = tempPolicy;

		return 0;
	}

	/**
	 * This method is to validate the pin from the caller.
	 * 
	 * @param pin
	 * @return
	 * @throws MPErr
	 */
	public int mp2ValidatePin(String pin) throws MPErr {

		if (pin == null || pin.trim().length() == 0)
			return MP_ERR_INVALID_PARAM;

		if (mAppID == null)
			return MP_ERR_LIB_NOT_INITIALIZED;

		if (mEngine == null)
			return MP_ERR_TOKEN_NOT_AVAILABLE;

		if (mTokenData.getState() != 3)
			return MP_ERR_PIN_NOT_SET;

		// When the policy PIN length is 0 the token needs no PIN, and only MP_CONST_DUMMY_PIN is
		// accepted to unlock it.
		if (mTokenData.getState() == 3
				&& !pin.equals(MP_CONST_DUMMY_PIN)
				&& mTokenPolicy.getPinLength() == 0)
			return MP_ERR_PIN_NOT_REQUIRED;

		isUnlocked = false;

		if (isEngineDisabled())
			return MP_ERR_ENGINE_DISABLED;

		mTokenPolicy.getPinLength();
		// A null key means the PIN could not open the stored key, which counts as one bad attempt.
		String storedKey = mTokenData.getKey(pin);
		// set the number of attack
		if (storedKey == null) {
			int curCount = getAttackCount();
			curCount++;
			mTokenData.setBadPINCount(String.valueOf(curCount));

			// Example with attack lock 5: the fifth bad attempt in a row makes curCount 5, so the
			// token is reset instead of just failing.
			if (mTokenPolicy.isAttackLockEnabled()
					&& curCount >= mTokenPolicy.getAttackLock()){
				resetToken();
				return MP_ERR_ENGINE_RESET;
			}else {

				// Below the lock, once the count reaches the attack delay a wait time is stored
				// before saving.
				if (isAttackDelayInEffect()) { // Check the number of attack
					setNextLoginTime(pin);
				}
				mTokenData.save();
				return MP_ERR_VERIFY_FAIL;
			}

		}
		String seed = null;
		seed = mTokenData.getKey(pin);
		byte[] seedBytes = MPUtil.hexStr2ByteArray(seed);
		seedBytes = cryptKeyWithPIN(pin, seedBytes, false);
		String secretkey = EngineUtil.bytesToString(seedBytes);
		// The seed is decrypted with the offered PIN and every character must be 0-9 or A-F; the
		// failure branch repeats the counting, reset and delay steps of the null-key case.
		for (int i = 0; i < secretkey.length(); i++) {
			char ch = secretkey.charAt(i);
			if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F'))) // non-hex seed means a wrong pin
			{
				// set the number of attack
				int curCount = getAttackCount();
				curCount++;
				mTokenData.setBadPINCount(String.valueOf(curCount));
				if (mTokenPolicy.isAttackLockEnabled()
						&& curCount >= mTokenPolicy.getAttackLock()) {
					resetToken();
					return MP_ERR_ENGINE_RESET;
				} else {
					if (isAttackDelayInEffect()) {
						setNextLoginTime(pin);

					}
					mTokenData.save();
					return MP_ERR_VERIFY_FAIL;
				}

			}
		}

		// A correct PIN clears the bad-attempt count and the wait time.
		mTokenData.setBadPINCount(String.valueOf(0));
		mTokenData.setWaitTime(String.valueOf(0));
		mTokenData.save();

		this.mTokenPin = new PIN(pin);
		// The OTP counter is read and written under the PIN and rises once per successful
		// validation; isPinChangeRequired reads this updated value.
		int count = mTokenData.getOTPCounter(this.mTokenPin.getPin());
		count++;
		mTokenData.setOTPCounter(mAndroidTokenActivity, count,
				this.mTokenPin.getPin(), this.mTokenPin.getPin());
		mTokenData.save();

		// The engine unlocks even when a PIN change is required, so a caller getting
		// MP_ERR_PIN_CHANGE_REQUIRED still has a usable engine.
		isUnlocked = true;

		if (isPinChangeRequired(pin))
			return MP_ERR_PIN_CHANGE_REQUIRED;

		return 0;

	}

	/**
	 * This method is to reset the token information
	 * 
	 * @return
	 */
	int resetToken() {

		if (mAppID == null)
			return MP_ERR_LIB_NOT_INITIALIZED;

		if (mEngine == null)
			return MP_ERR_TOKEN_NOT_AVAILABLE;

		// Once the bad-attempt count reaches the lock, the wait and validation checks below are
		// skipped, which lets mp2ValidatePin reset a locked-out token without an unlock.
		boolean IsFinalAttempts = (mTokenPolicy != null && Integer
				.parseInt(mTokenData.getBadPINCount()) >= mTokenPolicy
				.getAttackLock());

		if (!IsFinalAttempts
				&& mTokenData.getState() == 3
				&& isEngineDisabled())
			return MP_ERR_ENGINE_DISABLED;

		if (!IsFinalAttempts
				&& mTokenData.getState() == 3
				&& !isUnlocked)
			return MP_ERR_VALIDATION_REQUIRED;

		try {
			mTokenData.setBadPINCount("0");

			// State 1 drops the token below 3, so mp2ValidatePin afterwards reports
			// MP_ERR_PIN_NOT_SET.
			mTokenData.setState(1);

			mTokenData.setLastAttackTime("");
			mTokenData.setPolicy("");
			mTokenData.setTokenSerialNo("");
			mTokenData.setWaitTime("0");

			// we should reset the otpCounter for current pin seed !!
			if (mTokenPin != null)
				mTokenData.setOTPCounter(mAndroidTokenActivity, 0,
						mTokenPin.getPin(), mTokenPin.getPin());

			/* set token data to null */
			mTokenData.setTokenData(null);
			// Returns whatever save reports; only a thrown exception becomes
			// MP_ERR_OPERATION_FAILED.
			return mTokenData.save();
		} catch (Exception e) {
			return MP_ERR_OPERATION_FAILED;
		}
	}

	/**
	 * This method is to get the TokenInfo instance to get metadata of the token
	 * 
	 * @return
	 */
	MP2TokenInfo mp2GetTokenInfo() {
		if (mAppID == null || mEngine == null)
			return null;
		// Wraps the current token data in a new MP2TokenInfo on every call.
		return new MP2TokenInfo(mTokenData);
	}

	/**
	 * This method is to create an key-value hashtable containing the metadata
	 * of all the token
	 * 
	 * @param tokenHashtable
	 * @return
	 */
	public static int getTokenList(Hashtable<String, MP2TokenInfo> tokenHashtable) {
		if (tokenHashtable == null)
			return MP_ERR_INVALID_PARAM;

		if (mAppID == null)
			return MP_ERR_LIB_NOT_INITIALIZED;

		try {
			// The data manager is not built from mTokenName, so listing works without a created
			// engine.
			MP2TokenData tokenData = new MP2TokenData(new DefaultDataManager(mAppID, mAndroidTokenActivity, false), false);
			return tokenData.getTokenList(mAppID,tokenHashtable, mAndroidTokenActivity );
		} catch (Exception e) {
			return MP_ERR_OPERATION_FAILED;
		}
	}

	/**
	 * This method is to get the count of attacks
	 * 
	 * @return
	 */
	int getAttackCount() {
		// Bad attempts are stored as text; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(mTokenData.getBadPINCount());

	}

	/**
	 * This method is to check whether the pin required to change
	 * 
	 * @param pin
	 * @return
	 */

	private boolean isPinChangeRequired(String pin) {
		if (mTokenPolicy.isPINChangeEnabled()) {
			// Example: with a change after 10 usages, the tenth successful validation raises the
			// counter to 10, giving 0 and requiring a change.
			int countWithoutChange = mTokenPolicy.getPinChangeAfterUsages()
					- mTokenData.getOTPCounter(pin);
			if (countWithoutChange <= 0) {
				return true;
			}
		}

		return false;
	}

	private void setNextLoginTime(String pin) {
		int nCurrentAttacks = Integer.parseInt(mTokenData.getBadPINCount());

		long tNextAllowableLogin;

		// Example with attack delay 3: the fourth bad attempt waits (4 - 3 + 1) = 2 minutes,
		// 120000 ms from now; from 20 attempts on the wait is a fixed 20 minutes.
		if (nCurrentAttacks < 20) {
			tNextAllowableLogin = (nCurrentAttacks - mTokenPolicy
					.getAttackDelay() + 1) * 60 * 1000; // one minute for each
														// additional attempt
			tNextAllowableLogin += System.currentTimeMillis();
		} else {
			tNextAllowableLogin = System.currentTimeMillis() + 20 * 60 * 1000; // fixed 20 minutes
		}

		// Stored as an absolute epoch-millisecond time, not as a duration.
		mTokenData.setWaitTime(String.valueOf(tNextAllowableLogin));

	}

	private boolean isAttackDelayInEffect() {
		return mTokenPolicy.isAttackDelayEnabled()
				&& Integer.parseInt(mTokenData.getBadPINCount()) >= mTokenPolicy
						.getAttackDelay();
	}

	private boolean isEngineDisabled() {
		// Built fresh from the current token data each time, so it reflects the latest stored wait
		// time.
		MP2TokenInfo tokenInfo = new MP2TokenInfo(mTokenData);
		return tokenInfo.MP_IsTokenInWait();
	}

	/**
	 * This method is to used to crypt the data
	 */
	private byte[] cryptKeyWithPIN(String pin, byte[] inData, boolean forEncrypt) {
		KDF1BytesGenerator kdf = new KDF1BytesGenerator(new SHA256Digest());
		// KDF1 with SHA-256 turns the PIN bytes, in the platform default charset and with an empty
		// IV, into a 16-byte AES-128 key; the same PIN always yields the same key.
		kdf.init(new KDFParameters(pin.getBytes(), new byte[0]));

		int iKeyLength = 16;
		byte[] cryptKey = new byte[iKeyLength];

		kdf.generateBytes(cryptKey, 0, iKeyLength);

		KeyParameter aesKey = new KeyParameter(cryptKey);
		AESEngine aes = new AESEngine();
		aes.init(forEncrypt, aesKey);

		int iKeyEncLength = inData.length;

		byte outBuf[] = new byte[iKeyEncLength];

		// Each 16-byte block is processed on its own with no chaining; inData must be a multiple
		// of 16 bytes long, since processBlock needs a full block at every offset.
		for (int i = 0; i < iKeyEncLength; i += 16) {
			aes.processBlock(inData, i, outBuf, i);
		}

		return outBuf;
	}

	public static int mp2GetTokenIntParam(String tokenName, MPLib.MPIPARAM tokenParam)
			throws MPErr {
		MP2Engine engine = mEngine;
		if (engine == null)
			return -1;
		int retVal = -1;
		MP2TokenInfo tokenInfo = engine.mp2GetTokenInfo();

		switch (tokenParam) {
		case PIN_PROTECTED:
			retVal = tokenInfo.MP_IsPinEnabled() ? 1 : 0;
			break;
		case PIN_ATTACK_COUNT:
			retVal = tokenInfo.MP_GetAttackCount();
			break;
		case PIN_MAX_ATTACK_COUNT:
			retVal = tokenInfo.MP_GetMaxAttacks();
			break;
		case TOKEN_STATE:
			retVal = tokenInfo.MP_GetTokenState();
			break;
		case TOKEN_WAITING_TIME:
			retVal = (int) tokenInfo.MP_GetWaitTime();
			break;
		case TOKEN_IS_IN_WAIT:
			retVal = tokenInfo.MP_IsTokenInWait() ? 1 : 0;
			break;
		case TOKEN_CHALL_LENGTH:
			retVal = tokenInfo.MP_GetChallengeLength();
			break;
		case TOKEN_NUMERIC_PIN_ALLOWED: // always reported as allowed
			retVal = 1;
			break;
		case TOKEN_PIN_LENGTH:
			retVal = tokenInfo.MP_GetPinLength();
			break;
		case TOKEN_TRIVIAL_PIN_ALLOWED: // always reported as allowed
			retVal = 1;
			break;
		case TOKEN_TICK_COUNT:
			retVal = tokenInfo.MP_GetTimeTicks();
			break;
		default:
			break;
		}

		return retVal;
	}

	public static String mp2GetTokenStrParam(String tokenName,
			MPLib.MPSPARAM tokenParam) throws MPErr {
		MP2Engine engine = mEngine;
		if (engine == null)
			return null;
		// Stays null for parameters the switch does not cover.
		String retVal = null;

		MP2TokenInfo tokenInfo = engine.mp2GetTokenInfo();

		switch (tokenParam) {
		case TOKEN_MODE:
			retVal = tokenInfo.MP_GetTokenMode();
			break;
		case TOKEN_SERIAL:
			retVal = tokenInfo.MP_GetTokenSerialNo();
			break;
		case TOKEN_POLICY_STR:
			retVal = tokenInfo.MP_GetTokenPolicyStr();
			break;
		case TOKEN_POLICY_LEVEL:
			retVal = tokenInfo.MP_GetTokenPolicyLevel();
			break;
		default:
			break;
		}

		return retVal;
	}

}
