/*
 * Decodes a level 5 policy: the level 4 layout followed by exactly one more bit, the last bit of
 * the string. initialize first marks the level 4 block as having one trailing bit and runs the
 * level 4 parse. It then checks that the level 5 bit follows right after the 7 level 4 bits, and
 * reads it. mFields, mTotalLength and getValue here are separate from the private ones in
 * PolicyLevelV4, which its getters keep using.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;

import java.util.ArrayList;

public class PolicyLevelV5 extends PolicyLevelV4 {

	public static final String IS_TRIVIAL_PIN_PL5_TAG = "TRIVIAL_PIN_PL5";

	/**
	 * Number of bits allocated for the level 5 trivial PIN field
	 */
	private static final int TRIVIAL_PIN_PL5_BITS = 1;

	private static final int[] TRIVIAL_PIN_PL5 = new int[] { 0, 1 };

	private FieldL4 trivialPinPL5 = new FieldL4(-1, TRIVIAL_PIN_PL5_BITS, IS_TRIVIAL_PIN_PL5_TAG, -1,
			TRIVIAL_PIN_PL5);

	private ArrayList<FieldL4> mFields = new ArrayList<FieldL4>();

	private int mTotalLength = 0;

	public PolicyLevelV5() {
		// Replaces the 4 set by the PolicyLevelV4 constructor.
		policyID = 5;
		mFields.add(trivialPinPL5);
	}

	public void initialize(BitArray bitArray, boolean isLegacy) throws MPErr {
		// Must come before super.initialize so the level 4 position check allows for one trailing
		// bit.
		super.setExtlen();
		try {
			super.initialize(bitArray, isLegacy);
		} catch (MPErr me) {
			// Any level 4 failure is replaced by this generic error, and the original message is
			// not carried over.
			throw new MPErr(MPLib.ERR_OP_FAILED, "Initialize level 4 failed");
		}

		MPLog.log(false, getClass(), "initialize: " + bitArray.toString());

		final int v5Pos = getPL4pos() + super.getSize();
		// Example: 31 bits puts level 4 at 23 to 29, so v5Pos is 30, which equals 31 - 1.
		final int expectedV5Pos = bitArray.getLength() - 1;
		if (v5Pos == bitArray.getLength() || v5Pos != expectedV5Pos)
			throw new MPErr(MPLib.ERR_OP_FAILED, "bits:" + bitArray.getLength() + " v5Pos:" + v5Pos + " expectedV5Pos:"
					+ expectedV5Pos);
		parseLongPolicy(v5Pos, bitArray);
	}

	/**
	 * mFields holds only trivialPinPL5, so that is the field parsed.
	 */
	private void parseLongPolicy(int pos, BitArray bitArray) throws MPErr {
		// parse the last field at the given position and add its length
		FieldL4 field = mFields.get(mFields.size() - 1);
		field.position = pos;
		field.parseField(bitArray);
		mTotalLength += field.numBits;
	}

	private int getValue(String tag) {
		if (tag.equalsIgnoreCase(IS_TRIVIAL_PIN_PL5_TAG)) {
			return trivialPinPL5.getVal();
		} else {
			return -1;
		}
	}

	
	/**
	 * Reads the level 5 bit; initialize does not call it, so its range is checked only here.
	 */
	public boolean isTrivialPin_Allowed() throws MPErr {
		final int x = getValue(IS_TRIVIAL_PIN_PL5_TAG);
		if (x < 0 || x > 1) {
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "isTrivialPinProtectionActive x < 0 || x > 1");
		}
		MPLog.log(false, getClass(), "isTrivialPinProtectionActive: " + x);
		return (x == 1);
	}

	/**
	 * Whether PIN is numeric or not
	 */
	public boolean isNumericPinActive() throws MPErr {
		// Reads the level 4 ALLOW_TRIVIAL_PIN bit through the inherited getter, not the level 5
		// field.
		return super.isTrivialPinAllowed();
	}

	
}
