package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPBase32Checksum;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

/**
 * @brief The MPPolicy class is responsible to hold and process information
 *        contained in the MobilePASS token policy string. The class provides
 *        high level accessor methods for accessing each of the default
 *        attributes or properties of the token policy. The class also provides
 *        access to other properties/elements of the token policy which are not
 *        stored in bitwise manner (such as token algorithm property).
 */
public class MPPolicy
{
    // Public Constants
    public static final int MODE_EVENTSYNC = 0;
    public static final int MODE_TIMESYNC = 1;
    public static final int MODE_OCRACR = 2;
    public static final int MODE_MULTIHOST = 3;
    public static final int MODE_DEFAULT_EVENT = 4;
    public static final int MODE_DEFAULT_TIME = 5;
    public static final int MODE_DEFAULT_CR = 6;
    
    public static final int LEGACY_POLICY = 1;
    public static final int L2_POLICY = 2;
    public static final int L3_POLICY = 3;
    public static final int L4_POLICY = 4;
    public static final int L5_POLICY = 5;

    private static final int MP_MAX_VERSIONS = 16;
    private static final int MP_CHECKSUM_LEN = 5;        // Number of bits to store Checksum
    public static final int MP_VERSION_LEN = 4;            // Number of bits to store Version

    public static final String MP_VERSION = "version";
    
    private boolean m_bInitialized = false;
    
    private PolicyLevel m_pv = new PolicyLevelV3();
    private String m_strPolicy = null;

// Functions
    public MPPolicy(String strPolicy) throws MPErr
    {
        m_bInitialized = false;
        // A null or empty string yields the legacy policy rather than an error.
        setPolicyString(strPolicy);
    }
    
    public int getMPPolicyVersion()
    {
        return m_pv.getPolicyLevel();
    }
    
    public void dump()
    {
        MPLog.log(false, getClass(), "MPPolicy " + m_strPolicy);
        m_pv.dump();
    }

    /**
     * Function to set the policy string. The function validates the policy
     * string and also sets the properties of the individual attributes of the
     * token policy.
     * 
     * If the Mobilepass Policy is null or has a length equal to 0, a legacy
     * policy string is constructed instead.
     * 
     * @param strPolicy
     *            - The policy string
     * @throws MPErr
     *             - In case of any errors during policy string construction or
     *             parsing, MPErr is thrown.
     */
    public void setPolicyString(String strPolicy) throws MPErr
    {       
        MPLog.log(false, getClass(), "setPolicyString: " + strPolicy);
        // Null or empty input is not an error. The legacy encoding from PolicyLevelV2 is built and
        // cached instead, and the checksum check below is skipped.
        if (strPolicy == null || strPolicy.length() == 0)
        {       
            formulateLegacyPolicyString();
            return;
        }

        // The trailing checksum bits are verified and stripped here. On a mismatch the result is
        // null, so the bits below are parsed only after a matching checksum.
        String strValidPolicy = getValidatedPolicyString(strPolicy);
        
        MPUtil.checkStrNotEmpty(strValidPolicy);

        int level = getPolicyLevel(strValidPolicy);

        initializeMPPolicy(level,strValidPolicy);

        // The caller's string is kept with its checksum, not the stripped one, so getPolicyString
        // hands back exactly what was supplied.
        m_strPolicy = strPolicy; 
        
        // Set only after parsing succeeded; any MPErr above leaves the flag unchanged.
        m_bInitialized = true;
        
        MPLog.log(false, getClass(), "setPolicyString: strValidPolicy:" + strValidPolicy + " m_strPolicy:" + m_strPolicy + " level:" + level);
    }
    
