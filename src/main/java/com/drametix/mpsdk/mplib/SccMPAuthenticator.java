/*
 * Generates one-time passwords from the configured token key, counter, length and algorithm. The
 * setters must run before genPwd, which reads all four fields on each call and never changes them,
 * so advancing the count is left to the caller.
 */
package com.drametix.mpsdk.mplib;

import com.drametix.mpsdk.mpcrypto.MPHmac;
import com.drametix.mpsdk.mpcrypto.MPOCRASuite;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPUtil;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Computes one password from a token key: an HOTP value (HMAC-SHA256 of the 8-byte big-endian
 * sequence count, dynamic truncation) for "HmacSHA256", or an OCRA value for an OCRA suite.
 */
class SccMPAuthenticator {
    private static final String OCRA_PREFIX = "OCRA-";

    private String mTokenKey = null;
    private long mSequenceCount = 0;
    private int mPasswordLength = 6;
    private String mCrypto = "HmacSHA256";

    void setTokenKey(String hexKey) { mTokenKey = hexKey; }
    void setSequenceCount(long count) { mSequenceCount = count; }
    void setPasswordLength(int length) { mPasswordLength = length; }
    void setCrypto(String crypto) { mCrypto = crypto; }

    /**
     * The challenge is used by OCRA suites only.
     */
    String genPwd(String challenge) throws MPErr, GeneralSecurityException {
        // mTokenKey must already be set, as hex text.
        byte[] key = MPUtil.hexStr2ByteArray(mTokenKey);

        if (mCrypto != null && mCrypto.startsWith(OCRA_PREFIX)) {
            // For OCRA the count goes in as lower-case hex without leading zeros, so 255 becomes
            // "ff".
            return MPOCRASuite.generateOCRA(mCrypto, key, Long.toHexString(mSequenceCount), challenge);
        }
        if (!"HmacSHA256".equals(mCrypto)) {
            throw new MPErr(MPLib.ERR_OP_FAILED, "SccMPAuthenticator unsupported crypto " + mCrypto);
        }

        byte[] digest = MPHmac.doHmac(MPHmac.mp_hmac_type.mp_hmac_sha256, key,
                ByteBuffer.allocate(8).putLong(mSequenceCount).array());
        // Dynamic truncation: the low 4 bits of the last byte pick an offset from 0 to 15, and the
        // 32-byte digest always has four bytes from there; masking the top bit keeps binCode
        // non-negative.
        int offset = digest[digest.length - 1] & 0xf;
        int binCode = (digest[offset] & 0x7f) << 24 |
                      (digest[offset + 1] & 0xff) << 16 |
                      (digest[offset + 2] & 0xff) << 8 |
                      (digest[offset + 3] & 0xff);
        // Ten to the power of the length: 6 gives 1,000,000, so binCode 1234567 yields 234567, and
        // binCode 42 yields "42", padded below to "000042".
        long modulus = 1;
        for (int i = 0; i < mPasswordLength; i++) modulus *= 10;

        StringBuilder otp = new StringBuilder(Long.toString(binCode % modulus));
        while (otp.length() < mPasswordLength) otp.insert(0, '0');
        return otp.toString();
    }
}
