package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.xml.IDOMParser;

import java.security.GeneralSecurityException;
import java.util.Hashtable;

/**
 * Interface defines all publicly accessible methods of the core DSKPP class.
 */
public interface IDSKPPCore
{

    /**
     * MIME type of DSKPP messages.
     */
    String MIME_TYPE = "application/dskpp+xml";

    /**
     * Initializes the core with the given XML DOM parser.
     */
	boolean Initialize(IDOMParser iis);

	/**
	 * Take DSKPP data and format it as a string.
	 * 
	 * @param VerNo
	 *            - version number of protocol
	 * @param msg
	 *            - DSKPP data
	 * @return XML formatted String
	 * @throws MPErr
	 */
	String formatMsg(String VerNo, IDSKPPData msg)
	throws MPErr;

	/**
	 * @param message
	 * @param Diag
	 * @param VerNo
	 * @return parsed DSKPP data
	 * @throws MPErr
	 */
	IDSKPPData parseMsg(String message, Hashtable<String, String> Diag, String VerNo)
	throws MPErr;

    /**
     * Encrypts a nonce using the given key.
     * @param nonceB64Str Base64 encoded nonce
     * @param keyB64Str Base64 encoded key to encrypt with
     * @param encFuncUri canonicalized algorithm URI
     * @return Base64 encoded encrypted nonce
     * @throws MPErr
     */
    String encryptNonce(String nonceB64Str, String keyB64Str, String encFuncUri)
    throws MPErr, GeneralSecurityException;

    /**
     * Decrypts a nonce using the given key.
     * @param nonceB64Str Base64 encoded nonce
     * @param keyB64Str Base64 encoded key to decrypt with
     * @param encFuncUri canonicalized algorithm URI
     * @return Base64 encoded decrypted nonce
     * @throws MPErr
     */
    String decryptNonce(String nonceB64Str, String keyB64Str, String encFuncUri)
    throws MPErr, GeneralSecurityException;

    /**
     * Creates a DSKPP-compliant MAC. <b>The key and messages
     * must be hex strings</b>.
     * @param key Hex encoded key to MAC with
     * @param messages Hex encoded message fragments to request
     * @param macAlgorithm
     * @return HEX encoded MAC
     * @throws MPErr
     */
    String createKeyConfirmationMAC(String key, String[] messages, String macAlgorithm)
    throws MPErr;

    /**
     * Returns the default PRF algorithm.
     * @return the default PRF
     */
    String GetDefaultPRF();

    /**
     * Returns all supported PRF algorithms.
     * @return array of supported algorithm URIs
     */
    String[] GetSupportedPRF();

    /**
     * Returns the default encryption algorithm.
     * @return the default encryption algorithm
     */
    String GetDefaultEncryption();

    /**
     * Returns a list of supported encryption algorithms.
     * @return array of supported algorithm URIs
     */
    String[] GetSupportedEncryption();

    /**
     * Derive keys from the given MP shared secret, the MP challenge and the
     * server's nonce. 
     * 
     * @param MPChlngB64Str challenge from the client
     * @param ServerNonceB64Str nonce from the server
     * @param Secret shared secret
     * @param KeyBitLength num bits of generated key
     * @param prfAlgo Signing Algorithm URI
     * @return derived keys
     * @throws MPErr
     */
    public String[] deriveKeys(String MPChlngB64Str, String ServerNonceB64Str, String Secret, int KeyBitLength, String prfAlgo)
    throws MPErr;

    /**
     * Compute the MPBIN AUTH data from the user diversifier.
     * @param DeviceSeed
     * @param Salt
     * @param IterationCount
     * @param MacAlgorithm
     * @param KeyType
     * @param KeyPackageFormat
     * @param ClientChlng
     * @param ServerNonce
     * @return authentication data
     */
    public String calculateAuthData(String DeviceSeed, 
                                    String Salt, 
                                    int IterationCount, 
                                    String MacAlgorithm, 
                                    String KeyType, 
                                    String KeyPackageFormat,
                                    String ClientChlng, 
                                    String ServerNonce)
    throws MPErr;
}