    private void initializeMPPolicy(int level, String strPolicy) throws MPErr
    {
        // Rejects the -1 from getPolicyLevel and any version of 6 or more that the 4-bit field can
        // carry.
        if (level <= 0 || level > L5_POLICY) {
            throw new MPErr(
                    7,
                    "Error initializing token policy. level <= 0 || level > 5, Invalid token policy capability: " + level);
        }
        
        BitArray bitmap = getPolicyBits(strPolicy);

        // Level 1 is parsed with the level 2 layout and the legacy flag set; both levels leave a
        // PolicyLevelV2 in m_pv.
        if (level==LEGACY_POLICY)
            initializeLevel1Policy(bitmap);
        else if (level==L2_POLICY)
            initializeLevel2Policy(bitmap);
        else if (level==L3_POLICY)
        {
            m_pv = new PolicyLevelV3();
            m_pv.initialize(bitmap, false);
        } else if (level == L4_POLICY)
        {
            m_pv = new PolicyLevelV4();
            m_pv.initialize(bitmap, false);
        } else // L5
        {
            // A level 5 string that PolicyLevelV5 rejects is retried as level 4. The V5-only
            // accessors below then return their pre-V5 defaults.
            try
            {
                m_pv = new PolicyLevelV5();
                m_pv.initialize(bitmap, false);
            } catch (MPErr err)
            {
                m_pv = new PolicyLevelV4();
                m_pv.initialize(bitmap, false);
            }
        }
    }
    
    private void initializeLevel2Policy( BitArray array ) throws MPErr
    {
        m_pv = new PolicyLevelV2();
        m_pv.initialize(array, false);
    }

    private void initializeLevel1Policy( BitArray array ) throws MPErr
    {
        m_pv = new PolicyLevelV2();
        m_pv.initialize( array , true );
    }
 
