/*
 * Carries 10 bytes of entropy and a capability level of 1..32 as 85 bits: 80 entropy bits, then
 * the level minus one in 5 bits. One constructor validates raw values for encoding; the other
 * rebuilds the fields from exactly 85 parsed bits, adding one back to the level.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import java.util.Arrays;

public class ActivationPayloadV1 extends ActivationPayload {
	private byte[] entropy;
	private int capabilityLevel;

	/**
	 * Entropy must be 1..10 bytes; fewer are padded with zero bytes to the 80 bits a payload
	 * carries. Capability must be 1..32, which fits 5 bits once one is subtracted.
	 */
	public ActivationPayloadV1(byte[] entropy, int capabilityLevel)
			throws MPErr {
		this.payloadID = 1;

		if (entropy == null) {
			throw new MPErr(MPLib.ERR_OP_FAILED, "No entropy provided for activation payload version 1");
		}

		if ((entropy.length < 1) || (entropy.length > 10)) {
			throw new MPErr(MPLib.ERR_OP_FAILED,
					"Incorrect entropy provided for activation payload version 1");
		}

		if ((capabilityLevel < 1) || (capabilityLevel > 32)) {
			throw new MPErr(MPLib.ERR_OP_FAILED,
					"Incorrect capability level provided for activation payload version 1");
		}

		// Copying also detaches the payload from the caller's array.
		this.entropy = Arrays.copyOf(entropy, 10);
		this.capabilityLevel = capabilityLevel;
		this.initialized = true;
	}

	public ActivationPayloadV1(BitArray bits) throws Exception {
		this.payloadID = 1;

		if (bits.getLength() != getBitLength()) {
			throw new Exception("Invalid number of bits.");
		}

		// 80 bits come back as exactly 10 bytes, matching the padded length used when encoding.
		entropy = bits.getBits(0, 80);

		// A stored value of 0..31 maps back to 1..32; e.g. bits 01101 = 13 give level 14.
		capabilityLevel = (bits.getInteger(80, 5) + 1);

		this.initialized = true;
	}

	public byte[] getEntropy() {
		if (!this.initialized) {
			return null;
		}
		// Returns a copy so callers cannot alter the stored entropy.
		byte[] copy = new byte[entropy.length];
		for (int i = 0; i < entropy.length; i++) {
			copy[i] = entropy[i];
		}
		return copy;
	}

	public int getCapability() {
		if (!this.initialized) {
			return -1;
		}

		return capabilityLevel;
	}

	@Override
	public BitArray encode() {
		BitArray bits = new BitArray();
		bits.appendBits(entropy, 80);
		bits.appendInteger(capabilityLevel - 1, 5);

		return bits;
	}

	public static int getBitLength() {
		return 85;
	}
}
