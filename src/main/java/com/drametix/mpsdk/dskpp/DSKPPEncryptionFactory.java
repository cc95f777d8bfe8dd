package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

/** Factory for obtaining instances of DSKPP encryption functions (currently supporting RSA only). */
public class DSKPPEncryptionFactory
{
	/** Gets the instance that help encrypt and decrypt the nonce */
	static public IDSKPPEncryptionFunction getInstance(String alg) throws MPErr 
	{
		// Only the RSA 1.5 URI is accepted, compared case-insensitively, and anything else gives
		// MPErr 3.
		if (!alg.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa_1_5"))
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, "Alg \"" + alg + "\" is not supported by EncryptionFactory.");
		}
		try
		{
			// Encrypt and Decrypt return null until GenerateKeys or GenerateKeysFromData sets
			// keys.
			return new DSKPPRSA();
		} 
		catch (Exception e)
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, "Alg \"" + alg + "\" is not supported by EncryptionFactory.");
		}
	}
	
	/** Returns an array of encryption algorithm URLs supported by the SDK. */
	static public String[] GetSupported()
	{
		String[] algs = new String[1];
		algs[0] = "http://www.w3.org/2001/04/xmlenc#rsa_1_5";
		return algs;
	}
	/** Returns the default encryption algorithm URL used for nonce encryption. */
	static public String GetDefault()
	{
		return "http://www.w3.org/2001/04/xmlenc#rsa_1_5";
	}
}
