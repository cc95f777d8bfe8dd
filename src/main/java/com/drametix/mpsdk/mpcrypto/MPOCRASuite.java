package com.drametix.mpsdk.mpcrypto;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPUtil;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class implements OCRA (OATH Challenge Response Algorithm).
 */
public class MPOCRASuite 
{
	/**
	 * Helper class is not instantiable.
	 */
	private MPOCRASuite() 
	{
	}

	/**
	 * This method returns the number of seconds elapsed between January 1st
	 * of the given year (GMT) and the current time.
	 * 
	 * @param yearStart
	 *            the year whose first day is the starting point
	 * 
	 * @return a long value representing the number of seconds since the
	 *         start of the given year
	 */
	public static long secondsSince(int yearStart) 
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		Calendar calTimeZero = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calTimeZero.set(Calendar.YEAR, yearStart);
		calTimeZero.set(Calendar.MONTH, 0);
		calTimeZero.set(Calendar.DAY_OF_MONTH, 1);
		calTimeZero.set(Calendar.HOUR, 0);
		calTimeZero.set(Calendar.MINUTE, 0);
		calTimeZero.set(Calendar.SECOND, 0);
		calTimeZero.set(Calendar.AM_PM, Calendar.AM);
		
		long msSinceAsLong = cal.getTime().getTime() - calTimeZero.getTime().getTime();
		
