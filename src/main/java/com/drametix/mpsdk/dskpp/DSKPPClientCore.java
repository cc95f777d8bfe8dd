/*
 * Client side of a key-provisioning exchange: it holds the server's nonce, key and algorithm
 * identifiers, and hands each cryptographic step to the IDSKPPCore passed in. The expected order
 * is generateClientNonce first, which stores the Base64 client nonce, then getAuthData, then
 * verifyKeyConfirmationMac. That last step derives keys and checks the server's MAC, and only on
 * success stores the token key that getTokenKey returns. Each step records its elapsed
 * milliseconds in static timing fields of MPAutoEnrollMngr, which all instances share.
 */
package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.enroll.MPAutoEnrollMngr;
import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.Base64;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

public class DSKPPClientCore
{
    private String mServerNonce;
    private String mClientNonce;
    private int mClientNonceLen;
    private String mEncryptedClientNonce;
    private String mEncryptAlgoURN;
    private String mServerKey;
    private String mMacAlgoURN;
    private boolean mInitialized;
    private IDSKPPCore theCore;
    private int mIterationCnt;
    private String mTokenKey;
    private int mKeyLen;

    /**
     * Defaults are a client nonce length of 32, 500 MAC iterations and a key length of 64. Each
     * can be changed through its setter before the call that passes it on, and the token key stays
     * null until verification succeeds.
     */
    public DSKPPClientCore(String serverNonce, String encryptAlgoURN, String macAlgoURN, String serverKey, IDSKPPCore core)
    {
        mClientNonceLen = 32;
        mIterationCnt = 500;
        mKeyLen = 64;
        mServerNonce = serverNonce;
        mEncryptAlgoURN = encryptAlgoURN;
        mMacAlgoURN = macAlgoURN;
        mServerKey = serverKey;
        mInitialized = false;
        theCore = core;
        mTokenKey = null;
    }

    public void setClientNonceLength(int len)
    {
        mClientNonceLen = len;
    }

    public void setAuthCodeMacIterations(int cnt)
    {
        mIterationCnt = cnt;
    }

    public int getAuthCodeMacIterations()
    {
    	return mIterationCnt;
    }
    
    public int getClientNonceLength()
    {
    	return mClientNonceLen;
    }

    public String getEncryptedClientNonce()
    {
    	return mEncryptedClientNonce;
    }

    public String getTokenKey()
    {
    	return mTokenKey;
    }
    
    public void setKeyLength(int len)
    {
        mKeyLen = len;
    }

    public int getKeyLength()
    {
        return mKeyLen;
    }

    public String getMacAlgorithm()
    {
        return mMacAlgoURN;
    }

    /**
     * Stores the given nonce Base64-encoded and encrypts it for the server. The encrypted nonce is stored in "mEncryptedClientNonce".
     * @param nonce Raw client nonce bytes
     */
    public void generateClientNonce(byte[] nonce) throws Exception
    {
        long valStart = System.currentTimeMillis();
        
    	mClientNonce = Base64.encode(nonce);
    	mEncryptedClientNonce = theCore.encryptNonce(mServerKey, mClientNonce, mEncryptAlgoURN);
    	
    	long valEnd = System.currentTimeMillis();
        MPAutoEnrollMngr.time_encryptNonce = (valEnd - valStart);
    	
    	mInitialized = true;
    }

    public boolean isInitialized()
    {
        return mInitialized;
    }

    public String getAuthData(String clientID, String sharedKey, String serverUrl) throws Exception
    {
        long valStart = System.currentTimeMillis();
        
        // Passes the client nonce stored by generateClientNonce; if that method has not run,
        // mClientNonce is still null when handed to the core.
        String authData = theCore.calculateAuthData(clientID, sharedKey, mIterationCnt, mServerKey, mServerNonce, mClientNonce, serverUrl, mMacAlgoURN);
        
        long valEnd = System.currentTimeMillis();
        MPAutoEnrollMngr.time_calculateAuthData = (valEnd - valStart);
        
        return authData;
    }

    /**
     * Throws MPErr with ERR_OP_FAILED in five cases: null messages, a MAC algorithm other than the
     * one given at construction, a null computed MAC, a computed MAC that differs from the
     * received one, or an empty second derived key. On every failure mTokenKey is left unchanged.
     */
    public void verifyKeyConfirmationMac(String [] messages, String mac, String macAlgoURN) throws MPErr
    {
    	if (messages == null)
    	{
    		MPLog.log(true, this.getClass(), "verifyKeyConfirmationMac, messages == null");
    		throw new MPErr(MPLib.ERR_OP_FAILED, "Error verifying key confirmation MAC. No messages sent for verification");
    	}
    	
    	if (!macAlgoURN.equals(mMacAlgoURN))
    	{
    		MPLog.log(true, this.getClass(), "verifyKeyConfirmationMac, !macAlgoUrn.equals(mMacAlgoURN)");
    		throw new MPErr(MPLib.ERR_OP_FAILED, "Error verifying MAC algorithm.");

    	}
    	
    	long valStart = System.currentTimeMillis();

        // keys[0] is used to compute the confirmation MAC and keys[1] carries the token key in
        // Base64. Both come from the server key, both nonces and mKeyLen.
        String[] keys = theCore.deriveKeys(mServerKey, mServerNonce, mClientNonce, mKeyLen, mMacAlgoURN);

        long valEnd = System.currentTimeMillis();

        MPAutoEnrollMngr.time_deriveKeys = (valEnd - valStart);
        
        valStart = System.currentTimeMillis();
        
    	String computedMac = theCore.createKeyConfirmationMAC(keys[0], messages, mMacAlgoURN);
    	
    	valEnd = System.currentTimeMillis();

        MPAutoEnrollMngr.time_createKeyConfirmationMAC = (valEnd - valStart);

        if (computedMac == null)
        {
        	MPLog.log(true, this.getClass(), "verifyKeyConfirmationMac, computedMac == null");
        	
        	throw new MPErr(MPLib.ERR_OP_FAILED, "Computed key confirmation MAC is null");
        }

        // Plain String.equals comparison, so the received MAC must match the computed string
        // exactly, character for character.
        if (!computedMac.equals(mac))
        {
        	MPLog.log(true, this.getClass(), "verifyKeyConfirmationMac, !computedMac.equals(mac)");
        	
        	throw new MPErr(MPLib.ERR_OP_FAILED, "Error verifying key confirmation MAC");
        }

        if (keys[1] == null || keys[1].length() == 0)
        {
            MPLog.log(true, this.getClass(), "verifyKeyConfirmationMac, provKeys[1] == null || provKeys[1].length() == 0");
        	
        	throw new MPErr(MPLib.ERR_OP_FAILED, "Error retrieving token key");
        }
        
        // Decodes the Base64 key and stores it as a hex string, so each decoded byte becomes two
        // hex characters.
        mTokenKey = MPUtil.byteArray2HexStr(Base64.decode(keys[1]));
    }

}
