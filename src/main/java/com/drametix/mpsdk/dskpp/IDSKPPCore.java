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
	boolean Initialize(IDOMParser domParser);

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
	 * @param dskppVersion
	 * @param headers
	 * @param xmlMsg
	 * @return parsed DSKPP data
	 * @throws MPErr
	 */
	IDSKPPData parseMsg(String dskppVersion, Hashtable<String, String> headers, String xmlMsg)
	throws MPErr;

    /**
     * Encrypts a nonce using the given key.
     * @param keyB64Str Base64 encoded key to encrypt with
     * @param nonceB64Str Base64 encoded nonce
     * @param encFuncUri canonicalized algorithm URI
     * @return Base64 encoded encrypted nonce
     * @throws MPErr
     */
    String encryptNonce(String keyB64Str, String nonceB64Str, String encFuncUri)
    throws MPErr, GeneralSecurityException;

    /**
     * Decrypts a nonce using the given key.
     * @param keyB64Str Base64 encoded key to decrypt with
     * @param nonceB64Str Base64 encoded nonce
     * @param encFuncUri canonicalized algorithm URI
     * @return Base64 encoded decrypted nonce
     * @throws MPErr
     */
    String decryptNonce(String keyB64Str, String nonceB64Str, String encFuncUri)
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
     * Derive keys from the server's key, the server's nonce and the client's
     * nonce. 
     * 
     * @param serverKeyB64Str key from the server
     * @param serverNonceB64Str nonce from the server
     * @param clientNonceB64Str nonce from the client, the PRF key
     * @param keyLength num bytes of generated keys
     * @param prfAlgo Signing Algorithm URI
     * @return derived keys
     * @throws MPErr
     */
    public String[] deriveKeys(String serverKeyB64Str, String serverNonceB64Str, String clientNonceB64Str, int keyLength, String prfAlgo)
    throws MPErr;

    /**
     * Compute the MPBIN AUTH data from the user diversifier.
     * @param clientId
     * @param authCode
     * @param iterationCount
     * @param serverKey
     * @param serverNonce
     * @param clientNonce
     * @param serverUrl
     * @param macAlgorithm
     * @return authentication data
     */
    public String calculateAuthData(String clientId, 
                                    String authCode, 
                                    int iterationCount, 
                                    String serverKey, 
                                    String serverNonce, 
                                    String clientNonce,
                                    String serverUrl, 
                                    String macAlgorithm)
    throws MPErr;
}
