/*
 * Reads and writes a policy packed into bits whose layout depends on its mode. initialize reads
 * the mode field first. For the three default modes it fills in defaults, and only the 4-bit mode
 * is encoded. For the other modes it parses every field the mode allows and checks that the summed
 * width is as expected. getEncoding walks the same shared fields array in order and appends each
 * allowed field's value index, so the mode set by initialize or setValue decides the layout.
 * Fields hold indexes into their value arrays, and -1 means unset, which falls back to the field's
 * default index. Each parse or encode also refreshes the token algorithm string and the policy
 * length reported by getSize.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;

import java.util.Hashtable;

public class PolicyLevelV2 extends PolicyLevel
{
    /**
     *  Field lengths in bits
     */
    private static final int MODE_BITS = 4;
    private static final int PWDLEN_BITS = 1;
    private static final int PINLEN_BITS = 2;
    private static final int PINCHANGE_BITS = 2;
    private static final int MAXATTACK_BITS = 2;
    private static final int CHALLEN_BITS = 1;
    private static final int ATTACKDELAY_BITS = 2;
    private static final int TICK_BITS = 2;
    private static final int TRANSIGN_BITS=1;
    private static final int SECUREMODE_BITS=1;

    //length of policyParams in various modes of operation.
    private static final int EVENT_POLICY_LEN = MODE_BITS + PWDLEN_BITS +
            PINLEN_BITS + PINCHANGE_BITS + MAXATTACK_BITS + ATTACKDELAY_BITS+SECUREMODE_BITS+ TRANSIGN_BITS;
    /**
     * With the bit counts above, the event layout is 15 bits; time adds the 2-bit tick for 17,
     * challenge/response adds the 1-bit challenge length for 16, and multihost adds both for 18.
     */
    private static final int TIME_POLICY_LEN = MODE_BITS + PWDLEN_BITS +
            PINLEN_BITS + PINCHANGE_BITS + MAXATTACK_BITS + ATTACKDELAY_BITS+SECUREMODE_BITS+ TRANSIGN_BITS + TICK_BITS;
    private static final int CR_POLICY_LEN = MODE_BITS + PWDLEN_BITS +
            PINLEN_BITS + PINCHANGE_BITS + MAXATTACK_BITS + ATTACKDELAY_BITS+SECUREMODE_BITS+ TRANSIGN_BITS + CHALLEN_BITS;
    private static final int MH_POLICY_LEN = MODE_BITS + PWDLEN_BITS +
            PINLEN_BITS + PINCHANGE_BITS + MAXATTACK_BITS + ATTACKDELAY_BITS+SECUREMODE_BITS+ TRANSIGN_BITS + CHALLEN_BITS + TICK_BITS;

    /**
     * These MODE_DEFAULT_ and MP_DEFAULT_ constants are indexes into the value arrays below, not
     * values: MODE_DEFAULT_CR_PWD_LEN 1 selects 8 from MP_PWDLEN_VALS, and MODE_DEFAULT_TIME_TICKS
     * 1 selects 30 from MP_TSTICK_VALS.
     */
    private static final int MODE_DEFAULT_PINUSECHANGES = 0;
    private static final int MODE_DEFAULT_TIME_PWD_LEN = 0;
    private static final int MODE_DEFAULT_EVENT_PWD_LEN = 0;
    private static final int MODE_DEFAULT_CR_PWD_LEN = 1;
    private static final int MODE_DEFAULT_CR_CHALL_LEN = 1;
    private static final int MODE_DEFAULT_MH_PWD_LEN = 1;
    private static final int MODE_DEFAULT_TIME_TICKS = 1;

    private static final int MP_DEFAULT_PIN_LEN = 1;
    /**
     * Index 3 into MP_MAXATTACKS_VALS, so the default attack limit is 10, not 3; likewise
     * MP_DEFAULT_PIN_LEN selects a PIN length of 4.
     */
    private static final int MP_DEFAULT_MAXATTACKS = 3;
    private static final int MP_DEFAULT_ATTACKDELAY = 0;
    private static final int MP_DEFAULT_SECURE_MODE = 0;
    private static final int MP_DEFAULT_TRANS_SIGN = 0;

    protected static final String OCRA_STRING = "OCRA-1:HOTP-SHA256-";
    protected String mpCrypto  = "HmacSHA256";

    /**
     * Each mode value equals its index, which lets setDefault*PolicyParams store an MPPolicy mode
     * constant directly as the mode field's index.
     */
    private static final int[] MP_MODE_VALS = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
    private static final int[] MP_PWDLEN_VALS = {6,8};
    private static final int[] MP_TSTICK_VALS = {20,30,60};
    private static final int[] MP_CHALL_LEN_VALS = {6,8};
    private static final int[] MP_PIN_LEN_VALS = {0,4,6,8};
    private static final int[] MP_MAXATTACKS_VALS = {0,3,6,10};
    private static final int[] MP_PINUSECHANGES_VALS = {0,128,256,384};
    private static final int[] MP_ATTACKDELAY_VALS = {0,2,4,8};
    private static final int[] MP_SECURE_MODE_VALS = {0,1};
    private static final int[] MP_TRANS_SIGN_VALS = {0,1};

    private static final int VER=4;

    /**
     * Shared state for parsing, encoding and reporting; every lookup goes through getField by
     * name, so field names must stay unique.
     */
    private Field[] fields;


    //this is the length of the encoded vector
    private int policyLen = -1;
    private String strStatus; //this is used to pass back the status when the policy is rejected
    /**
     * Set by initialize and setToLegacyPolicy, cleared by setValue; it changes what this policy's
     * getPolicyLevel reports.
     */
    private boolean isLegacy = false;

    public PolicyLevelV2()
    {
        // Reported by getPolicyLevel unless the legacy flag is set.
        this.policyID=2;
        initializeFields();
    }

    /**
     * Positions run without gaps from bit 5: mode 5–8, pwdlen 9, pinlen 10–11, maxattacks 12–13,
     * pinusechanges 14–15, attackdelay 16–17, securemode 18, transign 19, then tstick at 20–21 and
     * challlen at 20 or 22. Of these fields, only pwdlen has no default index.
     */
    private void initializeFields(){

        // arguments: bit position, bit length, name, default value index, valid values
        // Array order is the encoding order, and mode must stay at index 0 because
        // getDefaultPolicyVals skips it. tstick and challlen share bit 20 because only mode 3 uses
        // both, and there challlen is moved to 22.
        fields  = new Field[]{
        		new Field(5,MODE_BITS,"mode",0,MP_MODE_VALS),
                new Field(9,PWDLEN_BITS,"pwdlen", -1,MP_PWDLEN_VALS),
                new Field(10,PINLEN_BITS,"pinlen",MP_DEFAULT_PIN_LEN,MP_PIN_LEN_VALS),
                new Field(12,MAXATTACK_BITS,"maxattacks",MP_DEFAULT_MAXATTACKS,MP_MAXATTACKS_VALS),
                new Field(14,PINCHANGE_BITS,"pinusechanges",MODE_DEFAULT_PINUSECHANGES,MP_PINUSECHANGES_VALS),
                new Field(16,ATTACKDELAY_BITS,"attackdelay",MP_DEFAULT_ATTACKDELAY,MP_ATTACKDELAY_VALS),
                new Field(18,SECUREMODE_BITS,"securemode",MP_DEFAULT_SECURE_MODE,MP_SECURE_MODE_VALS),
                new Field(19,TRANSIGN_BITS,"transign",MP_DEFAULT_TRANS_SIGN,MP_TRANS_SIGN_VALS),
                new Field(20,TICK_BITS,"tstick",MODE_DEFAULT_TIME_TICKS,MP_TSTICK_VALS),
                new Field(20,CHALLEN_BITS,"challlen",MODE_DEFAULT_CR_CHALL_LEN, MP_CHALL_LEN_VALS)
        };
    }

   

    /**
     * Replaces every field's state from levelBits; the legacy flag is recorded before parsing so
     * that a parse error still leaves it set.
     */
    @Override
    public void initialize(BitArray levelBits, boolean isLegacy) throws MPErr {
        if(levelBits==null)
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "levelBits == null");
        this.isLegacy = isLegacy;
        parsePolicy(levelBits);
    }

 

    private void parsePolicy(BitArray levelBits) throws MPErr {
        // The mode is read on its own first because it decides whether the remaining bits exist at
        // all and, for multihost, where challlen sits.
        setMode(levelBits);
        int mode = getMode();
        if(parseShortPolicyWithMode(mode))
            return;
        parseLongPolicyWithMode(mode,levelBits);
    }

    // modes 4, 5 and 6 are the default event, time and challenge/response policies
    private boolean parseShortPolicyWithMode(int mode) throws MPErr {
        if(mode == MPPolicy.MODE_DEFAULT_EVENT){
            setDefaultEventPolicyParams();
            return true;
        }
        if(mode == MPPolicy.MODE_DEFAULT_TIME){
            setDefaultTimePolicyParams();
            return true;
        }
        if(mode == MPPolicy.MODE_DEFAULT_CR){
            setDefaultCRPolicyParams();
            return true;
        }
        return false;
    }

    /**
     * Overwrites every field, including values stored earlier through setValue, with the event
     * defaults. The policy length becomes MODE_BITS because a default policy encodes nothing but
     * its mode.
     */
    public void setDefaultEventPolicyParams() throws MPErr{
        setFieldValueIndex("mode", MPPolicy.MODE_DEFAULT_EVENT);
        setFieldValueIndex("pwdlen", MODE_DEFAULT_EVENT_PWD_LEN);
        setFieldValueIndex("challlen", -1);
        setFieldValueIndex("tstick", -1);
        setDefaultPolicyParams();
        setTokenAlgorithm(MPPolicy.MODE_DEFAULT_EVENT);
        this.policyLen=MODE_BITS;
    }

    public void setDefaultTimePolicyParams() throws MPErr{
        setFieldValueIndex("mode", MPPolicy.MODE_DEFAULT_TIME);
        setFieldValueIndex("pwdlen",MODE_DEFAULT_TIME_PWD_LEN);
        setFieldValueIndex("challlen", -1);
        // Index 1 gives a 30-unit tick, while challlen is cleared since time policies carry no
        // challenge.
        setFieldValueIndex("tstick", MODE_DEFAULT_TIME_TICKS);
        setDefaultPolicyParams();
        setTokenAlgorithm(MPPolicy.MODE_DEFAULT_TIME);
        this.policyLen=MODE_BITS;
    }

    public void setDefaultCRPolicyParams() throws MPErr{
        setFieldValueIndex("mode", MPPolicy.MODE_DEFAULT_CR);
        setFieldValueIndex("pwdlen",MODE_DEFAULT_CR_PWD_LEN);
        // With both indexes at 1 the lengths are 8 and 8, so setTokenAlgorithm below produces
        // "OCRA-1:HOTP-SHA256-8:QN08".
        setFieldValueIndex("challlen",MODE_DEFAULT_CR_CHALL_LEN);
        setFieldValueIndex("tstick", -1);
        setDefaultPolicyParams();

        setTokenAlgorithm(MPPolicy.MODE_DEFAULT_CR);
        this.policyLen=MODE_BITS;
    }

    /**
     * Fills the fields every mode shares; pwdlen, challlen and tstick are left to the
     * mode-specific setters.
     */
    private void setDefaultPolicyParams() throws MPErr{
        setFieldValueIndex("pinlen",MP_DEFAULT_PIN_LEN);
        setFieldValueIndex("maxattacks",MP_DEFAULT_MAXATTACKS);
        setFieldValueIndex("pinusechanges",MODE_DEFAULT_PINUSECHANGES);
        setFieldValueIndex("attackdelay",MP_DEFAULT_ATTACKDELAY);
        setFieldValueIndex("securemode",MP_DEFAULT_SECURE_MODE);
        setFieldValueIndex("transign",MP_DEFAULT_TRANS_SIGN);
    }

    /**
     * Throws through getField when the name is not in the fields array.
     */
    private void setFieldValueIndex(String fieldName, int index) throws MPErr {
        Field field = getField(fieldName);
        field.setValueIndex(index);
    }

    /**
     * Picks the expected layout width for the four long modes; any other mode value, including the
     * three default ones, is rejected here.
     */
    private void parseLongPolicyWithMode(int mode,BitArray levelBits) throws MPErr {
        if(mode == MPPolicy.MODE_MULTIHOST){
            // in this mode the challenge length follows the time tick field
            Field challlenField = getField("challlen");
            int position = challlenField.position;
            // The multihost layout places challlen after the 2-bit tick at 20–21, so its position
            // is moved for this parse only.
            challlenField.position = 22;
            parseLongPolicy(mode,levelBits,MH_POLICY_LEN);
            // Restored because challenge/response policies, which have no tick, read challlen at
            // bit 20 from the same shared Field.
            challlenField.position = position;
        } else if(mode == MPPolicy.MODE_TIMESYNC){
            parseLongPolicy(mode,levelBits,TIME_POLICY_LEN);
        } else if(mode == MPPolicy.MODE_OCRACR){
            parseLongPolicy(mode,levelBits,CR_POLICY_LEN);
        }  else if(mode == MPPolicy.MODE_EVENTSYNC)
        {
            parseLongPolicy(mode,levelBits,EVENT_POLICY_LEN);
        } else {
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "Undefined Mode: " + mode + " for policy capability 2. Policy cannot be created");
        }
    }

    /**
     * Parses the fields the mode allows and clears the rest to -1 so that later lookups and
     * encodings ignore them. The mode field is parsed a second time here, which yields the same
     * value. The sum of the parsed widths becomes the policy length.
     */
    private void parseLongPolicy(int mode, BitArray levelBits, int expectedPolicyLen) throws MPErr {
        int calculatedLen = 0;
        for(int i = 0;i<fields.length;i++){
            Field field = fields[i];
            if(isFieldAllowed(mode, field.getName())){
                field.parseField(levelBits);
                calculatedLen+=field.numBits;
            } else {
                field.setValueIndex(-1); //set this to undefined so does not affect size of vector
            }
        }
        setTokenAlgorithm(mode);
        // For a time policy the allowed fields add up to 15 + 2 = 17, matching TIME_POLICY_LEN. A
        // mismatch means isFieldAllowed and the length constants disagree, and the token algorithm
        // has already been updated by then.
        if(calculatedLen != expectedPolicyLen){
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER,
                    "Policy parsing error. The length of the policy with mode " + mode + " is not as expected");
        }
        this.policyLen = calculatedLen;
    }

    /**
     * Default modes are tried first; null from that step means the mode needs the full
     * field-by-field encoding.
     */
    @Override
    public BitArray getEncoding(BitArray levelBits) throws MPErr{
        BitArray encoding = null;
        int mode = getMode();
        encoding = getShortPolicyEncodingWithMode(mode,levelBits);
        if(encoding == null){
            encoding = getLongPolicyEncodingWithMode(mode,levelBits);
        }
        return encoding;
    }

    /**
     * Unlike the long path, this appends the mode straight onto the caller's levelBits and returns
     * that same object. It also resets all fields to the mode's defaults as a side effect.
     */
    private BitArray getShortPolicyEncodingWithMode(int mode,BitArray levelBits) throws MPErr {
        if(mode == MPPolicy.MODE_DEFAULT_EVENT){
            setDefaultEventPolicyParams();
            levelBits.appendInteger(MPPolicy.MODE_DEFAULT_EVENT,MODE_BITS);
            return levelBits;
        }

        if(mode == MPPolicy.MODE_DEFAULT_TIME){
            setDefaultTimePolicyParams();
            levelBits.appendInteger(MPPolicy.MODE_DEFAULT_TIME,MODE_BITS);
            return levelBits;
        }
        if(mode == MPPolicy.MODE_DEFAULT_CR){

            setDefaultCRPolicyParams();
            levelBits.appendInteger(MPPolicy.MODE_DEFAULT_CR,MODE_BITS);
            return levelBits;
        }
        return null;
    }



    /**
     * Throws for any mode outside the four long ones, so encoding before a mode is parsed or set
     * only succeeds if the default mode index 0 happens to be one of them.
     */
    private BitArray getLongPolicyEncodingWithMode(int mode,BitArray levelBits) throws MPErr {
        if(mode == MPPolicy.MODE_MULTIHOST){
            return getModeEncoding(mode,levelBits,MH_POLICY_LEN);
        } else if(mode == MPPolicy.MODE_TIMESYNC){
            return getModeEncoding(mode,levelBits,TIME_POLICY_LEN);
        } else if(mode == MPPolicy.MODE_OCRACR){
            return getModeEncoding(mode,levelBits,CR_POLICY_LEN);
        }  else if(mode == MPPolicy.MODE_EVENTSYNC)
        {
            return getModeEncoding(mode,levelBits,EVENT_POLICY_LEN);
        }
        else {
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "Undefined Mode: " + mode + " for policy capability 2. Policy cannot be created");
        }
    }

    /**
     * Copies levelBits and then appends each allowed field's value index in array order, so in
     * multihost the challenge length lands after the tick, matching the position 22 used when
     * parsing. Unset fields use their default index, and the width check mirrors parseLongPolicy.
     */
    private BitArray getModeEncoding(int mode, BitArray levelBits, int expectedLen) throws MPErr {
        BitArray modeEncoding = new BitArray();
        modeEncoding.appendBits(levelBits);
        int actualLen = 0;
        for(int i = 0;i<fields.length;i++){
            Field field = fields[i];
            if(isFieldAllowed(mode, field.getName())) {
                int index = getFieldIndex(field);
                if (index != -1) {

                    modeEncoding.appendInteger(index, field.numBits);
                    actualLen += field.numBits;
                } else {
                    // pwdlen has no default index, so a per-mode one is used instead: index 1, an
                    // 8-digit password, for challenge/response and multihost, and index 0, 6
                    // digits, for event and time.
                    if(field.getName().equals("pwdlen")){
                        int pwdLenIndexForMode = getPwdLenIndexForMode(mode);
                        modeEncoding.appendInteger(pwdLenIndexForMode, field.numBits);
                        actualLen += field.numBits;
                    }else {
                        throw new MPErr(MPLib.ERR_INVALID_PARAMETER,
                                "Policy Parameter : " + field.getName() + " is not defined. Cannot complete policy definition");
                    }

                }

            }
        }
        if(actualLen != expectedLen){
            throw new MPErr(MPLib.ERR_INVALID_PARAMETER,"The policy length for the mode " + mode + " does not match the definition.");
        }
        this.policyLen=actualLen;
        setTokenAlgorithm(mode);
        return modeEncoding;
    }

    /**
     * Multihost uses every field, challenge/response drops the tick, time drops the challenge
     * length, and event drops both. Any other mode throws, which also makes getDefaultPolicyVals
     * and getPolicyParameter reject it.
     */
    private boolean isFieldAllowed(int mode, String fieldName) throws MPErr {
        switch(mode){
            case MPPolicy.MODE_MULTIHOST:
                return true;
            case MPPolicy.MODE_OCRACR:
            case MPPolicy.MODE_DEFAULT_CR:
                return !fieldName.equals("tstick");
            case MPPolicy.MODE_TIMESYNC:
            case MPPolicy.MODE_DEFAULT_TIME:
                return !fieldName.equals("challlen");
            case MPPolicy.MODE_EVENTSYNC:
            case MPPolicy.MODE_DEFAULT_EVENT:
                return !(fieldName.equals("challlen") || fieldName.equals("tstick"));
            default:
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "Unsupported mode " + mode + " passed to the Policy capability level 2");
        }
    }

    /**
     * Returns the stored index, or the field's default when unset; among this class's fields only
     * pwdlen can still come back as -1.
     */
    protected int getFieldIndex(Field field){
        int index = field.getValueIndex();
        index = (index == -1 ) ? field.getDefaultValueIndex() : index;
        return index;
    }

    /**
     * Before any parse or setValue the mode index is unset, so this returns the default index 0,
     * which is mode 0.
     */
    private int getMode() throws MPErr {
        Field modeField = getField("mode");
        return modeField.getValidValForIndex(getFieldIndex(modeField));
    }

    private void setMode(BitArray levelBits) throws MPErr{
        Field modeField = getField("mode");
        modeField.parseField(levelBits);
    }

   

    /**
     * Reports each field's default value for a mode, skipping the mode field itself and ignoring
     * anything parsed or set. For an event mode the result is pwdlen 6, pinlen 4, maxattacks 10,
     * pinusechanges 0, attackdelay 0, securemode 0, transign 0, with tstick and challlen both -1.
     */
    public Hashtable<String,Integer> getDefaultPolicyVals(int mode) throws MPErr {
        Hashtable<String,Integer> vals = new Hashtable<String,Integer>();
        for(int i = 1;i<fields.length;i++){
            Field field = fields[i];
            if(isFieldAllowed(mode, field.getName()))
            {
                int index = field.getDefaultValueIndex();
                if(index != -1){
                    vals.put(field.name,field.getValidValForIndex(index));
                } else {
                    if(field.getName().equals("pwdlen")){
                        int defaultPwdLenIndexForMode = getPwdLenIndexForMode(mode);
                        vals.put(field.name,field.getValidValForIndex(defaultPwdLenIndexForMode));
                    } else {
                        // Kept so that getStatusText can describe the failure after the exception.
                        strStatus = "Internal policy generation error. The policy level 2 parameter: " +
                                field.getName() + " does not have a valid default value";
                        throw new MPErr(MPLib.ERR_OP_FAILED, strStatus);
                    }
                }
            } else {
                vals.put(field.getName(),-1);
            }
        }
        return vals;
    }

    /**
     * A new table is built on each call, but the arrays in it are this class's static value
     * arrays.
     */
    public Hashtable<String,int[]> getValidPolicyVals(){
        Hashtable<String,int[]> validVals = new Hashtable<String,int[]>();
        validVals.put("mode",MP_MODE_VALS);
        validVals.put("pwdlen",MP_PWDLEN_VALS);
        validVals.put("pinlen",MP_PIN_LEN_VALS);
        validVals.put("maxattacks",MP_MAXATTACKS_VALS);
        validVals.put("pinusechanges",MP_PINUSECHANGES_VALS);
        validVals.put("attackdelay",MP_ATTACKDELAY_VALS);
        validVals.put("securemode",MP_SECURE_MODE_VALS);
        validVals.put("tstick",MP_TSTICK_VALS);
        validVals.put("challlen",MP_CHALL_LEN_VALS);
        validVals.put("transign",MP_TRANS_SIGN_VALS);
        return validVals;
    }

    /**
     * Derives mpCrypto from the current field values; the challenge/response string embeds both
     * lengths, while the other modes use a fixed HMAC name.
     */
    @Override
    protected void setTokenAlgorithm(int mode) throws MPErr {
        if(mode == MPPolicy.MODE_OCRACR || mode == MPPolicy.MODE_DEFAULT_CR){
            Field pwdField = getField("pwdlen");
            int index = getFieldIndex(pwdField);
            // pwdlen can still be unset here because it has no default, so the challenge/response
            // default index 1, 8 digits, is used.
            int pwdLen = ((index != -1)?pwdField.getValidValForIndex(index):pwdField.getValidValForIndex(MODE_DEFAULT_CR_PWD_LEN));
            Field challlenField = getField("challlen");
            int chall = challlenField.getValidValForIndex(getFieldIndex(challlenField));
            setCRTokenAlgorithm(Integer.toString(pwdLen), Integer.toString(chall));
        } else if(mode == MPPolicy.MODE_EVENTSYNC || mode == MPPolicy.MODE_DEFAULT_EVENT){
            setEventTokenAlgorithm();
        } else if(mode == MPPolicy.MODE_TIMESYNC || mode == MPPolicy.MODE_DEFAULT_TIME){
            setTimeTokenAlgorithm();
        } else if(mode == MPPolicy.MODE_MULTIHOST){
            setMHTokenAlgorithm();
        } else {
            // Any other mode leaves getTokenAlgorithm returning null.
            mpCrypto = null;
        }
    }

    protected void setCRTokenAlgorithm(String pwd, String chall) {
        // With pwd "6" and chall "6" this gives "OCRA-1:HOTP-SHA256-6:QN06".
        mpCrypto = OCRA_STRING + pwd + ":QN0" + chall;
    }

    protected void setEventTokenAlgorithm() {
        mpCrypto = "HmacSHA256";
    }

    protected void setTimeTokenAlgorithm() {
        mpCrypto =  "HmacSHA256";
    }

    protected void setMHTokenAlgorithm() {
        mpCrypto = "HmacSHA256";
    }

    public String getStatusText(){
        return strStatus;
    }

    /**
     * A linear search by exact name; unknown names throw rather than return null.
     */
    protected Field getField(String fieldName) throws MPErr{
        for(int i = 0;i<fields.length;i++) {

            Field field = fields[i];
			if (field.name.equals(fieldName)) {
				return field;
			}
        }
        throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "The policy parameter " + fieldName + " does not exist");
    }

    /**
     * Returns an index into MP_PWDLEN_VALS, not a length: 0 means 6 digits and 1 means 8.
     */
    private int getPwdLenIndexForMode(int mode){
        switch(mode){
            case MPPolicy.MODE_EVENTSYNC:
            case MPPolicy.MODE_DEFAULT_EVENT:
            case MPPolicy.MODE_TIMESYNC:
            case MPPolicy.MODE_DEFAULT_TIME:
                return 0;
            case MPPolicy.MODE_OCRACR:
            case MPPolicy.MODE_DEFAULT_CR:

                return 1;
            case MPPolicy.MODE_MULTIHOST:
                return 1;

            default:
                return 0;

        }
    }
    
    @Override
    public void dump(){
    	MPLog.log(false, this.getClass(), "Level 2");
        for(int i = 0;i<fields.length;i++) {

            Field field = fields[i];
			field.dump();
		}
    	
    }

    @Override
    protected int getSize() {
        return this.policyLen;
    }

    @Override
    public void setValue(String key, int value) throws MPErr { //setting a value clears the legacy flag
        isLegacy = false;
        Field field = getField(key);
        if(field!=null)
            field.setValue(value);
    }

    @Override
    public int getPolicyParameter(String paramName) {
        int val = -1;
        try{
            int mode = getMode();

            if(isFieldAllowed(mode, paramName)){
                Field field = getField(paramName);
                int index = getFieldIndex(field);
                if(index == -1){
                    if(field.getName().equals("pwdlen")){
                        val = field.getValidValForIndex(getPwdLenIndexForMode(mode));
                    } else {
                        val = -1;
                    }
                } else {
                    val = field.getValidValForIndex(index);
                }
            }
        } catch (Exception e){}

        return val;
    }

    @Override
    public String getTokenAlgorithm() {
        return mpCrypto;

    }

    @Override
    public int getPolicyLevel()
    {
        if (isLegacy)
			return 1;

        return this.policyID;
    }

    public void setToLegacyPolicy()
    {
        isLegacy = true;
    }
}
