/*
 * Keeps one token's descriptive data and counters: name, policy string, level, mode, serial
 * number, attack limits, next-login time, PIN flags, state and MVF counters. The fields are filled
 * by setInfo from an MP2TokenInfo, by copying another instance, or through the individual setters.
 * The policy string and a lazily built MPPolicy are kept together: getTokenPolicy rebuilds the
 * cached object when the strings differ, mpSetTokenPolicyStr drops it, and
 * updatePolicyStringParams re-derives level, mode, attack limit and PIN flag from a new string.
 * Time helpers compute the remaining tick count and the login wait from the current clock.
 */
package com.drametix.mpsdk.mplib;

import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mp2.MP2TokenInfo;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;

class MPTokenInfo {

    private String mMpName = null;
    private String mPolicyStr = null;
    /**
     * The defaults of "Level 1", PIN protected and installed state hold until setInfo, a copy or a
     * setter replaces them.
     */
    private String mMpPolicyLevel = "Level 1";
    private String mTokenMode = null;
    private String mSerialNumber = null;
    private int mMaxAttacks = 0;
    private int mChallengeLength = 0;
    private int mAttackCount = 0;
    private long mNextLogin = 0;
    private boolean mPinProtected = true;
    private int mTokenState = MPLib.TOKEN_STATE_INSTALLED;
    private boolean mSecureModeEnabled = false;
    /**
     * Stays null until mpSetMVFs or the copy constructor sets it, and mpGetMVF indexes it
     * directly.
     */
    private long[] mMVFs = null;
    private String mSDKVersion = null;
    private int mPinUsageCounter = 0; 
    /**
     * Cached parse of mPolicyStr, built on demand by getTokenPolicy or replaced by
     * updatePolicyStringParams.
     */
    private MPPolicy mMPPolicy = null;
    private int minVolSwPinLen = 0;
    private int maxVolSwPinLen = 0;
    private boolean volServerTokenPinType = false;

    MPTokenInfo() {
    }

    MPTokenInfo(MP2TokenInfo tokenInfo) 
            throws MPErr {
        setInfo(tokenInfo);
    }
    
    /**
     * Copies field by field through the getters; the cached policy, the software PIN lengths and
     * the server PIN type are not copied, so they keep their defaults. The source must already
     * have its MVF array, because its length is read.
     */
    MPTokenInfo(MPTokenInfo source) {
        mMpName = source.mpGetTokenName();
        mPolicyStr = source.mpGetTokenPolicyStr();
        mMpPolicyLevel = source.mpGetTokenPolicyLevel();
        mTokenMode = source.mpGetTokenMode();
        mSerialNumber = source.mpGetTokenSerialNo();
        mMaxAttacks = source.mpGetMaxAttacks();
        mChallengeLength = source.mpGetChallengeLength();
        mAttackCount = source.mpGetAttackCount();
        mNextLogin = source.mpGetNextLogin();
        mPinProtected = source.mpIsPinProtected();
        mTokenState = source.mpGetTokenState();
        mSecureModeEnabled = source.mpIsSecureModeEnabled();
        
        // Gets a new array of the same length so counter updates on the copy do not touch the
        // source. mpGetMVF is called with false so the source's counters are read without being
        // advanced.
        mMVFs = new long[ source.mpGetMVFs().length ];
        for( int pass = 0; pass < mMVFs.length; pass++ ) {
            mMVFs[ pass ] = source.mpGetMVF( pass, false );
        }
        mSDKVersion = source.mpGetSdkVersion();
        mPinUsageCounter = source.mpGetPinUsageCounter(); 
    }
    
    /**
     * Overwrites only the fields that MP2TokenInfo supplies. MVFs, SDK version, PIN usage counter,
     * PIN length limits and the cached policy object keep their current values.
     */
    void setInfo(MP2TokenInfo tokenInfo) 
            throws MPErr {
        if (tokenInfo == null) {
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER);
        }

