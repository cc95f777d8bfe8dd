/*
 * Extends the level 2 policy with an optional 4-bit attack limit that follows the level 2 bits.
 * After level 2 parsing, the level 3 field is read only when levelBits extends past the level 2
 * bits. On output it is appended only while its index is set. maxattacks lookups prefer the level
 * 3 value and otherwise fall back to level 2. Setting maxattacks tries the level 2 field first and
 * uses the level 3 field only when that call throws.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;

import java.util.Hashtable;

public class PolicyLevelV3 extends PolicyLevelV2 {
    private static final int V3_MAXATTACK_BITS = 4;
	private static final int[] MP_V3_MAXATTACKS_VALS = { 4, 5, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
	private Field v3MaxAttackParam;
    /**
     * Separate from the private level 2 length: 0 or 4 bits of level 3 data, while super.getSize
     * still returns the level 2 width.
     */
    private int policyLen;

    public PolicyLevelV3() {
        super();
		// Position -1 and default index -1 leave the field disabled until initialize finds level 3
		// bits or a value is set.
		this.v3MaxAttackParam = new Field(-1,V3_MAXATTACK_BITS,"v3maxattacks",-1,MP_V3_MAXATTACKS_VALS);
        this.policyLen=0;
        this.policyID = 3;
    }

    @Override
    public int getPolicyLevel() {

        return this.policyID;
    }

    @Override
    public void initialize(BitArray levelBits, boolean isLegacy) throws MPErr {
        super.initialize(levelBits, isLegacy);

        // Level 2 fields start at bit 5, so an event policy of 15 bits ends at 20 and a
        // default-mode policy of 4 bits ends at 9; any further bits are the level 3 attack limit.
        int v3Position = super.getSize() + 5;

        if(v3Position == levelBits.getLength()){ //standard policy case, no v3 param specified
            return;
        }

        initializeV3Policy(v3Position,levelBits);
    }

    private void initializeV3Policy(int v3Position, BitArray levelBits) throws MPErr {
        setV3ParamsPosition(v3Position);
        parsePolicy(levelBits);
    }

    private void setV3ParamsPosition(int v3Position) {
        this.v3MaxAttackParam.position = v3Position;
        this.policyLen = this.v3MaxAttackParam.numBits;
    }

    /**
     * Private, so it does not replace the parent's parsePolicy that super.initialize runs.
     */
    private void parsePolicy(BitArray levelBits) throws MPErr {
        this.v3MaxAttackParam.parseField(levelBits);
    }

    int getP2P3Size() {
        // For example, 15 level 2 bits plus 4 level 3 bits gives 19.
        int p2Size = super.getSize();
        return this.policyLen + p2Size;
    }

    @Override
    protected int getSize() {
        return this.policyLen;
    }

    @Override
    public int getPolicyParameter(String paramName) {
        int val = -1;

        if(paramName.equals("maxattacks")){
            val = getMaxAttackValue();
        } else {
            val = super.getPolicyParameter(paramName);
        }

        return val;
    }

    private int getMaxAttackValue() {
        int index = getFieldIndex(this.v3MaxAttackParam);
        int val = -1;
        // Outside 0..15, i.e. -1 when no level 3 value is set, the level 2 maxattacks value is
        // reported.
        if(index >=0 && index < MP_V3_MAXATTACKS_VALS.length){
            // An index of 2 gives an attack limit of 7.
            val = this.v3MaxAttackParam.getValidValForIndex(index);
        } else {
            try {
                Field  maxAttackField = super.getField("maxattacks");
                index = getFieldIndex(maxAttackField);
                val = maxAttackField.getValidValForIndex(index);
            } catch (Exception e){ }
        }
        MPLog.log(false, this.getClass(),"getMaxAttackValue " + val);
        return val;
    }

    @Override
    public void setValue(String key, int value) throws MPErr {
       if(key.equals("maxattacks")){
           setMaxAttackValues(value);
       } else {
           super.setValue(key, value);
       }
    }

    /**
     * Any exception from the level 2 setter routes the value to the level 3 field. On success the
     * level 3 index is cleared, so the two values are never both encoded.
     */
    private void setMaxAttackValues(int value) throws MPErr {
        try{
            super.setValue("maxattacks",value);
            this.v3MaxAttackParam.setValueIndex(-1); //this essentially removes the V3 attack lock parameter from the encoding
        } catch (Exception e){
            this.v3MaxAttackParam.setValue(value);
        }
    }

    @Override
    public Hashtable<String, int[]> getValidPolicyVals() {
        Hashtable<String,int[]> validVals = super.getValidPolicyVals();

        validVals.put("maxattacks", getMaxAttackValuesValidVals(validVals.get("maxattacks")));

        return validVals;
    }

    /**
     * Level 2 values come first and the 16 level 3 values follow, giving 20 entries in a new
     * array, so the static lists are left unchanged.
     */
    private int[] getMaxAttackValuesValidVals(int[] existingMaxAttackVals) {
        int len = existingMaxAttackVals.length + MP_V3_MAXATTACKS_VALS.length;
        int[] newMaxAttackVals = new int[len];
        System.arraycopy(existingMaxAttackVals,0,newMaxAttackVals,0,existingMaxAttackVals.length);
        System.arraycopy(MP_V3_MAXATTACKS_VALS,0,newMaxAttackVals,existingMaxAttackVals.length,MP_V3_MAXATTACKS_VALS.length);
        return newMaxAttackVals;
    }

    @Override
    public void setAttackLockForLevel2(int newAttackLock) throws MPErr{
        super.setValue("maxattacks", newAttackLock);
    }

    @Override
    public int getAttackLockForLevel2() {
        return super.getPolicyParameter("maxattacks");
    }

    @Override
    public BitArray getEncoding(BitArray levelBits) throws MPErr {

        // Fills the parent's state and the level 2 bits first; the level 3 bits go at the end.
        BitArray enc = super.getEncoding(levelBits);

        return isV3PolicyEnabled()?getPolicyWithV3Params(enc) : enc;
    }

    @Override
    public void dump() {
        super.dump();
        MPLog.log(false, this.getClass(),"Level 3");
        this.v3MaxAttackParam.dump();
    }

    private boolean isV3PolicyEnabled() {
        return getFieldIndex(this.v3MaxAttackParam) != -1;
    }

    private BitArray getPolicyWithV3Params(BitArray levelBits) {
        BitArray encoding = new BitArray();
        encoding.appendBits(levelBits);
        // The stored index, not the value, is written, and policyLen is set to the 4 bits just
        // added.
        encoding.appendInteger(getFieldIndex(this.v3MaxAttackParam), this.v3MaxAttackParam.numBits);
        this.policyLen = this.v3MaxAttackParam.numBits;
        return encoding;
    }

	@Override
	public int[] getAttackLockValuesForLevel2() {
		// Only the level 2 choices 0, 3, 6 and 10, without the level 3 additions made by the
		// override above.
		return super.getValidPolicyVals().get("maxattacks");
	}

	public static int[] getL3OnlyAttackLockValues() {
		return MP_V3_MAXATTACKS_VALS;
	}
}
