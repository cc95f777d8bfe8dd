package com.drametix.mpsdk.mp2;

import android.app.Activity;

import com.drametix.mpsdk.core.ProtectedTokenData;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;

/**
 * The MP2TokenData class is responsible for carrying deatils of enrolled token.
 * It provides the API for the persistent storage of token's data.
 *
 */
public class MP2TokenData {

    /**
     * Null unless a DataHandler constructor was used. The setters, save, lookups and deleteData
     * all call through it, so they need one of those constructors.
     */
    private DataHandler mDataHandler;
    private String mPolicy;
    /**
     * Counts and times are kept as decimal strings, with "0" until they are fetched or set.
     * MP2TokenInfo parses them with Integer.parseInt and Long.parseLong, so they must stay
     * numeric.
     */
    private String mBadPINCount = "0";
    /**
     * Initial state 1. MP2TokenInfo treats state 1 as having no readable policy and returns null
     * or -1 from its policy queries.
     */
    private int mState = 1;
    private String mLastAttackTime = "0";
    private String mTokenName;
    private String mTokenSerialNumber;
    /**
     * MP2TokenInfo reads this as an absolute deadline in epoch milliseconds and subtracts
     * System.currentTimeMillis from it.
     */
    private String mWaitTime = "0";
    /**
     * Results of initialiseTokenData only. Every other method here reports success as 0.
     */
    public static final int TOKEN_DATA_RETREIVE_SUCCESS = 3000;
    public static final int TOKEN_DATA_RETREIVE_FAIL = 3001;
    /**
     * Encrypted ProtectedTokenData. While this is null, the set methods start from a new
     * ProtectedTokenData instead of decrypting.
     */
    private SealedObject protectedTokenData;

    /**
     * Default constructor
     */
    public MP2TokenData() {
    }

    /**
     * Parameterized constructor
     *
     * @param dataHandler
     *            responsible for reading and writing token data.
     */
    public MP2TokenData(DataHandler dataHandler) {
        mDataHandler = dataHandler;
        // Loads the stored fields at once. The fetch result is discarded, so on failure the fields
        // keep their defaults.
        initialiseTokenData();
    }

    /**
     * Parameterized constructor
     *
     * @param dataHandler
     *            responsible for reading and writing token data.
     * @param fetchData
     *            true if token data needs to be fetched from secure memory.
     */
    public MP2TokenData(DataHandler dataHandler, boolean fetchData) {
        mDataHandler = dataHandler;
        // With false, nothing is read from storage and the fields keep their defaults until set.
        if (fetchData)
            initialiseTokenData();
    }

    /**
     * Parameterized constructor
     *
     * @param protectedTokenData
     *            encrypted token data
     * @param tokenName
     * @param policy
     *            Token policy
     * @param attack
     *            Number of bad login attempts
     * @param lastAttackTime
     *            Most recent bad login timestamp
     * @param state
     * @param timeTicks
     */
    public MP2TokenData(SealedObject protectedTokenData, String tokenName, String policy, String attack,
            String lastAttackTime, int state, int timeTicks) {
        this.protectedTokenData = protectedTokenData;
        mTokenName = tokenName;
        mPolicy = policy;
        mBadPINCount = attack;
        mState = state;
        mLastAttackTime = lastAttackTime;
    }

    /**
     * Returns the dataHandler object used with this token
     *
     * @return
     */
    DataHandler getDataHandler() {
        return mDataHandler;
    }

    /**
     * Initialize token data
     *
     * @return TOKEN_DATA_RETREIVE_SUCCESS if successful.
     */
    private int initialiseTokenData() {
        // fetchData returns 0 on success. Any other value leaves every field unchanged.
        int ret = mDataHandler.fetchData();
        if (ret == 0) {
            mTokenName = mDataHandler.getTokenName();
            mPolicy = mDataHandler.getPolicy();
            mBadPINCount = mDataHandler.getBadPINCount();
            mState = mDataHandler.getState();
            mLastAttackTime = mDataHandler.getLastAttackTime();
            mTokenSerialNumber = mDataHandler.getTokenSerialNumber();
            mWaitTime = mDataHandler.getWaitTime();
            protectedTokenData = mDataHandler.getProtectedTokenData();
            // Each successful fetch is followed by a save of the same values back through the
            // handler.
            mDataHandler.saveData(MP2TokenData.this);
            return TOKEN_DATA_RETREIVE_SUCCESS;
        }
        return TOKEN_DATA_RETREIVE_FAIL;
    }

    /**
     * This method retrieves key string stored against the specified identifier
     * from secure memory.
     *
     * @param pin
     *            the PIN that opens the stored data
     * @return key string stored for the token
     */
    public String getKey(String pin) {
        return mDataHandler.getKey(pin);
    }

