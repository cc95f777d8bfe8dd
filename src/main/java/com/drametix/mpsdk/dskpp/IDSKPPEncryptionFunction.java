package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mputil.MPErr;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;

/**
 * Interface for DSKPP encryption.
 */
public interface IDSKPPEncryptionFunction
{
    //-----------------------------------------------------------
    //  CONSTANTS 
    //-----------------------------------------------------------

    /**
     * The XMLENC algorithm to use with this encrypter.
     */
    public final static String ENCFUNCURI = "http://www.w3.org/2001/04/xmlenc#rsa_1_5";
    
    //-----------------------------------------------------------
    //  METHODS 
    //-----------------------------------------------------------

    /**
     * Encrypts a block of data using the given key.
     *
     * @param data The data to encrypt.
     * @return The encrypted data.
     * @exception GeneralSecurityException, BadPaddingException
     */
    public byte[] Encrypt(byte[] data)
    throws GeneralSecurityException, BadPaddingException;

    /**
     * Decrypts a block of data using the given key.
     *
     * @param data The data to decrypt.
     * @return The decrypted data.
     * @exception MPErr
     */
    public byte[] Decrypt(byte[] data)
    throws MPErr;

    /**
     * Takes a Base64 encoded private key and public key for
     * a given keypair, and constructs instances of the public and private keys
     * to be used in the object's operation.
     *
     * @param publicKey  Base64 encoding of public key for RSA operation.
     * @param privateKey Base64 encoding of private key for RSA operation.
     * @see #GenerateKeys
     *
     * @exception GeneralSecurityException
     */
    public void GenerateKeysFromData(String publicKey, String privateKey)
    throws GeneralSecurityException;

    /**
     * Generates an RSA keypair and stores it as instance variables.
     *
     *
     * @param KeyBitLength The bit length (i.e. security) of the generated keys.
     * @see #GenerateKeysFromData
     *
     * @exception GeneralSecurityException
     */
    public void GenerateKeys(int KeyBitLength)
    throws GeneralSecurityException;

    //-----------------------------------------------------------
    //  PROPERTIES 
    //-----------------------------------------------------------

    /**
     * Gets the public key of an RSA keystring.
     *
     * @return A base64 encoded representation of the public key
     * @exception MPErr
     */
    public String getPublic() throws MPErr;

    /**
     * Gets the private key of an RSA keystring.
     *
     * @return A base64 encoded representation of the private key
     * @exception MPErr
     */
    public String getPrivate() throws MPErr;

}
