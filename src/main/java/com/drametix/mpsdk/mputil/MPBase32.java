/*
 * Encodes bytes to base32 text and back by streaming bits through an int buffer, five bits per
 * character and eight per byte; decoding ignores case and skips characters outside the alphabet.
 */
package com.drametix.mpsdk.mputil;

/**
 * Base32 with RFC 4648's upper-case alphabet A-Z, 2-7 and no padding: 10 bytes give 16 characters.
 */
public class MPBase32
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/**
	 * Indexed by c - '0' for '0' to 'Z'; 255 marks a character that is not base32.
	 */
	public static final int[] base32Lookup = new int['Z' - '0' + 1];

	static
	{
		// Every slot starts as 255, so the digits 0, 1, 8, 9 and the symbols between '9' and 'A'
		// read as not base32.
		java.util.Arrays.fill(base32Lookup, 255);
		for(int i = 0; i < ALPHABET.length(); i++)
			base32Lookup[ALPHABET.charAt(i) - '0'] = i;
	}

	public static boolean IsBase32Char(char c)
	{
		return c >= '0' && c <= 'Z' && base32Lookup[c - '0'] != 255;
	}

	public static char GetBase32Char(int value)
	{
		return ALPHABET.charAt(value & 31);
	}

	public static String encode(byte[] data)
	{
		StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
		int buffer = 0;
		int bits = 0;
		for(byte b : data)
		{
			// Only the low bits of buffer are read, so older bits pushed past the top of the int
			// do no harm.
			buffer = (buffer << 8) | (b & 0xFF);
			bits += 8;
			while(bits >= 5)
			{
				bits -= 5;
				sb.append(GetBase32Char(buffer >> bits));
			}
		}
		if(bits > 0)
			sb.append(GetBase32Char(buffer << (5 - bits)));
		return sb.toString();
	}

	/**
	 * Bits left over past the last whole byte are dropped, so 16 characters give 10 bytes.
	 * Characters that are not base32 are skipped.
	 */
	public static byte[] decode(String str)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for(int i = 0; i < str.length(); i++)
		{
			char c = Character.toUpperCase(str.charAt(i));
			if(!IsBase32Char(c))
				continue;
			buffer = (buffer << 5) | base32Lookup[c - '0'];
			bits += 5;
			if(bits >= 8)
			{
				bits -= 8;
				// write keeps only the low 8 bits, which are the byte just completed.
				out.write(buffer >> bits);
			}
		}
		return out.toByteArray();
	}

	private MPBase32()
	{
	}
}
