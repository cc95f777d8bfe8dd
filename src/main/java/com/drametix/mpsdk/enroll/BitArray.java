/*
 * Holds a growable bit sequence packed most-significant bit first, so bit 0 is the top bit of byte
 * 0; size counts the valid bits, and theData may be larger. The base32 and base10 constructors and
 * every append method funnel into appendBit, while the integer, byte and base32 readers all build
 * on getBit. Out-of-range reads return false, 0 or null, and invalid writes are ignored, so misuse
 * shows up as missing or zero bits rather than exceptions.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mputil.MPBase32;

public class BitArray {
	private byte[] theData = null;
	private int size;

	public BitArray() {
		size = 0;
	}

	/**
	 * Keeps all bytes but counts only bitLength bits; null data, a non-positive length, or fewer
	 * than bitLength bits leave the array empty.
	 */
	public BitArray(byte[] data, int bitLength) {
		size = 0;
		if (data == null) {
			return;
		}
		if (bitLength <= 0) {
			return;
		}
		if (data.length * 8 < bitLength) {
			return;
		}
		theData = new byte[data.length];

		int i = 0;
		while (i < data.length) {
			theData[i] = data[i];

			i++;
		}

		size = bitLength;
	}

	/**
	 * Each character adds 5 bits through MPBase32.base32Lookup indexed from '0'; any non-base32
	 * character empties the whole array.
	 */
	public BitArray(String base32) {
		size = 0;
		if (base32 == null) {
			return;
		}
		base32 = base32.trim().toUpperCase();

		for (int count = 0; count < base32.length(); count++) {
			char base32Char = base32.charAt(count);

			if (MPBase32.IsBase32Char(base32Char)) {

				appendInteger(MPBase32.base32Lookup[(base32Char - '0')], 5);
			} else {

				size = 0;
				return;
			}
		}
	}

	/**
	 * A bitLength of 0 means the minimal binary width, e.g. "5" becomes 101. Unparsable text
	 * leaves the array empty, as do negative values or values too wide for bitLength.
	 */
	public BitArray(String base10, int bitLength) {
		size = 0;
		long value = 0L;
		try {
			value = Long.parseLong(base10);
		} catch (NumberFormatException e) {
			return;
		}
		if (bitLength == 0) {
			bitLength = Long.toString(value, 2).length();
		}

		appendLong(value, bitLength);
	}

	/**
	 * Returns null unless size is a multiple of 5; 100 bits give 20 characters.
	 */
	public String getBase32() {
		if (size % 5 != 0) {
			return null;
		}
		StringBuffer output = new StringBuffer();
		for (int count = 0; count < size; count += 5) {
			char base32 = MPBase32.GetBase32Char(getInteger(count, 5));
			output.append(base32);
		}
		return output.toString();
	}

	public String getBase10() {
		return Long.toString(getLong(0, size));
	}

	public int getLength() {
		return size;
	}

	public boolean getBit(int bitAddress) {
		if ((bitAddress < 0) || (bitAddress >= size)) {
			return false;
		}

		int bytePosition = bitAddress / 8;
		int bitPosition = 0;
		bitPosition = bitAddress % 8;

		// For bit 10, byte 1 is shifted right by 7-2 = 5, bringing its third-highest bit to the
		// bottom; masking with 1 makes sign extension harmless.
		byte b = (byte) ((byte) (theData[bytePosition] >> 7 - bitPosition) & 0x1);

		if (b > 0) {
			return true;
		}

		return false;
	}

	public void setBit(int bitAddress, boolean bitValue) {
		if ((bitAddress < 0) || (bitAddress >= size)) {
			return;
		}

		int bytePosition = bitAddress / 8;
		int bitPosition = 0;
		bitPosition = bitAddress % 8;

		byte value = (byte) (1 << 7 - bitPosition);
		byte byteValue = theData[bytePosition];
		if (bitValue) {
			byteValue = (byte) (byteValue | value);
		} else {
			byteValue = (byte) (byteValue & (value ^ 0xFFFFFFFF));
		}

		theData[bytePosition] = byteValue;
	}

	public BitArray getBitsA(int bitAddress, int length) {
		byte[] data = getBits(bitAddress, length);
		if (data == null) {
			return null;
		}

		return new BitArray(data, length);
	}

	/**
	 * Copies bit by bit into a fresh array so the result starts at bit 0 whatever the source
	 * alignment, then returns ceil(length/8) bytes with the unused low bits zero; 85 bits give 11
	 * bytes.
	 */
	public byte[] getBits(int bitAddress, int length) {
		if ((bitAddress < 0) || (bitAddress >= size)) {
			return null;
		}
		if (length <= 0) {
			return null;
		}
		if (bitAddress + length > size) {
			return null;
		}
		BitArray output = new BitArray();
		int outputLength = 0;
		for (int count = 0; count < length; count++) {
			boolean bit = getBit(bitAddress + count);
			output.appendBit(bit);
		}
		outputLength = length / 8;
		if (length % 8 != 0) {
			outputLength++;
		}
		byte[] byteDate = new byte[outputLength];
		for (int count = 0; count < outputLength; count++) {
			byteDate[count] = output.theData[count];
		}
		return byteDate;
	}

	/**
	 * Reads up to 32 bits most-significant first; a bad range returns 0, which cannot be told
	 * apart from a real zero.
	 */
	public int getInteger(int bitAddress, int length) {
		if ((bitAddress < 0) || (bitAddress >= size)) {
			return 0;
		}
		if (length <= 0) {
			return 0;
		}
		if (bitAddress + length > size) {
			return 0;
		}
		if (length > 32) {
			return 0;
		}
		int output = 0;
		for (int count = 0; count < length; count++) {
			boolean bit = getBit(bitAddress + count);
			if (bit) {
				output += (1 << length - count - 1);
			}
		}
		return output;
	}

	public long getLong(int bitAddress, int length) {
		if ((bitAddress < 0) || (bitAddress >= size)) {
			return 0L;
		}
		if (length <= 0) {
			return 0L;
		}
		if (bitAddress + length > size) {
			return 0L;
		}
		if (length > 64) {
			return 0L;
		}
		long output = 0L;
		for (int count = 0; count < length; count++) {
			boolean bit = getBit(bitAddress + count);
			if (bit) {
				output += (1L << length - count - 1);
			}
		}
		return output;
	}

	/**
	 * Appends nothing when input holds fewer than length bits, since the constructor then yields
	 * an empty array.
	 */
	public void appendBits(byte[] input, int length) {
		BitArray bits = new BitArray(input, length);

		appendBits(bits);
	}

	public void appendInteger(int value, int length) {
		if (value < 0) {
			return;
		}
		if (length <= 0) {
			return;
		}
		// Values that do not fit are dropped silently: 31 fits in 5 bits, but 32 does not.
		if (value > maxValue(length)) {
			return;
		}
		for (int count = 0; count < length; count++) {
			boolean bit = false;
			if ((1 << length - 1 - count & value) != 0) {
				bit = true;
			}
			appendBit(bit);
		}
	}

	public void appendLong(long value, int length) {
		if (value < 0L) {
			return;
		}
		if (length <= 0) {
			return;
		}
		if (value > maxValue(length)) {
			return;
		}
		for (int count = 0; count < length; count++) {
			boolean bit = false;
			if ((1L << length - 1 - count & value) != 0L) {
				bit = true;
			}
			appendBit(bit);
		}
	}

	public void appendBit(boolean bit) {
		if (theData == null) {
			theData = new byte[32];
		}

		if (size == theData.length * 8) {
			byte[] growTheData = new byte[theData.length + 16];
			for (int count = 0; count < theData.length; count++) {
				growTheData[count] = theData[count];
			}
			theData = growTheData;
		}

		// size must grow before setBit, because setBit ignores addresses at or beyond size.
		// Writing false explicitly also clears bits left behind when a failed base32 parse reset
		// size to 0.
		setBit(++size - 1, bit);
	}

	public void appendBits(BitArray bits) {
		for (int count = 0; count < bits.getLength(); count++) {
			appendBit(bits.getBit(count));
		}
	}

	@Override
	public String toString() {
		String result = "BitArray: ";
		for (int count = 0; count < size; count++) {
			if (getBit(count)) {
				result = result + "1";
			} else {
				result = result + "0";
			}
		}
		return result;
	}

	/**
	 * Gives 2^length - 1 by shifting in ones, e.g. 31 for length 5.
	 */
	private long maxValue(int length) {
		long value = 1L;
		for (int count = 0; count < length - 1; count++) {
			value = (value << 1) + 1L;
		}
		return value;
	}
}
