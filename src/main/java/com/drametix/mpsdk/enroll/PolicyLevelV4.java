/*
 * Decodes the level 4 block of an enrollment policy bit string: six fields, 7 bits in total, that
 * must sit at the very end of the bits after what PolicyLevelV3 reads. initialize runs the level 3
 * parse first. It then checks that the block starts where getPL4pos says and exactly 7 bits (plus
 * extLen) before the end. parseLongPolicy gives each field its bit position in list order and
 * reads it. The getters pass each field's value through getValue and throw MPErr for values this
 * level does not accept; initialize calls most of them, so a bad policy fails when it is loaded.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;

import java.util.ArrayList;

public class PolicyLevelV4 extends PolicyLevelV3 {

	/**
	 * Tag name to be assigned to OTP encoding ;
	 */
	public static final String OTP_ENCODING_TAG = "OTP_ENCODING";
	public static final String ALLOW_TRIVIAL_PIN_TAG = "ALLOW_TRIVIAL_PIN";
	public static final String PIN_VERIFICATION_TAG = "PIN_VERIFICATION";
	/** Tag name to be assigned to PIN Caching Active **/
	public static final String PIN_CACHING_ACTIVE_TAG = "PIN_CACHING_ACTIVE";
	public static final String PIN_LEN_EXT_VALUE_TAG = "PIN_LEN_EXT_VALUE";
	/** Tag name to be assigned to PIN Length extension ignored **/
	public static final String PIN_LEN_EXT_IGNORED_TAG = "PIN_LEN_EXT_IGNORED_TAG";

	/** Number of bits allocated for OTP Encoding **/
	private static final int OTP_ENCODING_BITS = 2;
	/** Number of bits allocated for Trivial PIN Allowed **/
	private static final int ALLOW_TRIVIAL_PIN_BITS = 1;
	/** Number of bits allocated for PIN verification **/
	private static final int PIN_VERIFICATION_BITS = 1;
	/** Number of bits allocated for PIN Caching Active **/
	private static final int PIN_CACHING_ACTIVE_BITS = 1;
	/** Number of bits allocated for PIN length extension : Value **/
	private static final int PIN_LEN_EXT_VALUE_BITS = 1;
	/** Number of bits allocated for PIN length extension : ignored **/
	private static final int PIN_LEN_EXT_IGNORED_BITS = 1;

	/**
	 * The valid values for each field; every array lists 0 up to 2^bits - 1, so each possible bit
	 * pattern of its field appears.
	 */
	private static final int[] OTP_ENCODING_VAL = new int[] { 0, 1, 2, 3 };
	private static final int[] ALLOW_TRIVIAL_PIN = new int[] { 0, 1 };
	private static final int[] PIN_VERIFICATION = new int[] { 0, 1 };
	private static final int[] PIN_CACHING_ACTIVE = new int[] { 0, 1 };
	private static final int[] PIN_LEN_EXT_VALUE = new int[] { 0, 1 };
	private static final int[] PIN_LEN_EXT_IGNORED = new int[] { 0, 1 };

	/**
	 * Names for the otpEncoding values; getOTPEncoding accepts only OTP_ENCODING_DEC (0) and
	 * throws for the others.
	 */
	public static final int OTP_ENCODING_DEC = 0;
	public static final int OTP_ENCODING_HEX = 1;
	public static final int OTP_ENCODING_B32 = 2;
	public static final int OTP_ENCODING_B64 = 3;

	private FieldL4 otpEncoding = new FieldL4(-1, OTP_ENCODING_BITS, OTP_ENCODING_TAG, -1, OTP_ENCODING_VAL);

	private FieldL4 allowTrivialPin = new FieldL4(-1, ALLOW_TRIVIAL_PIN_BITS, ALLOW_TRIVIAL_PIN_TAG, -1, ALLOW_TRIVIAL_PIN);

	private FieldL4 pinVerification = new FieldL4(-1, PIN_VERIFICATION_BITS, PIN_VERIFICATION_TAG, -1, PIN_VERIFICATION);
	
	/** PIN caching active or not **/
	private FieldL4 pinCachingActive = new FieldL4(-1, PIN_CACHING_ACTIVE_BITS, PIN_CACHING_ACTIVE_TAG, -1, PIN_CACHING_ACTIVE); 
	/** PIN length extension : Value **/
	private FieldL4 pinLenExtValue = new FieldL4(-1, PIN_LEN_EXT_VALUE_BITS, PIN_LEN_EXT_VALUE_TAG, -1, PIN_LEN_EXT_VALUE); 
	/** PIN length extension : Ignored **/
	private FieldL4 pinLenExtIgnored = new FieldL4(-1, PIN_LEN_EXT_IGNORED_BITS, PIN_LEN_EXT_IGNORED_TAG, -1, PIN_LEN_EXT_IGNORED); 

	/**
	 * Fields in bit order; parseLongPolicy lays them out one after another in this list's order,
	 * which is not their declaration order.
	 */
	private ArrayList<FieldL4> mFields = new ArrayList<FieldL4>();
	/**
	 * Sum of the field widths after parsing, which is 7; it stays 0 until initialize has run, and
	 * getSize returns it.
	 */
	private int mTotalLength = 0;

	/**
	 * Extra trailing bits expected after the level 4 block: 0 by default, 1 once setExtlen is
	 * called.
	 */
	private int extLen = 0;

	/**
	 * The add order fixes the bit layout: encoding (2 bits), then trivial PIN, verification,
	 * caching, length-extension ignored and length-extension value, one bit each.
	 */
	public PolicyLevelV4() {
		policyID = 4;
		mFields.add(otpEncoding);
		mFields.add(allowTrivialPin);
		mFields.add(pinVerification);
		mFields.add(pinCachingActive);
		mFields.add(pinLenExtIgnored);
		mFields.add(pinLenExtValue);
	}

	@Override
	public void dump() {
		super.dump();
		MPLog.log(false, getClass(), "Level 4");
		for (int i = 0; i < mFields.size(); i++) {
			mFields.get(i).dump();
		}
	}

	protected int getSize() {
		return mTotalLength;
	}

	public int getPolicyLevel() {
		return policyID;
	}
	
	/**
	 * Only has an effect if called before initialize, which reads extLen in its position check;
	 * nothing resets it to 0.
	 */
	public void setExtlen()
	{
		extLen=1;
	}

	/**
	 * Start of the level 4 block, 5 bits past the size getP2P3Size reports.
	 */
	public int getPL4pos() {
		return getP2P3Size() + 5;
	}

	public void initialize(BitArray bitArray, boolean isLegacy) throws MPErr {
		super.initialize(bitArray, isLegacy);

		MPLog.log(false, getClass(), "initialize: " + bitArray.toString());

		final int v4Pos = getPL4pos();
		// Example: a 30-bit policy with extLen 0 gives 23, so getPL4pos must be 23 and the block
		// spans bits 23 to 29; with extLen 1 and 31 bits it is still 23, leaving bit 30 free.
		final int expectedV4Pos = bitArray.getLength() - 7 - extLen;
		if (v4Pos == bitArray.getLength() || v4Pos != expectedV4Pos)
			throw new MPErr(MPLib.ERR_OP_FAILED, "bits:" + bitArray.getLength() + " v4Pos:" + v4Pos + " expectedV4Pos:"
					+ expectedV4Pos);
		// Positions the fields from v4Pos and reads them; mTotalLength is 7 afterwards.
		parseLongPolicy(v4Pos, bitArray);

		// validate the parsed values; each call throws on an unsupported value
		getOTPEncoding();
		isTrivialPinAllowed();
		isPinVerificationActive();
		isPinExtLenIgnored();
		getPinExtLen();
		// Reached only if every check passed; isPinCachingActive is not among the checks, so a
		// caching bit of 0 still loads and fails only when that getter is called.
		dump();
	}

	/**
	 * Gives each field the next free bit and adds its width, so the fields are contiguous; from
	 * 23, encoding takes 23 to 24, trivial PIN 25 and so on up to the length-extension value at
	 * 29.
	 */
	private void parseLongPolicy(int pos, BitArray bitArray) throws MPErr {
		int numBits = 0;
		// calculate lengths and position offsets of the fields in order
		int position = pos;
		for (int i = 0; i < mFields.size(); i++) {
			Field field = mFields.get(i);
			field.position = position;
			field.parseField(bitArray);
			numBits = numBits + field.numBits;
			position = position + field.numBits;
		}
		mTotalLength = numBits;
	}

	/**
	 * Tags compare ignoring case; an unknown tag yields -1, which every getter's check rejects.
	 */
	private int getValue(String tag) {
		if (tag.equalsIgnoreCase(OTP_ENCODING_TAG)) {
			return otpEncoding.getVal();
		} else if (tag.equalsIgnoreCase(ALLOW_TRIVIAL_PIN_TAG)) {
			return allowTrivialPin.getVal();
		} else if (tag.equalsIgnoreCase(PIN_VERIFICATION_TAG)) {
			return pinVerification.getVal();
		} else if (tag.equalsIgnoreCase(PIN_CACHING_ACTIVE_TAG)) {
			return pinCachingActive.getVal();
		} else if (tag.equalsIgnoreCase(PIN_LEN_EXT_VALUE_TAG)) {
			return pinLenExtValue.getVal();
		} else if (tag.equalsIgnoreCase(PIN_LEN_EXT_IGNORED_TAG)) {
			return pinLenExtIgnored.getVal();
		} else {
			return -1;
		}
	}

    /**
     * Returns 0 or throws, so any encoding other than decimal is rejected.
     */
    public int  getOTPEncoding() throws MPErr {
		int x = getValue(OTP_ENCODING_TAG);
		if (x != 0) {
			throw new MPErr(MPLib.ERR_OP_FAILED, "getOTPEncoding x != 0 ");
		}
		return x;
	}

	
	public boolean isTrivialPinAllowed() throws MPErr {
		final int x = getValue(ALLOW_TRIVIAL_PIN_TAG);
		if (x < 0 || x > 1) {
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "isTrivialPinProtectionActive x < 0 || x > 1");
		}
		MPLog.log(false, getClass(), "isTrivialPinProtectionActive: " + x);
		return (x == 1);
	}

	
	/**
	 * Throws unless the bit is 1, so whenever it returns, it returns true.
	 */
	public boolean isPinVerificationActive() throws MPErr {
		final int x = getValue(PIN_VERIFICATION_TAG);
		if (x != 1) {
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "isPinVerificationActive x != 1");
		}
		MPLog.log(false, getClass(), "isPinVerificationActive: " + x);
		return true;
	}
	
	

	/**
	 * Whether PIN caching is active or not
	 */
	public boolean isPinCachingActive() throws MPErr {
		// Like isPinVerificationActive, throws unless the bit is 1.
		final int x = getValue(PIN_CACHING_ACTIVE_TAG);
		if (x != 1) {
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "isPinCachingActive x != 1");
		}
		MPLog.log(false, getClass(), "isPinCachingActive: " + x);
		return (x == 1);
	}
	
    /**
     * Whether PIN length extension is ignored or not
     */
	public boolean isPinExtLenIgnored() throws MPErr {
		final int x = getValue(PIN_LEN_EXT_IGNORED_TAG);
		if (x < 0 || x > 1) {
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "isPinExtLenIgnored x < 0 || x > 1");
		}
		MPLog.log(false, getClass(), "isPinExtLenIgnored: " + x);
		return (x == 1);
	}
	 /**
     * get PIN length extension value
     * @return 5 or 7
     */
	public int getPinExtLen() throws MPErr {
		// Bit 0 maps to 5 and bit 1 maps to 7.
		final int x = getValue(PIN_LEN_EXT_VALUE_TAG);
		if (x < 0 || x > 1) {
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "getPinExtLen x < 0 || x > 1");
		}
		MPLog.log(false, getClass(), "getPinExtLen: " + x);
		return (x == 0) ? 5 : 7;
	}

	// Inner class
	protected class FieldL4 extends Field {
		public FieldL4(int position, int numBits, String tagVal, int defaultValue, int[] validValues) {
			super(position, numBits, tagVal, defaultValue, validValues);
		}

		int getVal() {
			return (getValueIndex());
		}
	}
}
