/*
 * Builds policy strings that MPPolicy accepts. Name/value pairs set the fields of a PolicyLevelV2
 * or V3. A BitArray then takes a marker bit, the level, the encoded fields and any extra bits
 * given as characters. Finally a 5-bit checksum is appended, computed over the decimal text of
 * everything before it, and the whole array is returned as decimal text.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mputil.MPBase32Checksum;

/**
 * Test helper: builds policy strings the way MPPolicy encodes them (marker bit, 4-bit level, the
 * level 2/3 fields from the PolicyLevel classes, level 4/5 bits, 5-bit checksum).
 */
public class PolicyStrings
{
	/** Level 2 fields from name/value pairs, e.g. "mode", 1, "pinlen", 4. */
	public static PolicyLevelV2 fields(PolicyLevelV2 pv, Object... nameValues) throws Exception
	{
		// Pairs are read two at a time. An odd count runs past the end of the array, and a value
		// that is not an Integer fails the cast.
		for (int i = 0; i < nameValues.length; i += 2)
			pv.setValue((String) nameValues[i], (Integer) nameValues[i + 1]);
		return pv;
	}

	/** levelBits: from level 4 on, the level 3 attack lock (4 bits), level 4 (7) and level 5 (1) fields. */
	public static String build(int level, PolicyLevelV2 pv, String levelBits) throws Exception
	{
		BitArray bits = new BitArray();
		bits.appendBit(true);
		bits.appendInteger(level, MPPolicy.MP_VERSION_LEN);
		// The array getEncoding returns is the one used for all remaining appends.
		bits = pv.getEncoding(bits);
		for (char c : levelBits.toCharArray())
			bits.appendBit(c == '1');
		// The checksum covers the decimal text of the bits so far, not the raw bits, so it has to
		// be taken before its own 5 bits are added.
		bits.appendInteger(checksum(bits.getBase10()), 5);
		return bits.getBase10();
	}

	/** Event mode, PIN of 4, attack lock 3: the plainest level 2 policy. */
	public static String level2(Object... nameValues) throws Exception
	{
		Object[] all = new Object[nameValues.length + 4];
		// The defaults are placed first, so a caller's "pinlen" or "maxattacks" is applied after
		// them and replaces them, as "pinlen", 0 does for a PIN-less policy.
		all[0] = "pinlen"; all[1] = 4; all[2] = "maxattacks"; all[3] = 3;
		System.arraycopy(nameValues, 0, all, 4, nameValues.length);
		return build(2, fields(new PolicyLevelV2(), all), "");
	}

	private static int checksum(String content)
	{
		char c = MPBase32Checksum.getChecksumChar(content).charAt(0);
		if (Character.isDigit(c))
			return c - '0';
		// A digit character yields its own value. A letter yields 90 minus its character code: 'Z'
		// gives 0 and 'S' gives 7. Anything above 7 gets 6 added, so 'R' gives 8 + 6 = 14.
		int checksum = 90 - c;
		return checksum > 7 ? checksum + 6 : checksum;
	}
}
