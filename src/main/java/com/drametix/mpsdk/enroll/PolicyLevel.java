/*
 * Abstract base for one policy level's bit layout. A subclass decodes a policy BitArray into named
 * parameters through initialize, answers reads with getPolicyParameter, changes them with
 * setValue, and writes them back with getEncoding. The inner Field class describes one parameter
 * as a bit position, a bit width and a table from index to allowed value. The bits hold the index,
 * not the value itself. The level-2 attack-lock hooks here are defaults that a subclass may
 * override.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class PolicyLevel
{
    public static final String MP_SECURE_MODE = "securemode";
    public static final String MP_MODE = "mode";
    public static final String MP_PIN_LEN = "pinlen";
    public static final String MP_PWDLEN = "pwdlen";

    public static final String MP_CHALL_LEN = "challlen";
    public static final String MP_TRANS_SIGN = "transign";

    public static final String MP_TSTICK = "tstick";
    public static final String MP_MAXATTACKS = "maxattacks";

    public static final String MP_PINUSECHANGES = "pinusechanges";
    public static final String MP_ATTACK_DELAY = "attackdelay";
    
    public static final String MP_V3_MAXATTACKS = "v3maxattacks";
    public static final int MP_V3_MIN_ATTACK_LOCK_VALUE = 3;
    public static final int MP_V3_MAX_ATTACK_LOCK_VALUE = 20;
    
    public static final String MP_CONST_LEVEL_1 = "Level 1";
    public static final String MP_CONST_LEVEL_2 = "Level 2";
    public static final String MP_CONST_LEVEL_3 = "Level 3";
    public static final String MP_CONST_LEVEL_4 = "Level 4";
    public static final String MP_CONST_LEVEL_5 = "Level 5";
    
    /**
     * Stays -1 unless a subclass assigns it, and getPolicyLevel returns it as is.
     */
    protected int policyID = -1;
    
    public int getPolicyLevel()
    {
        return policyID;
    }
    
    public abstract String getTokenAlgorithm();
    
    protected abstract int getSize();
    
    public abstract BitArray getEncoding(BitArray policyBitArray) throws MPErr;
    
    public abstract void initialize(BitArray policyBits, boolean bLegacyToken) throws MPErr;
    
    public abstract int getPolicyParameter(String name);
    
    public abstract void dump();
    
    protected abstract void setTokenAlgorithm(int algo) throws MPErr;
    
    /**
     * By default the call fails with ERR_OP_FAILED, so only a subclass that overrides this method
     * accepts a value.
     */
    public void setAttackLockForLevel2( int attackLockValue ) throws MPErr
    {
        throw new MPErr( MPLib.ERR_OP_FAILED, "Setting attack lock for lower capability level is only supported by MobilePASS capability level 3 and higher.");
    }
    
    /**
     * The -1 here and the null in getAttackLockValuesForLevel2 are the base answers when no
     * subclass override exists.
     */
    public int getAttackLockForLevel2()
    {
        return -1;
    }
    
    public int[] getAttackLockValuesForLevel2()
    {
        return null;
    }
        
    public abstract void setValue(String name, int value) throws MPErr;
    
    public class Field
    {
        protected int position;
        protected int numBits;
        protected String name;
        /**
         * Holds an index into validVals, not the real setting, and stays -1 until parseField,
         * setValue or setValueIndex runs.
         */
        private int value = -1;
        private int defaultVal = -1;
                
        /**
         * Keys are positions in the constructor's array and values are the allowed settings; for
         * example, {3,5,10} becomes 0→3, 1→5, 2→10.
         */
        protected Hashtable<Integer,Integer> validVals;
        
        public int addField(int addPos)
        {
        	return -1;
        }
        
        public Field(int iPos, int iNumBits, String strName, int iDefaultVal, int[] iValidVals)
        {
            position = iPos;
            numBits = iNumBits;
            name = strName;
            defaultVal = iDefaultVal;
            validVals = new Hashtable<Integer,Integer>();
            // With a null array the table stays empty, so every validateField call throws.
            if (iValidVals != null)
            {
                for (int i=0; i<iValidVals.length; i++)
                {
                    validVals.put(i, iValidVals[i]);
                }
            }
        }
        
        void dump() 
        {
            MPLog.log( false, getClass(), name + " pos:" + getPos() + " bits:" + numBits + " val:" + value);
        }
        
        public int getPos()
        {
            return position;
        }
        
        public void parseField(BitArray policyBitArray) throws MPErr
        {
            // The raw bits are an index; for a 2-bit field they can hold 0 to 3, and only indices
            // present as keys pass validation.
            value = policyBitArray.getInteger(position, numBits);
            validateField(value,false);
        }
        
        public int getValueIndex()
        {
            return value;
        }
        
        public void setValueIndex(int iValue)
        {
            value = iValue;
        }
        
        public void setValue(int iValue) throws MPErr
        {
            // Checks the real setting first, then stores its index, so with {3,5,10} a call of
            // setValue(5) leaves value at 1.
            validateField(iValue,true);
            findIndexForValue(iValue);
        }
        
        public void validateField(int iValue,boolean bIsIntegral) throws MPErr
        {
            // Hashtable.contains searches values and containsKey searches keys, so integral input
            // is checked as a setting and parsed input as an index.
            if (bIsIntegral)
            {
                if (!validVals.contains(iValue))
                {
                    throw new MPErr( MPLib.ERR_INVALID_PARAMETER, "Invalid value: " + iValue + " provided for MobilePASS token policy parameter: " + name );
                }
            }
            else if (!validVals.containsKey(iValue))
            {
                throw new MPErr( MPLib.ERR_INVALID_PARAMETER, "Policy parser error. for policy parameter: " + name);
            }
        }
        
        protected void findIndexForValue(int iValue)
        {
            // Hashtable enumeration order is not fixed, so if a setting appears twice the index
            // chosen is not fixed either.
            Enumeration<Integer> keys = validVals.keys();
            while (keys.hasMoreElements())
            {
                Integer key = keys.nextElement();
                Integer val = validVals.get(key);
                if (val.equals(iValue))
                {
                    value = key;
                    break;
                }
            }
        }
        
        protected int getValidValForIndex(int index)
        {
            // An index with no entry gives null, and unboxing it throws NullPointerException.
            return validVals.get(index);
        }
        
        public int getDefaultValueIndex()
        {
            // Returned exactly as given to the constructor and never checked against validVals.
            return defaultVal;
        }

        public String getName()
        {
            return name;
        }
    }   
}
