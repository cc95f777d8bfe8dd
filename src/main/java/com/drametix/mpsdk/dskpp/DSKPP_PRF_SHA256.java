package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DSKPP PRF SHA 256 implementation.
 */
public class DSKPP_PRF_SHA256 implements IDSKPP_PRF
{
	public final static String PRFURI = "urn:ietf:params:xml:ns:keyprov:dskpp:prf-sha256";

	/* (non-Javadoc)
     * @see com.drametix.mpsdk.dskpp.IDSKPP_PRF#doPrf(byte[], byte[], int)
     */
    @Override
    public byte[] doPrf(byte[] sharedSecret, byte[] seed, int requiredBytes) 
    throws MPErr
	{
		// The secret must be at least 16 bytes long. All three checks share one message, even when
		// the input is short rather than null.
		if ((sharedSecret == null) || (sharedSecret.length < 16))
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "One or more arguments to doPrf is invalid (null).");
		if ((seed == null) || (seed.length < 1))
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "One or more arguments to doPrf is invalid (null).");
		if (requiredBytes < 1)
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "One or more arguments to doPrf is invalid (null).");

		// Each block is one 32-byte HMAC-SHA256 output; the output length is in bytes
		int nr_blocks = (int)Math.ceil((double)requiredBytes / 32.0);

		// With requiredBytes 40: nr_blocks 2, last_block 1, last_block_bytes 8. Bytes 0-31 come from
		// block 1 and bytes 32-39 from the first 8 bytes of block 2.
		int last_block = nr_blocks - 1, last_block_bytes = requiredBytes - (last_block * 32);

		byte[] Key = new byte[requiredBytes];
		// Block numbers start at 1 in the HMAC input, which is why the call passes i + 1.
		short i = 0;
		byte[] hmac = null;
		int block_bytes = 0;
		int dest_ix = 0;

		// Loop through required blocks
		while (i < nr_blocks)
		{
			// Generate the block using its 1-based block number
			hmac = hmac_sha256(sharedSecret, seed, i + 1);

			// Select the number of bytes from the hmac
			block_bytes = (i == last_block) ? last_block_bytes : 32;

			dest_ix = i * 32;

			// Copy 
			System.arraycopy(hmac, 0, Key, dest_ix, block_bytes);

			i++;
		}

		return Key;
	}

	/**
	 * Computes HMAC-SHA256 over the 4-byte big-endian counter followed by the data.
	 * 
	 * @param keys
	 *            the HMAC key
	 * @param data
	 *            the bytes of data to hmac
	 * @param iter
	 *            the block counter
	 */
	public byte[] hmac_sha256(byte[] keys, byte[] data, int iter)
	{
		// Initialization, firstly create a Mac object to do all the job
		HMac mac256 = new HMac(new SHA256Digest());
		
		byte[] outputHmac = new byte[mac256.getMacSize()];
		
        // The counter goes before the seed, and changing that order changes every output block.
        byte[] temp = INT(iter);
		
		// A fresh HMac per call means no state carries over between blocks.
		mac256.init(new KeyParameter(keys));
		
		mac256.update(temp, 0, temp.length);
		mac256.update(data, 0, data.length);
		mac256.doFinal(outputHmac, 0);
		
		return outputHmac;
	}
	/**
	 * Four bytes, big-endian, e.g. 1 becomes 00 00 00 01.
	 */
	private byte[] INT(int iter)
	{
	   byte[] bytes = new byte[4];
	
		bytes[0] = (byte) (iter >> 24);
		bytes[1] = (byte) (iter >> 16);
		bytes[2] = (byte) (iter >> 8);
		bytes[3] = (byte) (iter >> 0);
	
		return bytes;
	}
}
