package com.drametix.mpsdk.dskpp;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 implementation using HMAC with SHA-256.
 */
public class PBKDF2_SHA256 implements IPBKDF2
{

    /**
     * Perform key derivation on raw bytes.
     * 
     * @param password
     * @param salt
     * @param iterationCount
     * @param keyLengthBytes
     */
    @Override
    public byte[] doPBKDF2(byte[] password, byte[] salt, int iterationCount, int keyLengthBytes)
    {

        // Initialization, firstly create a Mac object to do all the job
        Mac hmac256 = new HMac(new SHA256Digest());

        // Keyed once with the password. F calls reset, which clears buffered input but keeps this
        // key.
        hmac256.init(new KeyParameter(password));

        int macSize = hmac256.getMacSize();
        // With keyLengthBytes 40 and macSize 32: l 2, r 8, so the second block contributes 8
        // bytes. keyLengthBytes 0 gives an empty result.
        int l = (int)Math.ceil((double)keyLengthBytes / (double)macSize);
        int r = keyLengthBytes - (l - 1) * macSize;
        byte[] T = new byte[keyLengthBytes];
        int destPos = 0;
        for (int i = 0; i < l; i++)
        {
        	int m = macSize;
        	if ( i == l-1 )
        	{
        		m = r;
        	}
            byte[] Ti = F(hmac256, salt, iterationCount, i + 1);
        	System.arraycopy(Ti, 0, T, destPos, m);
            destPos += m;
        }
        return T;
    }

    /**
     * PBKDF2 F function.
     * 
     * @param hmac256 
     * @param decodedSalt
     * @param iterationCount
     * @param blockIndex
     * 
     * @return byte[]
     */
    private byte[] F(Mac hmac256, byte[] decodedSalt, int iterationCount, int blockIndex)
    {
    	int macSize = hmac256.getMacSize();
        byte[] output = new byte[macSize];

        byte[] digest = new byte[macSize];

        // Clears the digest left buffered by the previous block's final update.
        hmac256.reset();
        // The first round MACs salt followed by INT(blockIndex), and this order must not change.
        hmac256.update(decodedSalt, 0, decodedSalt.length);
        
        byte[] temp = INT(blockIndex);
		
        hmac256.update(temp, 0, temp.length);

        for (int i = 0; i < iterationCount; i++)
        {
            hmac256.doFinal(digest, 0);
            // Xor the currently calculated digest value into our output
            for (int k = 0; k < macSize; k++)
            {
                output[k] ^= digest[k];
            }
            // doFinal resets the MAC, so feeding the digest back yields the next round's input.
            hmac256.update(digest, 0, macSize);
        }

        return output;
    }

    /**
     * Same big-endian 4-byte encoding as in DSKPP_PRF_SHA256.
     */
    private byte[] INT(int iter)
	{
		byte[] bb = new byte[4];

		bb[0] = (byte) (iter >> 24);
		bb[1] = (byte) (iter >> 16);
		bb[2] = (byte) (iter >> 8);
		bb[3] = (byte) (iter >> 0);

		return bb;
	}
}
