package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.Base64;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.xml.IDOMParser;

import java.security.GeneralSecurityException;
import java.util.Hashtable;

/** The main interface for the DSKPP core functions. */
public class DSKPPCore implements IDSKPPCore
{
	/**
	 * Stays null until Initialize succeeds, and formatMsg and parseMsg then fail with MPErr 7.
	 */
	private DSKPPXML mParser = null;
	
	/** Create and initialise the core interface with the DOM parser. */
	public boolean Initialize(IDOMParser domParser)
	{
		try
		{
			this.mParser = new DSKPPXML(domParser);
			return true;
		}
		catch (Exception e)
		{
			// Failure shows only in the return value. mParser stays null, so later message calls
			// throw.
			return false;
		}
	}
	
	/** Formats the specified data into a valid DSKPP message. */
	public String formatMsg(String dskppVersion, IDSKPPData data) throws MPErr
	{
		if (this.mParser == null)
		{
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "DSKPPCore.formatMsg() - XML Parser is not initialised.");
		}
		return this.mParser.formatMsg(dskppVersion, data);
	}
	
	/** Parses the specified DSKPP message and returns an instance of the relevant object. */
	public IDSKPPData parseMsg(String dskppVersion, Hashtable<String, String> headers, String xmlMsg) throws MPErr
	{
		if (this.mParser == null)
		{
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "DSKPPCore.parseMsg() - XML Parser is not initialised.");
		}
		return this.mParser.parseMsg(dskppVersion, headers, xmlMsg);
	}
	
	/** Encrypts the specified nonce using the public key and algorithm provided. */
	public String encryptNonce(String publicKey, String nonce, String alg) throws MPErr, GeneralSecurityException
	{
		IDSKPPEncryptionFunction ef = DSKPPEncryptionFactory.getInstance(alg);
		// Only the public key is loaded and the private key is cleared, so this instance can
		// encrypt but not decrypt.
		ef.GenerateKeysFromData(publicKey, null);
		// The nonce arrives and leaves as base64, and the RSA step works on the decoded bytes.
		return Base64.encode(ef.Encrypt(Base64.decode(nonce)));
	}
	
	/** Decrypts the specified nonce using the private key and algorithm provided. */
	public String decryptNonce(String privateKey, String encnonce, String alg) throws MPErr, GeneralSecurityException
	{
		IDSKPPEncryptionFunction ef = DSKPPEncryptionFactory.getInstance(alg);
		// Only the private key is loaded, and the public key is cleared.
		ef.GenerateKeysFromData(null, privateKey);
		return Base64.encode(ef.Decrypt(Base64.decode(encnonce)));
	}
	
	/** Calculates the encrypted and base 64 encoded authentication data using the specified data. */
	public String calculateAuthData (String authToken, String oTP, int nIterCount, String saltTail, String serverNonce, String saltHead, String serverUrl, String prf) throws MPErr
	{
		try
		{
			// Auth token and OTP go in as the UTF-8 bytes of their hex encoding and the server URL
			// as its raw UTF-8 bytes, while salts and server nonce are base64-decoded. Any
			// exception here, including one from a null argument, becomes MPErr code 3.
			return DSKPPCrypto.calcAuthData(
					DSKPPUtil.hexEncode(authToken).getBytes("UTF-8"),
					DSKPPUtil.hexEncode(oTP).getBytes("UTF-8"),
					nIterCount,
					Base64.decode(saltTail),
					Base64.decode(serverNonce),
					Base64.decode(saltHead),
					serverUrl.getBytes("UTF-8"),
					prf);
		}
		catch (Exception e)
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, e.toString());
		}
	}
	
	/** Derives the encryption and HMAC keys using the specified data, returns them in base 64 encoded form. */
	public String[] deriveKeys(String serverKey, String serverNonce, String clientNonce, int nKeyLength, String prf) throws MPErr
	{
		return DSKPPCrypto.deriveKeys(
				Base64.decode(serverKey),
				Base64.decode(serverNonce),
				Base64.decode(clientNonce),
				nKeyLength,
				prf);
	}
	
	/** Creates the base64 encoded HMAC key confirmation using the specified data. */
	public String createKeyConfirmationMAC(String hMACKey, String[] messages, String hmacPRF) throws MPErr
	{
		return DSKPPCrypto.createKeyConfirmationMAC(
				Base64.decode(hMACKey),
				messages,
				hmacPRF);
	}

	/** Returns the default PRF used for authentication and key generation. */
	public String GetDefaultPRF()
	{
		return DSKPP_PRF_Factory.GetDefault();
	}

	/** Returns a list of all supported PRF algorithms for authentication and key generation. */
	public String[] GetSupportedPRF()
	{
		return DSKPP_PRF_Factory.GetSupported();
	}
	
	/** Returns the default encryption algorithm. */
	public String GetDefaultEncryption()
	{
		return DSKPPEncryptionFactory.GetDefault();
	}
	
	/** Returns a list of all supported encryption algorithms for nonce encryption. */
	public String[] GetSupportedEncryption()
	{
		return DSKPPEncryptionFactory.GetSupported();
	}
}
