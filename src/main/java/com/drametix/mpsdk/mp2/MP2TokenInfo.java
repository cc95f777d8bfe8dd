package com.drametix.mpsdk.mp2;

import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPUtil;

/**
 * This class is responsible for retrieving detail information of the token.
 * Information includes authentication policy, current attack count, wait time,
 * serial number and current state of the token.
 *
 */
public class MP2TokenInfo {

    static final int ZERO = 0;
    /**
     * Every query checks for null. Most then return null, -1, 0 or false, while MP_GetTokenName
     * and MP_GetTokenState throw MPErr with code 3.
     */
    private MP2TokenData mTokenData = null;

    public MP2TokenInfo(MP2TokenData token) {
        mTokenData = token;
    }

    /**
     * Returns the name of the token
     *
     * @return - the name of the token
     * @throws MPErr
     */
    public String MP_GetTokenName() throws MPErr {
        if (mTokenData == null) {
            throw new MPErr(MPLib.ERR_OP_FAILED, "mTokenData == null");
        }
        return mTokenData.getTokenName();
    }

    /**
     * Returns the policy applied to the token.The policy is a String value
     * separated by underscore. It comprises of following values,
     * TokenMode_Basic/Encrypted_MaxAttempt_WaitingPeriod_Obfuscation level.
     * Here, TokenMode defines whether the token is encrypted or not and its
     * level of security basic or advanced. It can have value as basic level:b1,
     * b2, b3, b4, b5, b6 and encrypted level:e1, e2. So, policy can be like
     * e1_0_3_0_0 and b2_3_0_600_3.
     *
     * e:Encrypted; b:Basic0_Max_0_0 applicaple for token mode b1_Max_WaitingTime_ObfuscationLevel e1_Max_0_ObfuscationLevel
     * b2_0_Max_0_ObfuscationLevel e2_0_Max_0_ObfuscationLevel
     *
     * @return policy string
     */
    public String mp2GetTokenPolicyString() {
        // State 1, the initial state in MP2TokenData, counts as having no usable policy, so null
        // is returned before any parsing.
        if (mTokenData == null || mTokenData.getState() == 1)
            return null;
        return mTokenData.getPolicy();
    }

    /**
     * Returns the policy applied to the token.The policy is a String value
     * separated by underscore. It comprises of following values,
     * TokenMode_Basic/Encrypted_MaxAttempt_WaitingPeriod_Obfuscation level.
     * Here, TokenMode defines wheather the token is encrypted or not and its
     * level of security basic or advanced. It can have value as basic level:b1,
     * b2, b3, b4, b5, b6 and encrypted level:e1, e2. So, policy can be like
     * e1_0_3_0_0 and b2_3_0_600_3.
     *
     * e:Encrypted; b:Basic0_Max_0_0 applicaple for token mode b1_Max_WaitingTime_ObfuscationLevel e1_Max_0_ObfuscationLevel
     * b2_0_Max_0_ObfuscationLevel e2_0_Max_0_ObfuscationLevel
     *
     * @return policy string
     * @throws MPErr
     */
    public String MP_GetTokenPolicyLevel() throws MPErr {
        if (mTokenData == null || mTokenData.getState() == 1)
            return null;
        MPPolicy oPolicy = new MPPolicy(mTokenData.getPolicy());
        return oPolicy.getPolicyLevelStr();
    }

    /**
     * Returns mode of the token either Basic or Encrypted.
     *
     * @return b:Basic or e:Encrypted
     * @throws MPErr
     */
    public String MP_GetTokenMode() throws MPErr {
        if (mTokenData == null || mTokenData.getState() == 1)
            return null;
        MPPolicy oPolicy = new MPPolicy(mTokenData.getPolicy());
        return oPolicy.getTokenModeStr();
    }

    /**
     * Returns the serial number of the token.
     *
     * @return Serial number of the token
     */
    public String MP_GetTokenSerialNo() {
        if (mTokenData != null)
            return mTokenData.getTokenSerialNo();
        return null;
    }

    /**
     * This method returns the maximum number of bad attempts for the token.
     *
     * @return Maximum number of bad attempt after which token get locked.
     * @throws MPErr
     */
    public int MP_GetMaxAttacks() throws MPErr {
        // -1 signals no token or state 1, which keeps it apart from any count parsed from the
        // policy.
        if (mTokenData == null || mTokenData.getState() == 1)
            return -1;
        MPPolicy oPolicy = new MPPolicy(mTokenData.getPolicy());
        return oPolicy.getAttackLock();
    }

