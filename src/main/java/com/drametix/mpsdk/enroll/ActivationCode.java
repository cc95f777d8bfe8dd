/*
 * Parses and produces activation codes in two forms. The legacy form is 16 base32 characters
 * carrying 10 bytes of entropy in checksummed groups. The version 1 form is 20 base32 characters
 * packing an 85-bit ActivationPayloadV1, a continuation bit, padding and an 8-bit SHA-256 check
 * byte. The string constructor tries the legacy form first; otherwise it decodes bits through
 * BitArray and verifies the check byte, while the payload constructor accepts a prebuilt payload
 * for encoding. getActivationCode renders either form from the stored payload, and every failure
 * path sets lastError, which getLastErrorMessage exposes.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mpcrypto.MPHash;
import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPBase32;
import com.drametix.mpsdk.mputil.MPBase32Checksum;
import com.drametix.mpsdk.mputil.MPErr;

import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class ActivationCode {

	/**
	 * Returned by getHighestCapableVersion, whose value the self-test passes to getActivationCode
	 * as a code version.
	 */
	private static final int HIGHEST_CAPABILITY = 1;

	/**
	 * Holds exactly one payload once a constructor succeeds, with payload n at index n-1.
	 */
	private Vector<ActivationPayloadV1> payloads = null;
	private boolean legacy = false;
	/**
	 * Filled by isValidLegacyActivationCode whenever normalization yields 16 characters, even if
	 * the decoded length is then rejected; only meaningful when legacy is true.
	 */
	private byte[] entropy = null;
	/**
	 * Message from the most recent failure; each failing path overwrites it, and success never
	 * resets it.
	 */
	private String lastError = "OK";

	public ActivationCode(String activation_code) throws MPErr,
			NoSuchAlgorithmException {
		legacy = false;
		if (activation_code == null) {
			lastError = "No activation code provided.";
			throw new MPErr(MPLib.ERR_OP_FAILED, lastError);
		}
		// The legacy check must run first because it fills entropy, which the legacy payload below
		// is built from with capability level 1.
		if (isValidLegacyActivationCode(activation_code)) {
			legacy = true;
			ActivationPayloadV1 payload = new ActivationPayloadV1(entropy, 1);
			payloads = new Vector<ActivationPayloadV1>();
			payloads.addElement(payload);
		} else {
			// Separators and other non-base32 characters are dropped here, so a dashed
			// 20-character code becomes 20 characters, or 100 bits.
			String normalized = validateAndNormalize(activation_code);
			if (normalized == null) {
				lastError = "Invalid activation code provided.";
				throw new MPErr(MPLib.ERR_OP_FAILED, lastError);
			}

			BitArray bitcode = new BitArray(normalized);

			// A version 1 code is 20 characters of 5 bits each. This test also rejects input whose
			// characters were all dropped, since that normalizes to an empty string rather than
			// null.
			if (bitcode.getLength() < 100) {
				lastError = "Invalid activation code provided.";
				throw new MPErr(MPLib.ERR_OP_FAILED, lastError);
			}

			// The last 8 bits must equal the SHA-256 check byte of all the bits before them.
			if (!checkErrorDetection(bitcode)) {
				lastError = "Invalid activation code provided.";
				throw new MPErr(MPLib.ERR_OP_FAILED, lastError);
			}
			payloads = new Vector<ActivationPayloadV1>();
			ActivationPayloadV1 payload = null;
			// The first 85 bits are the payload; the ActivationPayloadV1 constructor rejects any
			// other length.
			BitArray bits = bitcode.getBitsA(0,
					ActivationPayloadV1.getBitLength());
			try {
				payload = new ActivationPayloadV1(bits);
			} catch (Exception e) {
				lastError = ("Invalid activation code provided: " + e);
				throw new MPErr(MPLib.ERR_OP_FAILED, lastError);
			}
			payloads.addElement(payload);
			// Continuation bit after the first payload; only one payload version exists
			boolean more_payloads = bitcode.getBit(0
					+ ActivationPayloadV1.getBitLength());
		}
	}

	/**
	 * Accepts exactly one payload, which must report ID 1 and be initialized. The caller's vector
	 * itself is stored, so later changes to it show through.
	 */
	public ActivationCode(Vector<ActivationPayloadV1> payloads)
			throws Exception {

		if (payloads == null) {
			lastError = "No payload data provided.";
			throw new Exception(lastError);
		}

		if (payloads.size() < 1) {
			lastError = "No payload data provided.";
			throw new Exception(lastError);
		}

		if (payloads.size() > 1) {
			lastError = "Too much payload data provided.";
			throw new Exception(lastError);
		}

		// Payload IDs must match their 1-based position, so element 0 must report ID 1.
		for (int i = 1; i <= payloads.size(); i++) {
			ActivationPayload payload = null;
			try {
				payload = payloads.elementAt(i - 1);
			} catch (Exception e) {
				lastError = "Internal error.";
				throw new Exception(lastError);
			}

			if (payload.getID() != i) {
				lastError = "Provided payload data is out of sequence.";
				throw new Exception(lastError);
			}

			if (!payload.isInitialized()) {
				lastError = "Provided payload data is not initialized.";
				throw new Exception(lastError);
			}
		}

		this.payloads = payloads;
		legacy = false;
	}

	/**
	 * Version 0 gives the legacy form, 1 gives the version 1 form, and -1 defaults to 1; anything
	 * else returns null with lastError set.
	 */
	public String getActivationCode(int version)
			throws NoSuchAlgorithmException, MPErr {

		if ((version < -1) || (version > 1)) {
			lastError = "Invalid version number specifed.";
			return null;
		}

		if (version == -1) {
			version = 1;
		}

		if (version == 0) {
			// Ten bytes of entropy encode to 16 base32 characters, split into four groups of four,
			// each extended by MPBase32Checksum and joined by dashes.
			String base32Entropy = MPBase32.encode(getEntropy());

			int break_pos = 0;
			StringBuffer ac = new StringBuffer();
			while (break_pos < base32Entropy.length()) {
				String fourPack = base32Entropy.substring(break_pos,
						break_pos + 4);
				String checksum = MPBase32Checksum.addChecksum(fourPack);
				ac.append(checksum);
				// A dash follows a group only while break_pos is below length minus 5: after the
				// groups starting at 0, 4 and 8 but not 12, giving three dashes.
				if (break_pos < base32Entropy.length() - 5) {
					ac.append("-");
				}
				break_pos += 4;
			}

			return ac.toString();
		}

		// Legacy instances report version 0, so they can only render version 0.
		if (version > getCodeVersion()) {
			lastError = "Unable to produce version number specifed, insufficent data.";
			return null;
		}

		BitArray bitcode = new BitArray();
		// Each payload is followed by a continuation bit, true when another follows and false
		// after the last; only payload 1 is encoded as bits.
		for (int count = 1; count <= version; count++) {
			ActivationPayload payload = getPayload(count);

			if (count == 1) {
				BitArray payloadBits = payload.encode();
				bitcode.appendBits(payloadBits);
			}

			if (count == version) {
				bitcode.appendBit(false);
			} else {
				bitcode.appendBit(true);
			}

		}

		// Pads so the bits plus the 8-bit check byte fill whole base32 characters. For version 1,
		// 85 payload bits plus 1 continuation bit give (86+8)%5 = 4, so one zero bit is added,
		// reaching 87.
		int remaining = (bitcode.getLength() + 8) % 5;
		if (remaining != 0) {
			for (int i = 0; i < 5 - remaining; i++) {
				bitcode.appendBit(false);
			}
		}

		if (version == 1) {
			// Five more zero bits bring version 1 to 92 bits, so the check byte makes exactly 100
			// bits, or 20 characters.
			bitcode.appendInteger(0, 5);
		}

		// The check byte covers everything appended so far and must come last, because
		// checkErrorDetection reads the final 8 bits.
		addErrorDetection(bitcode);

		String base32 = bitcode.getBase32();

		if (version == 1) {
			if (base32 == null) {
				return "";
			}
			// Only the 20-character layout is rendered; any other result gives an empty string
			// rather than null.
			if (base32.length() != 20) {
				return "";
			}

			int break_pos = 0;
			StringBuffer output = new StringBuffer();
			// Splits into four groups of five joined by dashes, e.g. AAAAA-BBBBB-CCCCC-DDDDD.
			while (break_pos < base32.length()) {
				output.append(base32.substring(break_pos, break_pos + 5));

				if (break_pos < base32.length() - 5) {
					output.append("-");
				}
				break_pos += 5;
			}
			return output.toString();

		}

		return null;
	}

	public String getLastErrorMessage() {
		return lastError;
	}

	public boolean isLegacy() {
		return legacy;
	}

	public boolean isExpanded() {
		return !legacy;
	}

	/**
	 * Legacy codes report 0 even though they hold one payload, which keeps getPayload from
	 * returning it.
	 */
	public int getCodeVersion() {
		int version = 0;

		if (!legacy && payloads != null) {
			version = payloads.size();
		}
		return version;
	}

	/**
	 * Returns the stored array itself, not a copy, and null for non-legacy codes.
	 */
	public byte[] getLegacyEntropy() {
		if (!legacy) {
			return null;
		}

		return entropy;
	}

	/**
	 * Payload numbers are 1-based, from 1 to getCodeVersion(). Outside that range, which includes
	 * any number for a legacy code, null is returned and lastError is set.
	 */
	public ActivationPayload getPayload(int payloadNumber) {
		if ((payloadNumber < 1) || (payloadNumber > getCodeVersion())) {
			lastError = "Payload index out of bounds.";
			return null;
		}
		ActivationPayload payload = null;
		try {
			payload = payloads.elementAt(payloadNumber - 1);
		} catch (Exception e) {
			lastError = "Payload index out of bounds.";
			return null;
		}

		return payload;
	}

	private void addErrorDetection(BitArray bitcode)
			throws NoSuchAlgorithmException, MPErr {
		byte[] encoded = { computeErrorDetection(bitcode) };
		bitcode.appendBits(encoded, 8);
	}

	private boolean checkErrorDetection(BitArray bitcode)
			throws NoSuchAlgorithmException, MPErr {
		byte computed = computeErrorDetection(bitcode.getBitsA(0,
				bitcode.getLength() - 8));
		// The int read back is cast to byte so that, for example, a stored 240 compares equal to
		// the signed computed byte -16.
		byte actual = (byte) bitcode.getInteger(bitcode.getLength() - 8, 8);

		return computed == actual;
	}

	/**
	 * Zero-pads a copy to a byte boundary, hashes it with SHA-256 and keeps the final hash byte;
	 * for 92 bits, 4 zero bits are added and 12 bytes are hashed. Working on a copy leaves the
	 * caller's bit count unchanged, which addErrorDetection relies on before appending.
	 */
	private byte computeErrorDetection(BitArray bitcode)
			throws NoSuchAlgorithmException, MPErr {
		BitArray bitcodeToHash = bitcode.getBitsA(0, bitcode.getLength());

		int remaining = bitcodeToHash.getLength() % 8;
		if (remaining != 0) {

			for (int i = 0; i < 8 - remaining; i++) {
				bitcodeToHash.appendBit(false);
			}

		}

		byte[] bytesToHash = bitcodeToHash.getBits(0, bitcodeToHash.getLength());

		byte[] hash = MPHash.doHash(MPHash.mp_hash_type.mp_hash_sha256, bytesToHash);

		return hash[(hash.length - 1)];
	}

	/**
	 * Accepts a code only if MPBase32Checksum normalizes it to 16 characters that decode to 10
	 * bytes.
	 */
	private boolean isValidLegacyActivationCode(String activation_code) {
		if (activation_code == null) {
			return false;
		}

		String normalized = MPBase32Checksum.validateAndNormalize(
				activation_code);

		if (normalized == null) {
			return false;
		}

		if (normalized.length() != 16) {
			return false;
		}

		entropy = MPBase32.decode(normalized);

		if (entropy.length != 10) {
			return false;
		}

		return true;
	}

	/**
	 * Trims, uppercases and maps '0' to 'O' and '1' to 'I', then keeps only base32 characters.
	 * Returns null for null or blank input, but an empty string when every character is dropped.
	 */
	private String validateAndNormalize(String input) {
		if (input == null) {
			return null;
		}
		StringBuffer clean = new StringBuffer();
		String input_upper_case = input.trim().toUpperCase();

		if (input_upper_case.length() == 0) {
			return null;
		}
		for (int i = 0; i < input_upper_case.length(); i++) {
			char c = input_upper_case.charAt(i);
			if (c == '0') {
				c = 'O';
			} else if (c == '1') {
				c = 'I';
			}
			if (MPBase32.IsBase32Char(c)) {
				clean.append(c);
			}
		}
		return clean.toString();
	}

	/**
	 * Builds a legacy code through a capability-1 payload rendered as version 0, returning an
	 * empty string for entropy the payload rejects. Entropy shorter than 10 bytes is zero-padded
	 * by the payload, so the code still has 16 characters.
	 */
	public static String createLegacyActivationCode(byte[] entropy)
			throws NoSuchAlgorithmException, MPErr {
		ActivationPayloadV1 payload = null;
		try {
			payload = new ActivationPayloadV1(entropy, 1);
		} catch (Exception e) {
			return "";
		}

		Vector<ActivationPayloadV1> payloads = new Vector<ActivationPayloadV1>();
		payloads.addElement(payload);

		ActivationCode activation = null;
		try {
			activation = new ActivationCode(payloads);
		} catch (Exception e) {
			return "";
		}

		return activation.getActivationCode(0);
	}

	/**
	 * Same path for version 1 codes; a capability level outside 1..32 or bad entropy gives an
	 * empty string.
	 */
	public static String createV1ActivationCode(byte[] entropy,
			int capability_level) throws NoSuchAlgorithmException, MPErr {
		ActivationPayloadV1 payload = null;
		try {
			payload = new ActivationPayloadV1(entropy, capability_level);
		} catch (Exception e) {
			return "";
		}

		Vector<ActivationPayloadV1> payloads = new Vector<ActivationPayloadV1>();
		payloads.addElement(payload);

		ActivationCode activation = null;
		try {
			activation = new ActivationCode(payloads);
		} catch (Exception e) {
			return "";
		}

		return activation.getActivationCode(1);
	}

	/**
	 * Legacy codes always report capability 1; otherwise this returns the first payload's level,
	 * or -1 if there is none.
	 */
	public int getMobilePassCapabilityLevel() {
		if (isLegacy()) {
			return 1;
		}
		ActivationPayloadV1 payload = 
		(ActivationPayloadV1)getPayload(1);
		if (payload == null) {
			return -1;
		}
		return payload.getCapability();
	}

	/**
	 * Legacy codes return the decoded array held in entropy; others return a copy from payload 1,
	 * which is always 10 bytes long.
	 */
	public byte[] getEntropy() {
		if (isLegacy()) {
			return getLegacyEntropy();
		}
		ActivationPayloadV1 payload = 
		(ActivationPayloadV1)getPayload(1);
		if (payload == null) {
			return null;
		}
		return payload.getEntropy();
	}

	/**
	 * Round-trips the ten bytes 13..22 with capability 14 through both code forms and back,
	 * returning null on success or a message naming the first failed check.
	 */
	public static String localUnitTests() throws NoSuchAlgorithmException,
			MPErr {
		byte[] temp = new byte[10];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = (byte) (13 + i);
		}

		ActivationPayloadV1 payload = null;
		try {
			payload = new ActivationPayloadV1(temp, 14);
		} catch (Exception e) {
			return "Failed to produce payload V1: " + e;
		}

		Vector<ActivationPayloadV1> payloads = new Vector<ActivationPayloadV1>();
		payloads.addElement(payload);

		ActivationCode activation = null;
		try {
			activation = new ActivationCode(payloads);
		} catch (Exception e) {
			return "Failed to produce activation code: " + e;
		}

		if (activation.getCodeVersion() != 1) {
			return "getCodeVersion failed";
		}

		String legacyActivationCode = activation.getActivationCode(0);

		String v1ActivationCode = activation.getActivationCode(getHighestCapableVersion());

		try {
			activation = new ActivationCode(legacyActivationCode);
		} catch (Exception e) {
			return "Failed to read activation code: " + e;
		}

		if (!activation.isLegacy()) {
			return "Failed to indentify legacy activation code";
		}

		byte[] legacy_entropy = activation.getLegacyEntropy();
		if (legacy_entropy == null) {
			return "Failed to read legacy entropy";
		}
		if (legacy_entropy.length != 10) {
			return "Failed to read legacy entropy";
		}
		for (int i = 0; i < 10; i++) {
			if (temp[i] != legacy_entropy[i]) {
				return "Echoed legacy entropy doesn't match";
			}
		}

		try {
			activation = new ActivationCode(v1ActivationCode);
		} catch (Exception e) {
			return "Failed to read activation code: " + e;
		}

		if (activation.isLegacy()) {
			return "Failed to indentify non-legacy activation code";
		}

		payload = (ActivationPayloadV1) activation.getPayload(1);
		if (payload == null) {
			return "Failed to read version 1 payload";
		}

		byte[] entropy = payload.getEntropy();
		if (entropy == null) {
			return "Failed to read version 1 entropy";
		}
		if (entropy.length != 10) {
			return "Failed to read version 1 entropy " + entropy.length;
		}

		for (int i = 0; i < 10; i++) {
			if (temp[i] != entropy[i]) {
				return "Echoed version 1 entropy doesn't match";
			}
		}

		if (payload.getCapability() != 14) {
			return "Echoed version 1 MP capability level doesn't match";
		}

		return null;
	}

	public static int getHighestCapableVersion() {
		return HIGHEST_CAPABILITY;
	}
}
