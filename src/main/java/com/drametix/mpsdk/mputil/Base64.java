/*
 * Encodes bytes to base64 text and decodes it back, mapping malformed input to null.
 */
package com.drametix.mpsdk.mputil;

/**
 * Standard base64 (RFC 4648, with padding and no line breaks) over java.util.Base64.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Returns null when the text is not base64.
	 */
	public static byte[] decode(String str)
	{
		try
		{
			// The basic decoder rejects line breaks and any character outside the alphabet with
			// IllegalArgumentException.
			return java.util.Base64.getDecoder().decode(str);
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
	}

	public static boolean isBase64(String str)
	{
		return str != null && decode(str) != null;
	}

	private Base64()
	{
	}
}