    /**
     * This method returns the challenge length that is carried in the policy.
     *
     * @return the challenge length that is carried in the policy
     * @throws MPErr
     */
    public int MP_GetChallengeLength() throws MPErr {
        if (mTokenData == null || mTokenData.getState() == 1)
            return -1;
        MPPolicy oPolicy = new MPPolicy(mTokenData.getPolicy());
        return oPolicy.getChallengeLen();
    }

    /**
     * This method returns the current attack count for the token.
     *
     * @return Current attack count for the token
     */
    public int MP_GetAttackCount() {
        // A null count reads as zero. A non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        if (mTokenData == null || mTokenData.getBadPINCount() == null)
            return ZERO;
        return Integer.parseInt(mTokenData.getBadPINCount());
    }

    /**
     * This method allows to check whether the token is in the wait state or not
     *
     * @return wait time for the token in seconds
     */
    public long MP_GetWaitTime() {
        if (mTokenData == null || mTokenData.getWaitTime() == null || MPUtil.nullOrEmpty(mTokenData.getWaitTime()))
            return ZERO;
        // The stored value is a deadline in epoch milliseconds. For example, 90500 ms ahead gives
        // 90500 / 1000 = 90 seconds, and a deadline already passed is clamped to 0.
        long secondsLeft = (Long.parseLong(mTokenData.getWaitTime()) - System.currentTimeMillis()) / 1000;
        return (secondsLeft > 0 ? secondsLeft : ZERO);
    }

    /**
     * This method allows to check when next time user can login after a bad
     * attempt.
     *
     * @return next login time in seconds
     */
    public long mp2GetNextLogin() {
        if (mTokenData == null || mTokenData.getWaitTime() == null || MPUtil.nullOrEmpty(mTokenData.getWaitTime()))
            return ZERO;
        // Converts the stored instant itself to seconds, not the time remaining. For example,
        // 5000000 gives 5000.
        return (int) (Long.parseLong(mTokenData.getWaitTime()) / 1000);
    }

    /**
     * This method allows to check whether the token is in the wait state or not
     *
     * @return true if the token is in wait state.
     */
    public boolean MP_IsTokenInWait() {
        // True only while at least one whole second remains, so a deadline 500 ms away already
        // reads as not waiting.
        return (MP_GetWaitTime() > ZERO) ? true : false;
    }

    /**
     * This method allows to check whether the PIN is enabled or not.
     *
     * @return true if PIN is enabled.
     * @throws MPErr
     */
    public boolean MP_IsPinEnabled() throws MPErr {
        // An empty policy returns false before MPPolicy parses it.
        if (mTokenData == null || MPUtil.nullOrEmpty(mTokenData.getPolicy()))
            return false;
        MPPolicy oPolicy = new MPPolicy(mTokenData.getPolicy());
        return oPolicy.isPINEnabled();
    }

    /**
     * This method returns state of the token
     *
     * @return state of token.
     * @throws MPErr
     */
    public int MP_GetTokenState() throws MPErr {
        if (mTokenData == null)
            throw new MPErr(MPLib.ERR_OP_FAILED, "MP_GetTokenState, mTokenData == null");
        return mTokenData.getState();
    }

    /**
     * This method allows to check if the secure token authentication is enabled
     * for token or not
     *
     * @return true if secure authentication for token is enabled
     * @throws MPErr
     */
    public boolean MP_IsSecureModeEnabled() throws MPErr {
        if (mTokenData != null) {
            MPPolicy oPolicy;
            // Parses the policy whatever the state.
            oPolicy = new MPPolicy(mTokenData.getPolicy());
            return oPolicy.isSecureMode();
        } else {
            return false;
        }
    }

    /**
     * This method returns pin length
     *
     * @return pin length
     */
    public int MP_GetPinLength() throws MPErr {
        // Returns -1 when there is no token or no policy; the state is not checked.
        if (mTokenData != null && !MPUtil.nullOrEmpty(mTokenData.getPolicy())) {
            MPPolicy oPolicy = new MPPolicy(mTokenData.getPolicy());
            return oPolicy.getPinLength();
        }
        return -1;
    }

    /**
     * This method returns TimeTicks for OTP
     *
     * @return TimeTicks for OTP
     */
    public int MP_GetTimeTicks() throws MPErr {
        if (mTokenData != null && !MPUtil.nullOrEmpty(mTokenData.getPolicy())) {
            MPPolicy oPolicy = new MPPolicy(mTokenData.getPolicy());
            return oPolicy.getTimeTicks();
        }
        return -1;
    }

    /**
     * This method returns the policy string of the token
     *
     * @return policy string
     */
    public String MP_GetTokenPolicyStr() {
        // Returns the raw policy whatever the state, unlike mp2GetTokenPolicyString.
        if (mTokenData != null) {
            return mTokenData.getPolicy();
        }
        return null;
    }
}