        mMpName = tokenInfo.MP_GetTokenName();
        mPolicyStr = tokenInfo.mp2GetTokenPolicyString();
        mMpPolicyLevel = tokenInfo.MP_GetTokenPolicyLevel();
        mTokenMode = tokenInfo.MP_GetTokenMode();
        mSerialNumber = tokenInfo.MP_GetTokenSerialNo();
        mMaxAttacks = tokenInfo.MP_GetMaxAttacks();
        mChallengeLength = tokenInfo.MP_GetChallengeLength();
        mAttackCount = tokenInfo.MP_GetAttackCount();
        mNextLogin = tokenInfo.mp2GetNextLogin();
        mPinProtected = tokenInfo.MP_IsPinEnabled();
        mTokenState = tokenInfo.MP_GetTokenState();
        mSecureModeEnabled = tokenInfo.MP_IsSecureModeEnabled();
    }

    MPPolicy getTokenPolicy()
            throws MPErr {
        // Rebuild the cached policy when missing or out of date with the policy string
        if (mMPPolicy == null || !mMPPolicy.getPolicyString().equalsIgnoreCase(mPolicyStr))
        {
            mMPPolicy = new MPPolicy( mPolicyStr );
            // Stores the policy's own form of the string, so the next call compares equal and
            // reuses the cache.
            mPolicyStr = mMPPolicy.getPolicyString();
        }
        return mMPPolicy;
    }
    
        /*  Updates all policy string parts of this object from the given policy string */
    void updatePolicyStringParams(String strPolicy) throws MPErr {
        // The MPErr from MPPolicy is thrown before any field is assigned, so a rejected string
        // leaves the object unchanged.
        mMPPolicy = new MPPolicy(strPolicy);
        mMpPolicyLevel = mMPPolicy.getPolicyLevelStr();
        mTokenMode = mMPPolicy.getTokenModeStr();
        mMaxAttacks = mMPPolicy.getAttackLock();
        // A policy with a PIN length of zero marks the token as having no PIN.
        mPinProtected = mMPPolicy.getPinLength() > 0;
        mPolicyStr = mMPPolicy.getPolicyString();
    }

    void mpSetPinUsageCounter( int mPinUsageCounter ) {
        this.mPinUsageCounter = mPinUsageCounter;
    }
    
    int mpGetPinUsageCounter() {
        return( mPinUsageCounter );
    }

    /**
     * Reads the limit from the current policy, so it can throw MPErr if rebuilding the policy from
     * mPolicyStr fails.
     */
    int mpGetMaxPinUsageCounterBeforeChangePin() 
                                  throws MPErr { 
        MPPolicy policy = getTokenPolicy();
        return( policy.getPinChangeAfterUsages() );
    }
    
    void mpSetMVFs(long[] mvfs) {
        // Stores the caller's array itself, so later increments through mpGetMVF are visible to
        // the caller too.
        mMVFs = mvfs;
    }

    long[] mpGetMVFs() {
        return mMVFs;
    }

    /**
     * Returns the value before any increment. With mMVFs[1] = 5 and update true, it returns 5 and
     * leaves 6 stored. An index outside the array throws ArrayIndexOutOfBoundsException.
     */
    long mpGetMVF(int mvfID, boolean update) {
        long nextMVF = mMVFs[mvfID];
        
        if (update) {
            mMVFs[mvfID]++;
        }
        return (nextMVF);
    }

    void mpSetTokenName(String mpName) {
        mMpName = mpName;
    }

    public String mpGetTokenName() {
        return mMpName;
    }

    void mpSetTokenPolicyStr(String mpPolicy) {
        mPolicyStr = mpPolicy;
        // Policy object is rebuilt on next access
        mMPPolicy = null;
    }

    public String mpGetTokenPolicyStr() {
        return mPolicyStr;
    }

    void mpSetTokenPolicyLevel(String mpPolicyLevel) {
        mMpPolicyLevel = mpPolicyLevel;
    }

    public String mpGetTokenPolicyLevel() {
        return mMpPolicyLevel;
    }
  
    void mpSetTokenMode(String mpTokenMode) {
        mTokenMode = mpTokenMode;
    }

    public String mpGetTokenMode() {
        return mTokenMode;
    }
  
    void mpSetTokenSerialNo(String mpSerialNumber) {
        mSerialNumber = mpSerialNumber;
    }

    public String mpGetTokenSerialNo() {
        return mSerialNumber;
    }
    
    void mpSetMaxAttacks(int mpMaxAttacks) {
        mMaxAttacks = mpMaxAttacks;
    }

    public int mpGetMaxAttacks() {
        return mMaxAttacks;
    }
    
    void mpSetChallengeLength(int mpChallengeLength) {
        mChallengeLength = mpChallengeLength;
    }

    public int mpGetChallengeLength() {
        return mChallengeLength;
    }

    void mpSetAttackCount(int mpAttackCount) {
        mAttackCount = mpAttackCount;
    }

    public int mpGetAttackCount() {
        return mAttackCount;
    }

    void mpSetMinSwPinLen(int mpMinSwPinLen) {
        minVolSwPinLen = mpMinSwPinLen;
    }

    public int mpGetMinSwPinLen() {
        return minVolSwPinLen;
    }

    void mpSetmaxSwPinLen(int mpMaxSwPinLen) {
        maxVolSwPinLen = mpMaxSwPinLen;
    }

    public int mpGetmaxSwPinLen() {
        return maxVolSwPinLen;
    }

    void mpSetServerTokenPinType( boolean mpServerTokenPinType ) {
        volServerTokenPinType = mpServerTokenPinType;
    }

    public boolean mpGetServerTokenPinType() {
        return volServerTokenPinType;
    }

    /**
     * Gives the seconds left in the current policy time step. With 30-second ticks and 95 elapsed
     * seconds, 95 % 30 = 5 and 30 - 5 = 25 is returned. Results range from 1 to the tick length.
     */
    public synchronized int mpGetRemainingTickCount() {
        int tickCountRemaining = -1;
        
        try {
            int secondsSinceStart = (int)MPOtp.secondsSince( 2000 );
            MPPolicy policy = getTokenPolicy();
            int tickCount = secondsSinceStart % policy.getTimeTicks();
            tickCountRemaining = policy.getTimeTicks() - tickCount;
        } catch ( Exception e ) {}
        return tickCountRemaining;
    }

    void mpSetNextLogin(long mpNextLogin) {
        mNextLogin = mpNextLogin;
    }

    public long mpGetNextLogin() {
        return mNextLogin;
    }
    
    /**
     * mNextLogin is compared with the current time in whole seconds. If mNextLogin is now + 40,
     * the result is 40, and a time already passed gives 0 rather than a negative value.
     */
    public long mpGetWaitTime() {
        long now = System.currentTimeMillis() / 1000;
        long diff = mNextLogin - now;

        if (diff > 0) {
            return (diff);
        } else {
            return 0;
        }
    }

    public boolean mpIsTokenInWait() {
        return mpGetWaitTime() > 0;
    }
    
    void mpSetPinProtected(boolean mpPinProtected) {
        mPinProtected = mpPinProtected;
    }

    public boolean mpIsPinProtected() {
        return mPinProtected;
    }
    
    void mpSetTokenState(int mpTokenState) {
        mTokenState = mpTokenState;
    }

    public int mpGetTokenState() {
        return mTokenState;
    }

    void mpSetSdkVersion(String mpSDKVersion) {
        mSDKVersion = mpSDKVersion;
    }

    public String mpGetSdkVersion() {
        return mSDKVersion;
    }
    
    void mpSetSecureModeEnabled(boolean mpSecureModeEnabled) {
        mSecureModeEnabled = mpSecureModeEnabled;
    }

    public boolean mpIsSecureModeEnabled() {
        return mSecureModeEnabled;
    }
    
    /**
     * Logs the main fields line by line. MVFs, SDK version, PIN usage counter and PIN length
     * settings are left out.
     */
    public void dump() {
        MPLog.log(false, getClass(), "          ");
        MPLog.log(false, getClass(), "dump");
        MPLog.log(false, getClass(), toString());
        MPLog.log(false, getClass(), "mMpName: " + mMpName);
        MPLog.log(false, getClass(), "mMpPolicy: " + mPolicyStr);
        MPLog.log(false, getClass(), "mMpPolicyLevel: " + mMpPolicyLevel);
        MPLog.log(false, getClass(), "mTokenMode: " + mTokenMode);
        MPLog.log(false, getClass(), "mSerialNumber: " + mSerialNumber);
        MPLog.log(false, getClass(), "mMaxAttacks: " + mMaxAttacks);
        MPLog.log(false, getClass(), "mChallengeLength: " + mChallengeLength);
        MPLog.log(false, getClass(), "mAttackCount: " + mAttackCount);
        MPLog.log(false, getClass(), "mNextLogin: " + mNextLogin);
        MPLog.log(false, getClass(), "mPinEnabled: " + mPinProtected);
        MPLog.log(false, getClass(), "mTokenState: " + mTokenState);
        MPLog.log(false, getClass(), "mSecureModeEnabled: " + mSecureModeEnabled);
        MPLog.log(false, getClass(), "          ");
    }

    @Override
    public String toString() {
        StringBuffer text = new StringBuffer();
        int tokenState = mpGetTokenState();

        // A state other than these two adds no state text, so the result then starts with
        // "||Policy = ".
        switch (tokenState) {
        case MPLib.TOKEN_STATE_INSTALLED:
            text.append("Token State = TOKEN_STATE_INSTALLED");
            break;

        case MPLib.TOKEN_STATE_READY:
            text.append("Token State = TOKEN_STATE_READY");
            break;
        }
        text.append("||").append("Policy = ");
        text.append(mpGetTokenPolicyStr()).append("||");
        return text.toString();
    }
}

//
// end of MPTokenInfo.java
//
