package com.drametix.mpsdk.mp2;

/**
 * Helpers of the MP2 engine.
 */
final class EngineUtil {

	/**
	 * One byte a character: the decrypted MP2 seed bytes give back the seed's hex text.
	 */
	static String bytesToString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length);
		for (byte b : data)
			sb.append((char) (b & 0xFF));
		return sb.toString();
	}

	private EngineUtil() {
	}
}
