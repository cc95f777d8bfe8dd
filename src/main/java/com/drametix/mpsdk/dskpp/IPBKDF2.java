/*
 * Contract for PBKDF2 key derivation, which PBKDF2_SHA256 implements with HMAC-SHA256.
 */
package com.drametix.mpsdk.dskpp;

/**
 * PBKDF2 implementation.
 */
public interface IPBKDF2
{

    public byte[] doPBKDF2(byte[] password, byte[] salt, int iterationCount,
        int keyLengthBytes);

}
