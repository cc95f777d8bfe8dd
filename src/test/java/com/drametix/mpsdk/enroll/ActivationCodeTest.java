/*
 * Checks that activation codes round-trip through ActivationCode. A legacy code and a V1 code are
 * each parsed back to the same entropy, capability level and text, and a code with one changed
 * character is refused with error 3. Every code is four hyphen-separated groups of five characters
 * from A-Z and 2-7, and lower-case input is read the same as upper case.
 */
package com.drametix.mpsdk.enroll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drametix.mpsdk.mputil.MPErr;

import org.junit.Test;

public class ActivationCodeTest
{
	/**
	 * Ten bytes, the full 80 bits a code holds. Several of them are negative as Java bytes, so the
	 * round trip also covers bytes with the sign bit set.
	 */
	private static final byte[] ENTROPY = { 1, (byte) 0xFF, 2, (byte) 0x80, 3, 4, 5, 6, 7, (byte) 0xA5 };

	@Test
	public void codesReadBackToTheirEntropyAndCapability() throws Exception
	{
		String legacy = ActivationCode.createLegacyActivationCode(ENTROPY);
		assertTrue(legacy, legacy.matches("([A-Z2-7]{5}-){3}[A-Z2-7]{5}"));
		ActivationCode read = new ActivationCode(legacy.toLowerCase());
		assertTrue(read.isLegacy());
		assertArrayEquals(ENTROPY, read.getEntropy());
		// A legacy code is created without a level, yet it reads back as capability level 1.
		assertEquals(1, read.getMobilePassCapabilityLevel());
		assertEquals(legacy, read.getActivationCode(0));

		String v1 = ActivationCode.createV1ActivationCode(ENTROPY, 4);
		assertTrue(v1, v1.matches("([A-Z2-7]{5}-){3}[A-Z2-7]{5}"));
		read = new ActivationCode(v1);
		assertFalse(read.isLegacy());
		assertArrayEquals(ENTROPY, read.getEntropy());
		assertEquals(4, read.getMobilePassCapabilityLevel());
		// A V1 code carries a payload with ID 1, and asking for version 1 rebuilds the very text
		// that was parsed.
		assertEquals(1, read.getPayload(1).getID());
		assertEquals(v1, read.getActivationCode(1));

		// fewer entropy bytes are padded with zeros to the 80 bits a code carries
		read = new ActivationCode(ActivationCode.createV1ActivationCode(new byte[] { 1, 2, 3, 4, 5 }, 4));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0, 0, 0, 0, 0 }, read.getEntropy());
	}

	@Test
	public void aCodeWithOneCharacterChangedIsRefused() throws Exception
	{
		for (String code : new String[] { ActivationCode.createLegacyActivationCode(ENTROPY),
				ActivationCode.createV1ActivationCode(ENTROPY, 2) })
		{
			char c = code.charAt(7);
			// Index 7 falls inside the second group, just after the first hyphen at index 5.
			// Choosing 'B' when the character is already 'A' ensures the character really changes.
			String changed = code.substring(0, 7) + (c == 'A' ? 'B' : 'A') + code.substring(8);
			try {
				new ActivationCode(changed);
				fail("accepted " + changed);
			} catch (MPErr e) {
				assertEquals(3, e.getErr());
			}
		}
	}
}
