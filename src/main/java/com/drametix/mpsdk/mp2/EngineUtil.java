/*
 * Converts bytes to a string with ISO-8859-1, which maps every byte to the character of the same
 * code, so none is lost: 0x41 0x31 give "A1".
 */
package com.drametix.mpsdk.mp2;

import java.nio.charset.StandardCharsets;

/**
 * Helpers of the MP2 engine.
 */
final class EngineUtil {

	/**
	 * One byte a character: the decrypted MP2 seed bytes give back the seed's hex text.
	 */
	static String bytesToString(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	private EngineUtil() {
	}
}
