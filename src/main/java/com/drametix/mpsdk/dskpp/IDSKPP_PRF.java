package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mputil.MPErr;

/**
 * DSKPP PRF implementation.
 */
public interface IDSKPP_PRF
{
	/**
	 * DSKPP_PRF_SHA256 returns requiredBits bytes, not bits.
	 */
	public byte[] doPrf(byte[] sharedSecret, byte[] seed, int requiredBits) 
		throws MPErr;
}