    public int getMode()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_MODE);
    }

    public int getPasswordLen()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_PWDLEN );
    }

    public int getOTPEncoding() throws MPErr
    {
        // Policies that are not PolicyLevelV4 have no OTP encoding field, so 0 is returned for
        // them.
        if (!(m_pv instanceof PolicyLevelV4))
        {
            return 0;
        }

        return ((PolicyLevelV4)m_pv).getOTPEncoding();
    }

    /**
     * This method tells as to whether a trivial pin is allowed for the token.
     * 
     * @return true if a trivial pin is allowed for the token. false if a
     *         trivial pin is not allowed for the token.
     * @throws MPErr 
     */
    public boolean isTrivialPinAllowed() throws MPErr
    {
        // Legacy tokens, pre-policy v4, a trivial Pin was always allowed
        if (m_pv instanceof PolicyLevelV5)
        {
            // Tested before the V4 case so a V5 policy always uses its own trivial-PIN rule.
            return ((PolicyLevelV5)m_pv).isTrivialPin_Allowed();
        }
        if (!(m_pv instanceof PolicyLevelV4))
        {
            return true;
        }

        return ((PolicyLevelV4)m_pv).isTrivialPinAllowed();
    }

    public boolean isNumericPinActive() throws MPErr
    {
        if (!(m_pv instanceof PolicyLevelV5))
        {
            return false;
        }

        return ((PolicyLevelV5)m_pv).isNumericPinActive();
    }

    public boolean isPinVerificationActive() throws MPErr
    {
        if (!(m_pv instanceof PolicyLevelV4))
        {
            return true; // Legacy tokens, pre-policy v4, PIN verification was
                         // always true
        }

        return ((PolicyLevelV4) m_pv).isPinVerificationActive();
    }
    
    public int getPinLength() throws MPErr
    {
        // A PolicyLevelV4 extended PIN length wins unless the policy marks it ignored; otherwise
        // the base PIN length field applies.
        if (m_pv instanceof PolicyLevelV4)
        {
            PolicyLevelV4 pv4 = ((PolicyLevelV4)m_pv);
            if (!pv4.isPinExtLenIgnored())
            {
                return pv4.getPinExtLen();
            }
        }

        return m_pv.getPolicyParameter(PolicyLevel.MP_PIN_LEN );
    }

    public int getTimeTicks()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_TSTICK);
    }
    
    public int getAttackLock()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_MAXATTACKS);
    }

    public int getPinChangeAfterUsages()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_PINUSECHANGES);
    }
    
    public int getAttackDelay()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_ATTACK_DELAY);
    }
    
    public int getChallengeLen()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_CHALL_LEN );
    }

    /* ---------------------------------------*
     *                CONVENIENCE METHODS  *
     * ---------------------------------------*/

    /**
     * This method tells as to whether static PIN is enabled for this token
     * 
     * @return true if the static PIN for this token is enabled. false if the
     *         static PIN for this token is not enabled.
     */
    public boolean isPINEnabled()
    {
        boolean bReturn = false;
        // Reads only the base PIN length field, not the extended length that getPinLength may
        // return. A value of 0 means no static PIN.
        int PINLen = m_pv.getPolicyParameter(PolicyLevel.MP_PIN_LEN );

        if (PINLen != 0)
        {
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * This method tells as to whether Attack lock is enabled for this token
     * 
     * @return true if the Attack lock for this token is enabled. false if the
     *         Attack lock for this token is not enabled.
     */
    public boolean isAttackLockEnabled()
    {
        boolean bReturn = false;
        int attackLock = m_pv.getPolicyParameter(PolicyLevel.MP_MAXATTACKS);

        if (attackLock != 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
    
    /**
     * This method tells as to whether PIN Change is enabled for this token
     * 
     * @return true if the PIN Change for this token is enabled. false if the
     *         PIN Change for this token is not enabled.
     */
    public boolean isPINChangeEnabled()
    {
        boolean bReturn = false;
        int pinChange = m_pv.getPolicyParameter(PolicyLevel.MP_PINUSECHANGES);

        if (pinChange != 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
 
    /**
     * This method tells as to whether Attack Delay is enabled for this token
     * 
     * @return true if the Attack Delay for this token is enabled. false if the
     *         Attack Delay for this token is not enabled.
     */
    public boolean isAttackDelayEnabled()
    {
        boolean bReturn = false;
        int attackDelay = m_pv.getPolicyParameter(PolicyLevel.MP_ATTACK_DELAY);

        if (attackDelay != 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
    
    public String getTokenAlgorithm()
    {
        return m_pv.getTokenAlgorithm();
    }

    /**
     * This method tells whether the subsequent accesses to this policy object
     * will be valid
     * @return    true if the policy has been set/parsed
     */
    public boolean isInitialized()
    {
        return m_bInitialized;
    }
    
    public boolean isSecureMode()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_SECURE_MODE )!=0;
    }

    public void enableSecureMode() throws Exception
    {
        m_pv.setValue(PolicyLevel.MP_SECURE_MODE, 1);
    }
    
    public void disableSecureMode() throws Exception
    {
        m_pv.setValue(PolicyLevel.MP_SECURE_MODE, 0);
    }    
    
    public void enableTransSigning() throws Exception
    {
        m_pv.setValue(PolicyLevel.MP_TRANS_SIGN, 1);
    }
    
    public void disableTransSigning() throws Exception
    {
        m_pv.setValue(PolicyLevel.MP_TRANS_SIGN, 0);
    }     
     
    public boolean isTransSigningOn()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_TRANS_SIGN) != 0; 
    }

    public boolean isEventMode()
    {
        // Both the explicit mode and its default variant count.
        return m_pv.getPolicyParameter(PolicyLevel.MP_MODE) == MODE_EVENTSYNC ||
               m_pv.getPolicyParameter(PolicyLevel.MP_MODE) == MODE_DEFAULT_EVENT;
    }
    
    public boolean isTimeMode()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_MODE) == MODE_TIMESYNC ||
               m_pv.getPolicyParameter(PolicyLevel.MP_MODE) == MODE_DEFAULT_TIME;
    }    
    
    public boolean isCRMode()
    {
        return m_pv.getPolicyParameter(PolicyLevel.MP_MODE) == MODE_OCRACR ||
                m_pv.getPolicyParameter(PolicyLevel.MP_MODE) == MODE_DEFAULT_CR;
    } 

    /**
     * This method gets the policy level from the policy string.
     * 
     * @param strPolicy
     *            - The policy string from which the level has to be obtained.
     * @return - integer value denoting the level of the policy.
     */
    private int getPolicyLevel(String strPolicy)
    {
        int iLevel = -1;
        // Bit 0 is the marker bit written by formulatePolicyString, and the version occupies bits
        // 1 to 4. A version of 0 gives -1.
        BitArray objPolicyInt = new BitArray(strPolicy,0);
        iLevel = objPolicyInt.getInteger(1, MP_VERSION_LEN);

        // Define valid for this library.
        if ((iLevel < 1) || (iLevel > MP_MAX_VERSIONS))
        {
            // we do not know about the passed policy.
            return -1;
        }

        return iLevel;
    }

    /**
     * This method gets the bit values of the policy string.
     * 
     * @param strPolicy
     *            - The policy string.
     * @return BitArray object has the bit values of the policy string.
     */
    private BitArray getPolicyBits(String strPolicy)
    {
        return new BitArray(strPolicy,0);
    }

    /**
     * Returns the stored policy string, or formulates it from the current
     * policy attributes if none is stored.
     */
    public String getPolicyString() throws MPErr
    {
        // Once a string is stored it is returned as-is. Values changed later through setValue are
        // not re-encoded here.
        if (!MPUtil.nullOrEmpty(m_strPolicy))
        {
            return m_strPolicy;
        }
        
        return formulatePolicyString();
    }
    
    /**
     * This method constructs the policy string from the values of
     * various attributes of the token policy.
     * @return String containing the policy string.
     * @throws MPErr 
     */
    private String formulatePolicyString() throws MPErr
    {
        // Layout: one marker bit, the 4-bit level, the level's own fields, then a 5-bit checksum
        // over the base-10 form of everything before it.
        BitArray policyBitArray = new BitArray();
        policyBitArray.appendBit(true);
        policyBitArray.appendInteger( m_pv.getPolicyLevel(), MP_VERSION_LEN );
        
        BitArray policy = m_pv.getEncoding(policyBitArray);
        
        int checksum = getChecksum(policy.getBase10());
        // getValidatedPolicyString strips the same MP_CHECKSUM_LEN bits from the end.
        policy.appendInteger( checksum, MP_CHECKSUM_LEN );

        // Caches the encoded string and marks the policy initialized, even when it was built from
        // legacy defaults.
        m_strPolicy = policy.getBase10();
        
        m_bInitialized = true;
        
        return m_strPolicy;
    }
    
    private String formulateLegacyPolicyString() throws MPErr
    {
        // Replaces any previously parsed level with a fresh PolicyLevelV2 before the legacy
        // defaults are encoded.
        m_pv = new PolicyLevelV2();
        ((PolicyLevelV2) m_pv).setToLegacyPolicy();
        return formulatePolicyString();
    }

    /**
     * This method gets the checksum at the end of the policy string and
     * verifies if the checksum is valid. If the checksum is valid, this
     * function returns the policy string with the checksum bits removed from
     * the bit array.
     * 
     * @param strPolicy
     *            - The policy string from which the checksum has to be
     *            extracted.
     * @return The policy string if checksum is valid, return null string if
     *         checksum is invalid.
     */
    private String getValidatedPolicyString(String strPolicy)
    {
        String strValidPolicyString = null;
        
        BitArray policyWithChecksum = new BitArray(strPolicy,0);
        // The last MP_CHECKSUM_LEN bits hold the checksum. The remaining bits are what the
        // checksum covers and what gets parsed.
        BitArray checksum = policyWithChecksum.getBitsA(policyWithChecksum.getLength()-MP_CHECKSUM_LEN, MP_CHECKSUM_LEN);
        BitArray policyBits = policyWithChecksum.getBitsA(0, policyWithChecksum.getLength() - MP_CHECKSUM_LEN); 

        int receivedChecksum = checksum.getInteger( 0, checksum.getLength() );
        int calculatedChecksum = getChecksum(policyBits.getBase10());
        
        // A checksum of -1 from getChecksum never equals a 5-bit value, so that case also returns
        // null.
        if (calculatedChecksum == receivedChecksum)
        {
            strValidPolicyString = policyBits.getBase10();
        }
        
        return strValidPolicyString;
    }

    /**
     * This method computes the checksum for the string passed to it from the
     * single base32 checksum character and converts that character to its
     * integer value.
     * 
     * @param strContent
     *            - The input string for which checksum has to be computed.
     * @return int containing the checksum, or -1 if it cannot be computed.
     */
    private int getChecksum(String strContent)
    {
        int checksum = -1;
        String checksumStr = MPBase32Checksum.getChecksumChar(strContent);
        
        // Only a single-character result is mapped; anything else keeps -1.
        if (checksumStr.length() == 1)
        {
            char checksumChar = checksumStr.charAt(0);

            if (!Character.isDigit(checksumChar))
            {
                // Letters count down from 'Z' (code 90): 'Z' gives 0 and 'S' gives 7. From 'R' on,
                // 6 is added, so 'R' gives 14 and 'A' gives 31.
                checksum = 90 - checksumChar;
                if(checksum > 7)
                {
                    checksum += 6;
                }
            }
            else
            {
                try
                {
                    // Digit characters map to their own value, 0 to 9.
                    checksum = Integer.parseInt(checksumStr);
                }
                catch(NumberFormatException e)
                {
                   return -1;
                }
            }
        }
        
        return checksum;
    }

    /**
     * This function sets the attack lock value for Level 2 tokens.
     * 
     * @param attackLockValue
     *            - The number of attacks before the token locks.
     */
    public void setAttackLockForLevel2( int attackLockValue ) throws Exception
    {
        // The base PolicyLevel always throws here, so only levels that override it accept the
        // call.
        m_pv.setAttackLockForLevel2(attackLockValue);
    }
    
    /**
     * This function gets the attack lock value for Level 2 tokens.
     * 
     * @return int specifying number of attacks before the token locks.
     */
    public int getAttackLockForLevel2()
    {
        return m_pv.getAttackLockForLevel2();
    }
    
    /**
     * 
     * @return valid values for the attack lock for Level 2 tokens.
     */
    public int[] getValidAttackLockValuesForLevel2()
    {
        return m_pv.getAttackLockValuesForLevel2();
    }
    
    public boolean isL3AttackValue(int iValue)
    {
        boolean bReturn = false;
        int[] l3Values = PolicyLevelV3.getL3OnlyAttackLockValues();

        // Linear scan that stops at the first match.
        for (int i=0; i < l3Values.length; i++)
        {
            if (iValue == l3Values[i])
            {
                bReturn = true;
                break;
            }
        }
        
        return bReturn;
    }    
    
    public String getPolicyLevelStr() throws MPErr
    {
        int policyLevel = getMPPolicyVersion();
        switch (policyLevel) {
            case LEGACY_POLICY:  return PolicyLevel.MP_CONST_LEVEL_1;
            case L2_POLICY:  return PolicyLevel.MP_CONST_LEVEL_2;
            case L3_POLICY:  return PolicyLevel.MP_CONST_LEVEL_3;
            case L4_POLICY:  return PolicyLevel.MP_CONST_LEVEL_4;
            case L5_POLICY:  return PolicyLevel.MP_CONST_LEVEL_5;
            default:
                throw new MPErr(MPLib.ERR_OP_FAILED, "getPolicyLevelStr unknown policy level");
        }
    }

    public String getTokenModeStr() throws MPErr
    {
        int mode = getMode();
        switch (mode) {
            case MPPolicy.MODE_EVENTSYNC:    return "EVENT_SYNCHRONOUS";
            case MPPolicy.MODE_OCRACR:       return "CHALLENGE_RESPONSE";
            case MPPolicy.MODE_TIMESYNC:     return "TIME_SYNCHRONOUS";
            // Default modes report the same names as their explicit counterparts.
            case MPPolicy.MODE_DEFAULT_EVENT:return "EVENT_SYNCHRONOUS";
            case MPPolicy.MODE_DEFAULT_TIME: return "TIME_SYNCHRONOUS";
            case MPPolicy.MODE_DEFAULT_CR:   return "CHALLENGE_RESPONSE";
            default:
                throw new MPErr(MPLib.ERR_OP_FAILED, "getTokenModeStr unknown mode");
        }
    }
    
    public static void pl(String strLine)
    {
        System.out.println(strLine);
    }
}
