package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mputil.MPErr;

/**
 * DSKPP PRF implementation.
 */
public interface IDSKPP_PRF
{
	/**
	 * Returns requiredBytes bytes.
	 */
	public byte[] doPrf(byte[] sharedSecret, byte[] seed, int requiredBytes) 
		throws MPErr;
}
