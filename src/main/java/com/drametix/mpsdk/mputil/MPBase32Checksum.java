package com.drametix.mpsdk.mputil;

/**
 * Appends and checks a single base-32 checksum character computed from the character codes of the
 * text.
 */
public class MPBase32Checksum 
{

	public static String addChecksum(String str)
	{
		if(str == null || str.trim().length() == 0)
			return str;
		
		return str + getChecksumChar(str);
	}
	
	/*
	 * Checksum over the character codes, each weighted by its 1-based position:
	 *     C = (1 * c1 + 2 * c2 + 3 * c3 + ...) mod 32
	 */
	public static String getChecksumChar(String drameTixIdNoChecksum)
	{
		if(drameTixIdNoChecksum == null || drameTixIdNoChecksum.trim().length() == 0)
			return drameTixIdNoChecksum;
		
		int ck = 0;
		int weight = 0;
		for(int i = 0; i < drameTixIdNoChecksum.length(); i++)
		{
			// Weights start at 1 for the first character. For example, "AB" gives 65*1 + 66*2 =
			// 197, and 197 mod 32 = 5.
			weight++;
			ck += drameTixIdNoChecksum.charAt(i) * weight;
		}
		
		return new String(new char[] { MPBase32.GetBase32Char(ck % 32) });			
	}	
	
	public static String validateAndNormalize(String drameTixIdWithChecksum)
	{
		if(drameTixIdWithChecksum == null || drameTixIdWithChecksum.trim().length() == 0)
			return drameTixIdWithChecksum;

		// Upper-casing first means lower-case input is accepted.
		String sni = drameTixIdWithChecksum.toUpperCase();
		
		StringBuffer sb = new StringBuffer();
		
		int ck = 0;
		int count = 0;
		int num = 0;
		for(int i = 0; i < sni.length(); i++)
		{			
			char c = sni.charAt(i);
			
			// map digits that look like letters
			if(c == '0')
				c = 'O';
			else if(c == '1')
				c = 'I';
			
			if(MPBase32.IsBase32Char(c))
			{
				num = MPBase32.base32Lookup[c - '0'];
				
				// Only base-32 characters advance count, so other characters are skipped without
				// shifting the block. Weights restart at 1 in each block of four.
				int mod = count % 5;
				
				// every fifth character is the checksum of the preceding four
				if(mod == 4)
				{
					if(num != ck % 32)
						return null;
					
					ck = 0;
				}
				else
				{
					if(num == 255)
						return null;
					else
					{
						// add up during the current block
						sb.append(c);
					
						ck += c * (mod + 1);
					}
				}
			
				count++;
			}			
		}
		
		// Holds the data characters only, with checksum characters removed. A mismatch returns
		// null instead.
		return sb.toString();
	}
	
	private MPBase32Checksum()
	{
		
	}
}
