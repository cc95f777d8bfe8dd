/*
 * Stores one MP2 token as one file and reads it back. saveData copies the token's plain fields
 * into a string table, skipping nulls, and writes that table with the token's already sealed data
 * through FileOperations; fetchData reads the file back into the same two fields. The getters
 * answer from the table, and the PIN-taking getters unseal the protected data through
 * EncryptionUtil on every call. The token name is both the file name and, under TokenName, an
 * entry of the table, and updateKeys moves the file to a new name. fetchData or saveData must run
 * before the getters give stored values.
 */
package com.drametix.mpsdk.mp2;

import android.app.Activity;

import com.drametix.mpsdk.core.ProtectedTokenData;
import com.drametix.mpsdk.services.DataWraper;

import java.util.Hashtable;

import javax.crypto.SealedObject;

/**
 * Keeps one MP2 token a file through FileOperations: the directory is the app id, the file is
 * named by the token name and holds a DataWraper with the plain fields in its table and the
 * ProtectedTokenData, sealed under the token's PIN, beside them.
 */
public class DefaultDataManager implements DataHandler {

	/**
	 * Keys of the plain table; fetchData's getters and getTokenNames read files by these same
	 * strings, so a file written under another key reads back as absent for that field.
	 */
	private static final String TOKEN_NAME = "TokenName";
	private static final String POLICY = "Policy";
	private static final String BAD_PIN_COUNT = "BadPINCount";
	private static final String STATE = "State";
	private static final String LAST_ATTACK_TIME = "LastAttackTime";
	private static final String SERIAL_NUMBER = "SerialNumber";
	private static final String WAIT_TIME = "WaitTime";

	private final String mAppId;
	private String mTokenName;
	private final Activity mActivity;
	private final FileOperations mFileOperations = new FileOperations();
	/**
	 * Starts empty, so getters called before fetchData or saveData return null or their defaults.
	 */
	private Hashtable<String, String> mTokenData = new Hashtable<String, String>();
	private SealedObject mProtectedTokenData;

	public DefaultDataManager(String appId, String tokenName, Activity activity) {
		mAppId = appId;
		mTokenName = tokenName;
		mActivity = activity;
	}

	/**
	 * A manager for no one token, to list the stored ones: it has no token data to fetch.
	 */
	public DefaultDataManager(String appId, Activity activity, boolean fetchData) {
		this(appId, null, activity);
	}

	public int fetchData() {
		// A manager made only for listing has no token name and so no file to read.
		if (mTokenName == null)
			return MP2Engine.MP_ERR_INVALID_PARAM;
		Object data = mFileOperations.readFile(mActivity, mTokenName, mAppId, true);
		// Also covers a missing or unreadable file, since instanceof is false for null.
		if (!(data instanceof DataWraper))
			return MP2Engine.MP_ERR_TOKEN_NOT_AVAILABLE;
		mTokenData = ((DataWraper) data).getTokenData();
		mProtectedTokenData = ((DataWraper) data).getProtectedTokenData();
		return 0;
	}

	public int saveData(Object tokenObject) {
		// Anything but an MP2TokenData throws ClassCastException; the file is rewritten whole, so
		// fields that are now null drop out of it.
		MP2TokenData token = (MP2TokenData) tokenObject;
		Hashtable<String, String> tokenData = new Hashtable<String, String>();
		put(tokenData, TOKEN_NAME, mTokenName);
		put(tokenData, POLICY, token.getPolicy());
		put(tokenData, BAD_PIN_COUNT, token.getBadPINCount());
		put(tokenData, STATE, String.valueOf(token.getState()));
		put(tokenData, LAST_ATTACK_TIME, token.getLastAttackTime());
		put(tokenData, SERIAL_NUMBER, token.getTokenSerialNo());
		put(tokenData, WAIT_TIME, token.getWaitTime());
		mTokenData = tokenData;
		mProtectedTokenData = token.getTokenData();
		return write(mTokenName);
	}

	/**
	 * Hashtable rejects null values with a NullPointerException, so absent fields are left out and
	 * the getters then give null or their defaults.
	 */
	private static void put(Hashtable<String, String> table, String key, String value) {
		if (value != null)
			table.put(key, value);
	}

