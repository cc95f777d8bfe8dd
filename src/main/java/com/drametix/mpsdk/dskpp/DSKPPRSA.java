package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mputil.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

/** Implementation of the JCA RSA Asymmetric Block Cipher used for nonce encryption. */
public class DSKPPRSA implements IDSKPPEncryptionFunction
{
	RSAPrivateKey	m_privateKey = null;
	RSAPublicKey	m_publicKey = null;
	
	/**
	 * Null until GenerateKeys, GenerateKeysFromData or the two-key constructor runs.
	 */
	Cipher			m_cipher = null;
	
	/** Creates the encryption function; keys and cipher are set up later. */
	public DSKPPRSA() throws Exception 
	{
	}
	
	/** Initialises the encryption function providing keys. */
	public DSKPPRSA(RSAPublicKey publicKey, RSAPrivateKey privateKey) throws Exception 
	{
		m_publicKey = publicKey;
		m_privateKey = privateKey;
		// The "BC" provider must be registered, otherwise Cipher.getInstance throws.
		m_cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
	}
	
	/** Generates RSA keys, using the specified key size. */
	public void GenerateKeys(int keySize) throws GeneralSecurityException
	{
		KeyPairGenerator KPG = KeyPairGenerator.getInstance("RSA");
		KPG.initialize(keySize);
		KeyPair kp = KPG.genKeyPair();
		
		m_privateKey = (RSAPrivateKey)kp.getPrivate();
		m_publicKey  = (RSAPublicKey)kp.getPublic();
		m_cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
	}
	
	/** Loads RSA keys from base64 encoded X.509 public and PKCS#8 private key data. */
	public void GenerateKeysFromData(String publicKey,
			String privateKey) throws GeneralSecurityException {
		KeyFactory kf = KeyFactory.getInstance("RSA");

		// Both keys are reset first, so passing null for one clears any key loaded earlier.
		m_privateKey = null;
		if(privateKey != null) {
			m_privateKey = (RSAPrivateKey)kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
		}
		m_publicKey = null;
		if(publicKey != null)
		{
			m_publicKey = (RSAPublicKey)kf.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey)));
		}
		
		m_cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
	}
	
	/** Returns the public key, in a base64 encoded X.509 format string. */
	public String getPublic()
	{
		// Throws NullPointerException when no public key is loaded.
		return Base64.encode(this.m_publicKey.getEncoded());
	}

	/** Returns the private key, in a base64 encoded PKCS#8 format string. */
	public String getPrivate()
	{
		return Base64.encode(this.m_privateKey.getEncoded());
	}
	
	/** Encrypts the specified nonce (must not exceed the allowed size for RSA). */
	public byte[] Encrypt(byte[] bytes) throws GeneralSecurityException, BadPaddingException {
		// Returns null when input or public key is missing. PKCS#1 v1.5 padding limits input to
		// modulus size minus 11 bytes, so a 2048-bit key takes at most 245 bytes.
		if(bytes != null && m_publicKey != null) {
			m_cipher.init(Cipher.ENCRYPT_MODE, m_publicKey);
			return m_cipher.doFinal(bytes);
		}
		return null;
	}
	
	/** Decrypts the specified vector into the nonce (must not exceed the allowed size for RSA). */
	public byte[] Decrypt(byte[] vector)
	{
		try
		{
			// Every failure, including a wrong key or bad padding, returns null, so callers cannot
			// tell them apart.
			if(vector == null || m_privateKey == null) {
				return null;
			}
			m_cipher.init(Cipher.DECRYPT_MODE, m_privateKey);
			return m_cipher.doFinal(vector);
		}
		catch (Exception e) {
			// decryption failures are reported as null
		}
	    return null;
	}
}
