/*
 * Checks that MPPolicy decodes policy strings of levels 1 to 5, built by PolicyStrings, back into
 * their fields. It also checks that a bad checksum and level 6 are both refused with error 7, and
 * that a null policy becomes the legacy level 1 in event mode. Levels 1, 2, 4 and 5 start from
 * PolicyLevelV2 fields and level 3 from PolicyLevelV3. For levels 4 and 5, extra bits are appended
 * as '1' and '0' characters.
 */
package com.drametix.mpsdk.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drametix.mpsdk.mputil.MPErr;

import org.junit.Test;

public class MPPolicyTest
{
	@Test
	public void policiesOfEachLevelParseBackToTheirFields() throws Exception
	{
		MPPolicy l1 = new MPPolicy(PolicyStrings.build(1,
				PolicyStrings.fields(new PolicyLevelV2(), "mode", 0, "pinlen", 6, "maxattacks", 6), ""));
		assertEquals(1, l1.getMPPolicyVersion());
		assertEquals(MPPolicy.MODE_EVENTSYNC, l1.getMode());
		assertEquals(6, l1.getPinLength());
		assertEquals(6, l1.getAttackLock());
		assertEquals("HmacSHA256", l1.getTokenAlgorithm());

		MPPolicy l2 = new MPPolicy(PolicyStrings.build(2,
				PolicyStrings.fields(new PolicyLevelV2(), "mode", 1, "pinlen", 8, "tstick", 60, "attackdelay", 2), ""));
		assertEquals(2, l2.getMPPolicyVersion());
		assertTrue(l2.isTimeMode());
		assertEquals(8, l2.getPinLength());
		assertEquals(60, l2.getTimeTicks());
		assertEquals(2, l2.getAttackDelay());
		// the default time policy (mode 5) has the default tick, whatever the fields held before
		PolicyLevelV2 defaultTime = PolicyStrings.fields(new PolicyLevelV2(), "mode", 1, "tstick", 60, "mode", 5);
		MPPolicy l2d = new MPPolicy(PolicyStrings.build(2, defaultTime, ""));
		assertEquals(30, l2d.getTimeTicks());
		assertEquals(30, defaultTime.getPolicyParameter("tstick"));

		MPPolicy l3 = new MPPolicy(PolicyStrings.build(3,
				PolicyStrings.fields(new PolicyLevelV3(), "mode", 2, "challlen", 6, "pwdlen", 8, "maxattacks", 7), ""));
		assertEquals(3, l3.getMPPolicyVersion());
		assertTrue(l3.isCRMode());
		assertEquals(6, l3.getChallengeLen());
		assertEquals(7, l3.getAttackLock());
		// The OCRA suite's last part, QN06, carries the same length 6 as the challenge field.
		assertEquals("OCRA-1:HOTP-SHA256-8:QN06", l3.getTokenAlgorithm());

		// level 4: level 3 attack lock index 15 (21), decimal OTP, trivial PIN allowed, verification
		// on, caching, extension used, length 7
		MPPolicy l4 = new MPPolicy(PolicyStrings.build(4,
				PolicyStrings.fields(new PolicyLevelV2(), "pinlen", 4, "maxattacks", 10), "1111" + "0011101"));
		assertEquals(4, l4.getMPPolicyVersion());
		assertEquals(7, l4.getPinLength());
		assertEquals(21, l4.getAttackLock());
		assertTrue(l4.isTrivialPinAllowed());

		// level 5: numeric PIN (the level 4 trivial bit), no trivial PIN (the level 5 bit)
		MPPolicy l5 = new MPPolicy(PolicyStrings.build(5,
				PolicyStrings.fields(new PolicyLevelV2(), "pinlen", 6, "maxattacks", 3), "1111" + "0011110" + "0"));
		assertEquals(5, l5.getMPPolicyVersion());
		assertEquals(6, l5.getPinLength());
		assertTrue(l5.isNumericPinActive());
		assertFalse(l5.isTrivialPinAllowed());
	}

	@Test
	public void aWrongChecksumOrAnUnknownLevelIsRefused() throws Exception
	{
		String good = PolicyStrings.level2();
		// The checksum is the last 5 bits, so XOR with 1 flips only its lowest bit. The content
		// still parses, but the checksum no longer matches.
		String bad = Long.toString(Long.parseLong(good) ^ 1);
		try {
			new MPPolicy(bad);
			fail("a wrong checksum was accepted");
		} catch (MPErr e) {
			assertEquals(7, e.getErr());
		}
		try {
			// Level 6 is built with a correct checksum, so the level alone causes the refusal,
			// with the same error 7 as a bad checksum.
			new MPPolicy(PolicyStrings.build(6, new PolicyLevelV2(), ""));
			fail("level 6 was accepted");
		} catch (MPErr e) {
			assertEquals(7, e.getErr());
		}
	}

	@Test
	public void anEmptyPolicyIsTheLegacyLevel1() throws Exception
	{
		MPPolicy legacy = new MPPolicy(null);
		assertEquals(1, legacy.getMPPolicyVersion());
		// The policy string that the null policy produces parses back to level 1, so the legacy
		// policy survives a round trip.
		assertEquals(1, new MPPolicy(legacy.getPolicyString()).getMPPolicyVersion());
		assertTrue(legacy.isEventMode());
	}
}