		return msSinceAsLong / 1000;
	}
	
	/**
	 * This method generates an OCRA HOTP value for the given set of parameters.
	 * 
	 * @param ocraSuite
	 *            the OCRA suite to use to compute the OCRA value
	 * @param keyAsByteArray
	 *            the shared secret
	 * @param counter
	 *            the counter that changes on a per use basis (HEX encoded)
	 * @param question
	 *            the challenge question (decimal for numeric questions, text
	 *            for alphanumeric questions)
	 * @return a String representing the OCRA HOTP value
	 */
	public static String generateOCRA(String ocraSuite, byte[] keyAsByteArray, String counter, String question) throws MPErr, GeneralSecurityException, NoSuchAlgorithmException 
	{
		// The OCRA suite will look like this :
		// OCRA-1:HOTP-SHA256-8:C-QN08-P64
		String ocraSuiteLC = ocraSuite.toLowerCase();
		// The suite must contain ':' at least twice. The text between the first two, e.g.
		// ":HOTP-SHA256-8", gives the digit count after its last '-'.
		int ocraSuiteAsByteArrayLength = ocraSuite.getBytes().length;

		// We don't support suites that don't use SHA256
		if (ocraSuiteLC.indexOf("sha256") <= 0)
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "ocraSuiteLC.indexOf(\"sha256\") <= 0");

		// We need to split our ocraSuite into the different building blocks
		String cryptoFunction = ocraSuite.substring(ocraSuite.indexOf(":"), ocraSuite.indexOf(":", ocraSuite.indexOf(":") + 1));

		// Let's parse first "HOTP-SHA256-8"
		int numberOfDigits = Integer.parseInt(cryptoFunction.substring(cryptoFunction.lastIndexOf('-') + 1, cryptoFunction.length()));
		int counterLength = 0;

		// Let's parse the "C" block of the suite - "C-QN08"
		int cIndex = ocraSuiteLC.indexOf(":c");
		int includeC = 0;
		if (cIndex > 1) 
		{
			includeC = 1;
			counterLength = 8;
			// The counter is left-padded to 16 hex digits, filling the 8 bytes reserved for it,
			// e.g. "1A" becomes "000000000000001A". Longer counters do not fit those 8 bytes.
			while (counter.length() < 16)
				counter = "0" + counter;
		}

		// Let's parse the "QN" block of the suite - "C-QN08"
		int question_block_index = ocraSuiteLC.indexOf(":q");
		// Suites written like "C-QN08" put the question block after '-' rather than ':'.
		if (question_block_index <= 1)
			question_block_index = ocraSuiteLC.indexOf("-q");
		String hexQuestion = "";
		int questionLength = 0;
		if (question_block_index > 1) 
		{
			// We accept only QN and QA types, so we proceed given the type.
			char questionType = ocraSuiteLC.charAt(question_block_index + "-q".length());
			switch (questionType) 
			{
			case 'n':
				// We convert the Human readable text input into an
				// hexadecimal string
				BigInteger bigIntegerQuestion = new BigInteger(question, 10);
				// For example, "12345678" becomes "BC614E".
				hexQuestion = bigIntegerQuestion.toString(16).toUpperCase();
				break;
			case 'a':
				hexQuestion = MPUtil.byteArray2HexStr(question.getBytes());
				break;
			default:
				// We do not recognize the question type
				throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "Unknown ocraSuite type");
			}

			// Pad the question with zeros up to 128 bytes
			while (hexQuestion.length() < 256) 
			{
				// Right-padding to 256 hex digits (128 bytes) also makes an odd-length value like
				// "A" even, leaving that digit in the high nibble. Questions above 128 bytes do
				// not fit.
				hexQuestion += "0";
			}

			// Setting the length of the question to 128 bytes
			questionLength = 128;
		}

		int dli = 0;
		// No data input block is handled
		int dataLen = 0;

		// No PIN/password block is handled
		int psi = 0;

		// Separator byte between the suite and the following data
		int sSep = 1;

		// Build the byte array needed for the HMAC function
		byte[] bArray = new byte[ocraSuiteAsByteArrayLength + counterLength + questionLength + psi + dataLen + dli + sSep];

		// Copy the OCRA suite to the array
		byte[] ocraSuiteBytes = ocraSuite.getBytes();
		// The layout is suite bytes, one 0x00, 8 counter bytes, then 128 question bytes.
		// "OCRA-1:HOTP-SHA256-8:C-QN08-P64" gives 31+1+8+128 = 168 bytes.
		for (int index = 0; index < (ocraSuiteBytes).length; index++) 
		{
			bArray[index] = ocraSuiteBytes[index];
		}
		bArray[ocraSuiteBytes.length] = 0;

		// Copy the Counter to the array
		if (includeC > 0) 
		{
			byte[] counterBytes = MPUtil.hexStr2ByteArray(counter);
			for (int index = 0; index < counterBytes.length; index++) 
			{
				bArray[index + ocraSuiteAsByteArrayLength + sSep] = counterBytes[index];
			}
		}

		// Copy the question to the array
		if (hexQuestion.length() > 0) 
		{
			byte[] questionBytes = MPUtil.hexStr2ByteArray(hexQuestion);
			for (int index = 0; index < questionBytes.length; index++) 
			{
				bArray[index + ocraSuiteAsByteArrayLength + sSep + counterLength] = questionBytes[index];
			}
		}

		// Compute hmac digest
		byte[] digest = MPHmac.doHmac(MPHmac.mp_hmac_type.mp_hmac_sha256, keyAsByteArray, bArray);

		// The low 4 bits of the last byte pick an offset of 0..15, so reading offset..offset+3
		// stays inside the 32-byte SHA-256 digest.
		int offset = digest[digest.length - 1] & 0xf;
		// Masking the top byte with 0x7f keeps binCode non-negative, so the modulo below never
		// yields a negative OTP.
		int binCode = (digest[offset] & 0x7f) << 24 | 
					  (digest[offset + 1] & 0xff) << 16 | 
					  (digest[offset + 2] & 0xff) << 8 | 
					  (digest[offset + 3] & 0xff);
		
		//
		// compute otp
		String otp = Integer.toString(binCode % DIGITS_POWER[numberOfDigits]);
		// Leading zeros restore the fixed width, e.g. 8 digits and 1234 give "00001234".
		while (otp.length() < numberOfDigits) 
			otp = "0" + otp;
		
		return otp;
	}
		
	/**
	 * Indexed by digit count, so numberOfDigits must be 0..8; 9 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static private final int[] DIGITS_POWER = {1,10,100,1000,10000,100000,1000000,10000000,100000000};
}