    /**
     * This method stores key string in secure memory.
     *
     * @param activity
     *            Instance of the running activity.
     * @param keyString
     *            key string to be stored
     * @param oldPin
     *            pin used to decrypt the existing token data
     * @param newPin
     *            pin used to encrypt the updated token data
     * @return Status code which identifies success or failure.
     */
    public int setKey(Activity activity, String keyString, String oldPin, String newPin) {
        ProtectedTokenData data;
        // Decrypts with the old PIN and encrypts with the new one, so one call can both store the
        // key and change the PIN. Passing the same PIN twice keeps it.
        if (protectedTokenData == null) {
            data = new ProtectedTokenData();
        } else {
            data = (ProtectedTokenData) EncryptionUtil.decryptData(activity, protectedTokenData, oldPin);
        }
        data.setKey(keyString);
        protectedTokenData = EncryptionUtil.encryptData(activity, data, newPin);
        // The save result is not checked; this method always returns 0.
        mDataHandler.saveData(MP2TokenData.this);
        return 0;
    }

    /**
     * This method retrieves policy of the token which is stored in secure
     * memory.
     *
     * @return policy of the token which is stored in secure memory.
     */
    public String getPolicy() {
        return mPolicy;
    }

    /**
     * This method stores token policy in secure memory
     *
     * @param policy
     *            policy of the token which is stored in secure memory.
     * @return MP_SUCCESS status code if method call gets executed successfully.
     */
    public int setPolicy(String policy) {
        // Each setter updates its field, then saves the whole object and returns the handler's
        // status.
        mPolicy = policy;
        return mDataHandler.saveData(MP2TokenData.this);
    }

    /**
     * This method retrieves number of bad attempts to login in to token stored
     * in secure memory
     *
     * @return number of bad attempts stored in secure memory
     */
    public String getBadPINCount() {
        return mBadPINCount;
    }

    /**
     * This method increase the number of bad attempts to login in to token
     * stored in secure memory
     *
     * @param attack
     *            Number of bad attempts to login in to token
     * @return MP_SUCCESS status code if method call gets executed successfully.
     */
    public int setBadPINCount(String attack) {
        mBadPINCount = attack;
        return mDataHandler.saveData(MP2TokenData.this);

    }

    /**
     * This method returns the complete status of the token.
     *
     * @return status of the token
     */
    public int getState() {
            return mState;
    }

    /**
     * This method sets current state of token
     *
     * @param newState
     * @return MP_SUCCESS status code if method call gets executed successfully.
     */
    public int setState(int newState) {
        mState = newState;
        return mDataHandler.saveData(MP2TokenData.this);
    }

    /**
     * This method returns the counter used in data handling process.
     *
     * @param pin
     * @return counter used in data handling process.
     */
    public long getCounter(String pin) {
        // Reads through the handler, not from the sealed data held in this object.
        return mDataHandler.getCounter(pin);
    }

    public long getCounter(String pin, int counterType) {
        return mDataHandler.getCounter(pin, counterType);
    }

    /**
     * Stores the counter in the encrypted token data, decrypting with the old
     * pin and re-encrypting with the new pin.
     */
    public void setCounter(Activity activity, long counter, String oldPin, String newPin, int counterType) {
        // Same decrypt-with-old, encrypt-with-new-PIN sequence as setKey. The counter is stored
        // per counterType.
        ProtectedTokenData data;
        if (protectedTokenData == null) {
            data = new ProtectedTokenData();
        } else {
            data = (ProtectedTokenData) EncryptionUtil.decryptData(activity, protectedTokenData, oldPin);
        }
        data.setCounter(counter, counterType);
        protectedTokenData = EncryptionUtil.encryptData(activity, data, newPin);
        mDataHandler.saveData(MP2TokenData.this);
    }

    /**
     * This method returns most recent bad login timestamp.
     *
     * @return most recent bad login timestamp.
     */
    public String getLastAttackTime() {
        return mLastAttackTime;
    }

    /**
     * This method sets timestamp for the most recent time when bad login
     * attempt occurred to login in to the token.
     *
     * @param mLastAttackTime
     *            timestamp for most recent bad login attempt.
     */
    public void setLastAttackTime(String mLastAttackTime) {
        // Changes only the field. It is written out by the next save() or setter call.
        this.mLastAttackTime = mLastAttackTime;
    }

    /**
     * This method save the token data in secure memory with relevant key.
     *
     * @return MP_SUCCESS status code if method call gets executed successfully.
     */
    public int save() {
        return mDataHandler.saveData(MP2TokenData.this);
    }