	private int write(String tokenName) {
		int written = mFileOperations.writeFile(mActivity, new DataWraper(mProtectedTokenData, mTokenData),
				tokenName, mAppId);
		// Maps FileOperations' status to 0 for success and MP_ERR_OPERATION_FAILED for any other
		// result.
		return written == FileOperations.WRITE_OPERATION_SUCCESSFUL ? 0 : MP2Engine.MP_ERR_OPERATION_FAILED;
	}

	/**
	 * Opens the sealed data with the PIN; null when the PIN does not open it.
	 */
	private ProtectedTokenData open(String pin) {
		if (mProtectedTokenData == null || pin == null)
			return null;
		return (ProtectedTokenData) EncryptionUtil.decryptData(mActivity, mProtectedTokenData, pin);
	}

	public String getKey(String pin) {
		// Unseals anew on each call; a PIN that does not open the data gives null here and 0 from
		// the counter getters, the same 0 as a counter of zero.
		ProtectedTokenData data = open(pin);
		return data == null ? null : data.getKey();
	}

	public long getCounter(String pin) {
		ProtectedTokenData data = open(pin);
		return data == null ? 0 : data.getCounter();
	}

	public long getCounter(String pin, int index) {
		ProtectedTokenData data = open(pin);
		return data == null ? 0 : data.getCounter(index);
	}

	public int getOTPCounter(String pin) {
		ProtectedTokenData data = open(pin);
		return data == null ? 0 : data.getOTPCounter();
	}

	/**
	 * Counters are kept sealed under the PIN; without it there is none to give.
	 */
	public int getCounter() {
		return 0;
	}

	public int getPinUseCount() {
		return 0;
	}

	public String getTokenKey() {
		return mTokenName;
	}

	public int getTokenNames(Hashtable<String, String> tokenNames) {
		// Maps each readable file name to the token name it holds; files that do not read as a
		// DataWraper or have no TokenName are left out, and the result is 0 even when the list is
		// null or nothing is found.
		String[] files = mFileOperations.fileList(mActivity, mAppId);
		if (files == null)
			return 0;
		for (String file : files) {
			Object data = mFileOperations.readFile(mActivity, file, mAppId, false);
			if (data instanceof DataWraper) {
				String name = ((DataWraper) data).getTokenData().get(TOKEN_NAME);
				if (name != null)
					tokenNames.put(file, name);
			}
		}
		return 0;
	}

	public int deleteData() {
		if (mTokenName == null || !mFileOperations.deleteFile(mActivity, mTokenName, mAppId))
			return MP2Engine.MP_ERR_OPERATION_FAILED;
		return 0;
	}

	/**
	 * Stores the token under the new name and removes it from the old one.
	 */
	public int updateKeys(String newName, String oldName) {
		if (mTokenName == null || !mTokenName.equals(oldName))
			return MP2Engine.MP_ERR_INVALID_PARAM;
		mTokenData.put(TOKEN_NAME, newName);
		// The new file is written before the old one is deleted, so a failed write leaves the
		// token stored under its old name.
		int status = write(newName);
		if (status != 0)
			return status;
		mFileOperations.deleteFile(mActivity, oldName, mAppId);
		// The name changes only after the write succeeded, so later saves and deletes go to the
		// new file.
		mTokenName = newName;
		return 0;
	}

	public String getTokenName() {
		return mTokenData.get(TOKEN_NAME);
	}

	public String getPolicy() {
		return mTokenData.get(POLICY);
	}

	public String getBadPINCount() {
		String count = mTokenData.get(BAD_PIN_COUNT);
		return count == null ? "0" : count;
	}

	public int getState() {
		String state = mTokenData.get(STATE);
		// A token with no stored state reads as state 1; a stored value that is not a number
		// throws NumberFormatException.
		return state == null ? 1 : Integer.parseInt(state);
	}

	public String getLastAttackTime() {
		return mTokenData.get(LAST_ATTACK_TIME);
	}

	public String getTokenSerialNumber() {
		return mTokenData.get(SERIAL_NUMBER);
	}

	public String getWaitTime() {
		return mTokenData.get(WAIT_TIME);
	}

	public SealedObject getProtectedTokenData() {
		return mProtectedTokenData;
	}
}
