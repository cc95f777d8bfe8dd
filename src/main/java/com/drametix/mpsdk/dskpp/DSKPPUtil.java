package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPUtil;

import java.util.Vector;

/**
 * Utility class for various functions used by MP domain.
 */
public class DSKPPUtil
{

	/**
	 * Converts a hex string to a string using the platform default charset.
	 * 
	 * @param hexValue
	 * @return converted string
	 * @throws MPErr
	 */
	public static String hexDecode(String hexValue)
		throws MPErr
	{
		// Null passes straight through as null rather than raising an error. An empty string
		// passes isHex because it has no characters to reject.
		if (hexValue == null)
			return null;
		// Ensure it is valid hex
		if (isHex(hexValue) == false)
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER,
				"Provided string is not a hexadecimal number");
		return new String(MPUtil.hexStr2ByteArray(hexValue));
	}

	/**
	 * Converts a string (platform default charset) to hex.
	 * 
	 * @param plaintext
	 * @return converted hexadecimal value
	 */
	public static String hexEncode(String plaintext)
	{
		if (plaintext == null)
			return null;
		return MPUtil.byteArray2HexStr(plaintext.getBytes());
	}

	/**
	 * Validate that the version is of <major>.<minor> format
	 * 
	 * @param version
	 * @return true if valid version string
	 */
	public static boolean validateVersion(String version)
		throws MPErr
	{
		MPUtil.checkStrNotEmpty(version);
		String[] versionList = parseVersion(version);
		// Exactly two parts, so a bare "1" is rejected as a version.
		if (versionList.length != 2)
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "DSKPPUtil.validateVersion() - version is not <major>.<minor> format");
		try
		{
			for (int i = 0; i < versionList.length; i++)
			{
				// parseInt accepts a leading sign, so "-1.+2" validates.
				Integer.parseInt(versionList[i]);
			}
		}
		catch (NumberFormatException nfe)
		{
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "DSKPPUtil.validateVersion() - the major and minor numbers MUST be integers. " + nfe.getMessage());
		}
		return true;
	}

	private static String[] parseVersion(String version)
	{
		int start = 0;
		int toPos = 0;
		// The trailing dot lets the loop pick up the last part. Empty parts are kept, so "1.2"
		// gives ["1","2"], "1..2" gives ["1","","2"], and ".1" gives ["","1"], which fail
		// validation.
		version = version + ".";
		Vector<String> numVer = new Vector<String>();
		try
		{
			int len = version.length();
			while (start < len && (toPos = version.indexOf(".", start)) >= start)
			{
				numVer.addElement(version.substring(start, toPos));
				start = toPos + 1;
			}
		}
		catch (Throwable e)
		{

		}
		String[] sepVer = new String[numVer.size()];
		numVer.copyInto(sepVer);
		return sepVer;
	}

	/**
	 * Check if passed in string is a hexadecimal number or not.
	 * 
	 * @param hexValue
	 * @return true if hexadecimal
	 */
	private static boolean isHex(String hexValue)
	{
		char chData[] = hexValue.toCharArray();
		for (int c = 0; c < chData.length; c++)
		{
			if (Character.digit(chData[c], 16) == -1)
				return false;
		}
		return true;
	}
}