    /**
     * This method returns the OTP counter
     *
     * @param pin
     * @return OTP counter
     */
    public int getOTPCounter(String pin) {
        return mDataHandler.getOTPCounter(pin);
    }

    /**
     * This method sets OTP counter when OTP is generated
     *
     * @param activity
     *            Instance of the running activity.
     * @param otpCounter
     * @param oldPin
     *            pin used to decrypt the existing token data
     * @param newPin
     *            pin used to encrypt the updated token data
     */
    public void setOTPCounter(Activity activity, int otpCounter, String oldPin, String newPin) {
        // Same sequence as setKey. A null protectedTokenData starts from an empty
        // ProtectedTokenData with no other values set.
        ProtectedTokenData data;
        if (protectedTokenData == null) {
            data = new ProtectedTokenData();
        } else {
            data = (ProtectedTokenData) EncryptionUtil.decryptData(activity, protectedTokenData, oldPin);
        }
        data.setOTPCounter(otpCounter);
        protectedTokenData = EncryptionUtil.encryptData(activity, data, newPin);
        mDataHandler.saveData(MP2TokenData.this);
    }

    /**
     * This method returns the currently used name of the token.
     *
     * @return name of the token.
     */
    public String getTokenName() {
        return mTokenName;
    }

    /**
     * This method sets the serial number of the token.
     *
     * @param tokenSerialNumber
     *            serial number of the token
     * @return MP_SUCCESS status code if method call gets executed successfully.
     */
    public int setTokenSerialNo(String tokenSerialNumber) {
        mTokenSerialNumber = tokenSerialNumber;
        return mDataHandler.saveData(MP2TokenData.this);
    }

    /**
     * This method retrieves the serial number of the token.
     *
     * @return serial number of the token
     */
    public String getTokenSerialNo() {
        return mTokenSerialNumber;
    }

    /**
     * This method allows to check whether the token is in the wait state or not
     *
     * @return time for which the token is in wait state.
     */
    public String getWaitTime() {
        return mWaitTime;
    }

    /**
     * This method allows to set the wait time for the token
     *
     * @param waitTime
     *            time interval for which server requests the token for wait
     * @return MP_SUCCESS status code if method call gets executed successfully.
     */
    public int setWaitTime(String waitTime) {
        mWaitTime = waitTime;
        return mDataHandler.saveData(MP2TokenData.this);
    }

    /**
     * This method deletes token data from secured memory.
     *
     * @return MP_SUCCESS status code if method call gets executed.
     */
    public int deleteData() {
        return mDataHandler.deleteData();
    }

    /**
     * This method fills the given table with the tokens stored under the
     * secure storage path, keyed by token name.
     *
     * @param path
     *            secure storage path
     * @param tokenlist
     *            table to be filled with token information
     * @param activity
     *            Instance of the running activity.
     */
    public int getTokenList(String path, Hashtable<String, MP2TokenInfo> tokenlist, Activity activity) {
        // Cleared first, so on a handler error the caller gets an empty table rather than old
        // entries.
        tokenlist.clear();
        Hashtable<String, String> names = new Hashtable<String, String>();
        int retValue = mDataHandler.getTokenNames(names);
        if (retValue != 0) {
            return retValue;
        }
        if (names.size() > 0) {
            Enumeration<String> keys = names.keys();
            while (keys.hasMoreElements()) {
                // The values of names, not its keys, are the token names. Each one becomes both
                // the table key and the name passed to a new DefaultDataManager under path.
                String tokenName = names.get(keys.nextElement());
                // Uses the one-argument constructor, so each token's stored data is fetched here,
                // once per token.
                tokenlist.put(tokenName, new MP2TokenInfo(
                        new MP2TokenData(
                                new DefaultDataManager(path, tokenName, activity))));
            }
        }
        // An empty name table also returns 0, with tokenlist left empty.
        return 0;
    }

    /**
     * This method changes name of existing token
     *
     * @param newName
     *            the name to be set
     * @param oldName
     *            the currently used name of the token.
     * @return MP_SUCCESS status code if the name was changed.
     */
    public int changeTokenName(String newName, String oldName) {
        // The in-memory name changes only after the handler returns 0, so a failed rename leaves
        // it unchanged.
        int retValue = mDataHandler.updateKeys(newName, oldName);
        if (retValue != 0) {
            return retValue;
        }
        mTokenName = newName;
        return 0;
    }

    /**
     * Replaces the sealed data without saving; save() persists it.
     */
    void setTokenData(SealedObject protectedData) {
        protectedTokenData = protectedData;
    }

    public SealedObject getTokenData() {
        return protectedTokenData;
    }
}
