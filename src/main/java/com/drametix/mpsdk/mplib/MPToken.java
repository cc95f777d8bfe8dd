/*
 * Manages one stored one-time-password token, identified by its name: it creates or migrates the
 * token, keeps the verified PIN in memory, and uses that PIN to read the seed and produce OTPs.
 * Token info is loaded lazily from MPTokenProps into mMPTokenInfo. Changes are staged with the
 * store calls and persisted only by a later commit. Setup takes two steps: generateActivationCode
 * or setEnrollParam records a pending source, and setPin then consumes it to initialise the token.
 * verifyPin, setPin and genOTP each end by re-storing data under the Android ID device source when
 * that source is not yet in use.
 */
package com.drametix.mpsdk.mplib;

import android.app.Activity;

import com.drametix.mpsdk.enroll.MPActivationMngr;
import com.drametix.mpsdk.enroll.MPAutoEnrollMngr;
import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mp2.MP2TokenInfo;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

class MPToken 
{
	private String 		 mName = null;
	/**
	 * PIN held after a successful verifyPin, setPin or changePin; it is cleared on logout and at
	 * the start of each PIN operation.
	 */
	private MPPin 		 mPin = null;
	/**
	 * Loaded lazily by loadTokenInfoIfNeeded; deleteFromStorage sets it back to null.
	 */
	private MPTokenInfo  mMPTokenInfo  = null;
	/**
	 * Pending activation data set by generateActivationCode; setPin consumes and clears it.
	 */
	ActivationCache   		mActivationCache = null;
	/**
	 * Pending auto-enroll source set by setEnrollParam or setServerPinParam; setPin consumes and
	 * clears it.
	 */
	private MPAutoEnrollMngr mMPAutoEnrollMngr = null;
	private MPTokenProps mMPTokenProps = null;

	/**
	 * Keeps the activation code and its policy string between generateActivationCode and setPin.
	 */
	private class ActivationCache
	{
		private String mPolStr = null;
		private String mAcStr = null;
		/**
		 * Nothing assigns this after its initializer, so the activation path of setPin passes an
		 * mvf of 0.
		 */
		private long mvf = 0;
		
		ActivationCache(String ac, String polstr)
		{
			mAcStr = ac;
			mPolStr = polstr;
		}
		
		String getActivationCode()
		{
			return mAcStr;
		}
		
		/**
		 * Parses a fresh MPPolicy from the cached string on each call.
		 */
		MPPolicy getPolicy() throws MPErr
		{
			return new MPPolicy(mPolStr);
		}
		
		long getMvf()
		{
			return mvf;
		}
	}
	
	
	
	/**
	 * Creates a token from MP2 data. The existence check comes before any store call, so a
	 * duplicate name leaves the existing entry untouched.
	 */
	MPToken(Activity act, MP2TokenInfo mp2TI, MPPin pin, byte[] mp2Seed, long mp2Mvf, int mp2Counter)  throws MPErr, GeneralSecurityException, IOException
	{
		mMPTokenInfo = new MPTokenInfo(mp2TI);
		mMPTokenProps = new MPTokenProps(act);
		// use the Android ID as the unique device source
		mMPTokenProps.setUniqueAndroidID();
		
		mName = mMPTokenInfo.mpGetTokenName();
		if (mMPTokenProps.mpIsTokenExist(mName))
		{
			throw new MPErr(MPLib.ERR_TOKEN_ALREADY_EXISTS, MPToken.class.getSimpleName());
		}		
		
		// The MVF array has ten slots: slot 0 carries the MP2 value and the other nine start at
		// zero.
		long[] mvfArr = new long[10];
		
		mvfArr[0] = mp2Mvf;
		for (int i = 1; i < 10; i++)
		{
			mvfArr[i] = 0;
		}
		
		mMPTokenInfo.mpSetMVFs(mvfArr);
		mMPTokenProps.mpStoreTokenName(mName);				
		mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
		
		// Copies the caller's PIN buffer before wiping the caller's object, so only this token
		// keeps the PIN.
		mPin = new MPPin(pin.pin_buff);
		MPPin.forgetThePin(pin);
		
		mMPTokenProps.mpStoreSeed(mName, mPin, mp2Seed, true);
		mMPTokenInfo.mpSetPinUsageCounter(0);
		// Stores the info a second time so that the reset usage counter is persisted along with
		// the seed.
		mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
		
	}	
	
	/**
	 * Registers a new token name and info without a seed; mMPTokenInfo stays null until first
	 * loaded.
	 */
	MPToken(Activity act, MPTokenInfo tokenInfo) throws GeneralSecurityException, IOException, MPErr 
	{		
		mName =  tokenInfo.mpGetTokenName();
		mMPTokenProps = new MPTokenProps(act);
		
		if (mMPTokenProps.mpIsTokenExist(mName))
		{
			throw new MPErr(MPLib.ERR_TOKEN_ALREADY_EXISTS, MPToken.class.getSimpleName());
		}		

		// use the Android ID as the unique device source
		mMPTokenProps.setUniqueAndroidID();

		mMPTokenProps.mpStoreTokenName(mName);				
		mMPTokenProps.mpStoreTokenInfo(mName, tokenInfo);
	}
	
	/**
	 * Opens an existing token by name. Both placeholder names below produce an in-memory info
	 * carrying an unavailable state, and nothing is loaded from storage.
	 */
	MPToken(Activity act, String name) throws IOException, GeneralSecurityException, MPErr 
	{
		mMPTokenProps = new MPTokenProps(act);

		mName = mMPTokenProps.getTokenName(name);		
		if  (
				(mName != null)
				&&
				(mName.startsWith("Token unknown, last used: "))
			)
		{
			mMPTokenInfo = new MPTokenInfo();
			mMPTokenInfo.mpSetTokenState(MPLib.TOKEN_STATE_UNAVAILABLE_UNKNOWN);
			return;
		}
		if  (
			(mName != null)
			&&
			(mName.startsWith("Token needs WIFI ON, last used: "))
			)
		{
			mMPTokenInfo = new MPTokenInfo();
			mMPTokenInfo.mpSetTokenState(MPLib.TOKEN_STATE_UNAVAILABLE_NEED_WIFI);
			return;
		}		
	}
	
	/**
	 * A null manager only clears the field; otherwise the policy, serial number and in-process
	 * state are copied into the cached info without being stored.
	 */
	void setEnrollParam(MPAutoEnrollMngr autoEnrollMngr) throws MPErr, IOException, GeneralSecurityException
	{
		loadTokenInfoIfNeeded();
		mMPAutoEnrollMngr = autoEnrollMngr;
		
		if (mMPAutoEnrollMngr == null)
		{
			return;
		}
		
		mMPTokenInfo.updatePolicyStringParams(mMPAutoEnrollMngr.getPolicyStr());
		mMPTokenInfo.mpSetTokenSerialNo(mMPAutoEnrollMngr.getTokenSerialNo());
		mMPTokenInfo.mpSetTokenState(MPLib.TOKEN_STATE_IN_PROCESS);		
	}
	
	/**
	 * Copies the server PIN limits and the alphanumeric flag into the cached info; a null manager
	 * changes nothing except the field.
	 */
	void setServerPinParam(MPAutoEnrollMngr autoEnrollMngr) throws MPErr, IOException, GeneralSecurityException
	{
		loadTokenInfoIfNeeded();
		mMPAutoEnrollMngr = autoEnrollMngr;
		
		if (mMPAutoEnrollMngr == null)
		{
			return;
		}
		// for server pin
		mMPTokenInfo.mpSetMinSwPinLen(mMPAutoEnrollMngr.getMinSWPinLen());
		mMPTokenInfo.mpSetmaxSwPinLen(mMPAutoEnrollMngr.getMaxSWPinLen());
		mMPTokenInfo.mpSetServerTokenPinType(mMPAutoEnrollMngr.isSwPinAlphaNum());
	}
	
	public MPAutoEnrollMngr getAutoEnrollMngr()
	{
		return mMPAutoEnrollMngr;
	}
	
	/**
	 * Flushes the changes staged under mName; the store calls elsewhere take effect only after
	 * this.
	 */
	void commitToStorage() throws NoSuchAlgorithmException, IOException, MPErr
	{
		mMPTokenProps.mpCommit(mName);
	}	
	
	/**
	 * Counts one PIN use. For example, with a limit of 5 and a stored counter of 5, the new value
	 * 6 exceeds the limit, so the PIN is marked expired and the call throws; a counter of 4 is
	 * stored as 5. A limit of 0 or less disables counting and writes nothing.
	 */
	void checkPinUsage() throws IOException, MPErr, GeneralSecurityException
	{
		loadTokenInfoIfNeeded();
		
		int oldPinUsageCounter = mMPTokenInfo.mpGetPinUsageCounter();
		int maxPinUsageCounterBeforeChangePin = mMPTokenInfo.mpGetMaxPinUsageCounterBeforeChangePin();
		int newCounter = (oldPinUsageCounter + 1);

		if (
				(maxPinUsageCounterBeforeChangePin > 0)
				&&				
				(newCounter > maxPinUsageCounterBeforeChangePin)
			)
		{
			mPin.setExpired();
			throw new MPErr(MPLib.ERR_PIN_CHANGE_REQUIRED);
		}

		if (maxPinUsageCounterBeforeChangePin > 0)	
		{
			mMPTokenInfo.mpSetPinUsageCounter(newCounter);
			mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
			commitToStorage();
		}
	}
	
	String getName()
	{
		return mName;
	}
	
	void logOut()
	{
		// forgetThePin returns the value to assign, which removes the cached PIN.
		mPin = MPPin.forgetThePin(mPin);
	}
	
	void verifyPin(String pinStr) throws IOException, MPErr, GeneralSecurityException  
	{
		// The old PIN is cleared first, so a failed verification leaves no PIN in memory.
		mPin = MPPin.forgetThePin(mPin);
		
		loadTokenInfoIfNeeded();  

		if (!mMPTokenInfo.mpIsPinProtected())
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, "verifyPin - token not pin protected");
		}
		
		MPUtil.checkStrNotEmpty(pinStr);		
		MPPin pin = new MPPin(pinStr);
		
		mMPTokenProps.mpVerifyPin(mName, pin, mMPTokenInfo.getTokenPolicy());    
		// mPin is assigned only after mpVerifyPin returns, which is why checkPinUsage and the
		// migration below can rely on it.
		mPin = pin;

		checkPinUsage();
		migrateFromMacAddressToAndroidIdIfNeeded();
	}	
	
// for a specific case, when we may have to migrate from macAddr to androidid.	
private void migrateFromMacAddressToAndroidIdIfNeeded() throws MPErr, GeneralSecurityException, IOException
	{
		// Once the Android ID source is in use this returns at once. Otherwise the seed is read
		// under the current source before switching, then the name, info and seed are re-stored
		// and committed under the new source.
		boolean usingAndroidId = mMPTokenProps.isUsingAndroidId();
		if (usingAndroidId) {
			return;
		}
		
		byte[] seed = mMPTokenProps.mpGetSeed(mName, mPin, true);
		
		mMPTokenProps.setUniqueAndroidID();
		mMPTokenProps.mpStoreTokenName(mName);				
		mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
		mMPTokenProps.mpStoreSeed(mName, mPin,  seed, true);
		commitToStorage();
	}
	

	public void changePin(String oldPinStr, String newPinStr) throws GeneralSecurityException, MPErr, IOException 
	{		
		mPin = MPPin.forgetThePin(mPin);		

		loadTokenInfoIfNeeded();
		
		// Every check and the old-PIN verification run before the seed is read; if any of them
		// throws, mPin has already been cleared.
		MPPolicy pol = mMPTokenInfo.getTokenPolicy();
		
		if (!pol.isPINEnabled())
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, "pol.isPINEnabled() == false");
		}
		if (!MPPin.isNewPinValid(pol, newPinStr))
		{
			throw new MPErr(MPLib.ERR_PIN_DOES_NOT_MEET_REQUIREMENTS, "isNewPinValid == false");
		}
		
		MPPin oldPin = new MPPin(oldPinStr);
		mMPTokenProps.mpVerifyPin(mName, oldPin, pol);
		
		boolean pinVerificationActive = pol.isPinVerificationActive();			
		// The seed is read with the old PIN and stored again with the new one, and the usage
		// counter then restarts at 0.
		byte [] seed = mMPTokenProps.mpGetSeed(mName, oldPin, pinVerificationActive);
				
		mPin = new MPPin(newPinStr);		
		mMPTokenProps.mpStoreSeed(mName, mPin, seed, pinVerificationActive);

		mMPTokenInfo.mpSetPinUsageCounter(0);
		mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
		commitToStorage();
	}
	
	/**
	 * Updates the failure counter after a verification. For example, with a maximum of 3 and a
	 * count of 2, a failure reaches 3 and returns true without storing the counter or the
	 * next-login time. A success resets a nonzero counter to 0 and skips the write when it is
	 * already 0.
	 */
	boolean handleVerifyPinFinally(boolean dfailureEncountered) throws IOException, MPErr, GeneralSecurityException
	{
		loadTokenInfoIfNeeded();
		boolean dSoftTokenInvalidated = false;
		int attackCounter = mMPTokenInfo.mpGetAttackCount();
		int maxAttackCounter = mMPTokenInfo.mpGetMaxAttacks();
		if (dfailureEncountered)
		{
			attackCounter++;
			// set next attack time
			int nextLoginTime = getNextLoginTimeSeconds(attackCounter);
			if (nextLoginTime > 0)
			{
				mMPTokenInfo.mpSetNextLogin(nextLoginTime);
			}
			
			if (attackCounter == maxAttackCounter)
			{
				dSoftTokenInvalidated = true;
				return dSoftTokenInvalidated;
			}	
			
			mMPTokenInfo.mpSetAttackCount(attackCounter);
			mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
			commitToStorage();
		}
		else
		{
			if (attackCounter > 0)
			{
				mMPTokenInfo.mpSetAttackCount(0);
				mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
				commitToStorage();
			}	
		}			
	
		return dSoftTokenInvalidated;
	}
	
	/**
	 * For a PIN-protected token with verifypin set, the PIN held in memory is re-checked, and the
	 * call throws when none is held. A token without PIN protection is deleted without any check.
	 */
	void deleteFromStorage(boolean verifypin) throws IOException, MPErr, GeneralSecurityException
	{
		loadTokenInfoIfNeeded();

		if (mMPTokenInfo.mpIsPinProtected())
		{
			if (verifypin)
			{
				if (mPin != null)
				{ 					
					mMPTokenProps.mpVerifyPin(mName, mPin, mMPTokenInfo.getTokenPolicy());    
				}
				else
				{
					throw new MPErr(MPLib.ERR_NEED_PIN_VERIFICATION, "deleteFromStorage");
				}	
			}
		}
		
		mMPTokenProps.mpDeleteStorage(mName, true);
		// After this, loadTokenInfoIfNeeded would try to reload the info by mName.
		mMPTokenInfo = null;// set to force invalidate the object
	}
	
	void loadTokenInfoIfNeeded() throws IOException, MPErr, GeneralSecurityException 
	{
		if (mMPTokenInfo == null)
		{
			mMPTokenInfo = mMPTokenProps.mpGetTokenInfo(mName);
		}
	}
	
	MPTokenInfo getTokenInfo() throws IOException, MPErr, GeneralSecurityException 
	{
		loadTokenInfoIfNeeded();
		return mMPTokenInfo;
	}

	public void renameToken(String newName) throws MPErr, IOException, GeneralSecurityException 
	{
		// getTokenInfo returns the cached object itself, so setting the name on newMpti also
		// renames the in-memory info.
		MPTokenInfo newMpti = this.getTokenInfo();		
		
		boolean seedExists = mMPTokenProps.mpIsSeedExist(mName);
		// cannot rename without a stored seed
		if (!seedExists)
		{
			throw new MPErr(MPLib.ERR_TOKEN_IS_EMPTY, "renameToken, seed is missing - cannot rename");
		}
    	
		String policyStrCurr = mMPTokenInfo.mpGetTokenPolicyStr();
    	MPPolicy polCurr = new MPPolicy(policyStrCurr);

    	// Needs mPin to be set by an earlier verification; the seed is read under the old name
    	// with that PIN.
    	mMPTokenProps.mpVerifyPin(mName, mPin, mMPTokenInfo.getTokenPolicy());

		newMpti.mpSetTokenName(newName);
		
		boolean pinVerificationActive = polCurr.isPinVerificationActive();
		byte [] seed = mMPTokenProps.mpGetSeed(mName, mPin, pinVerificationActive);
		
		// use the Android ID as the unique device source
		mMPTokenProps.setUniqueAndroidID();		
		mMPTokenProps.mpStoreTokenName(newName);
    	mMPTokenProps.mpStoreTokenInfo(newName, newMpti);
		mMPTokenProps.mpStoreSeed(newName, mPin, seed, pinVerificationActive);
    	// The new entry is committed before the old one is deleted, so a failure before the delete
    	// leaves the old copy in place.
    	mMPTokenProps.mpCommit(newName);
    	mMPTokenProps.mpDeleteStorage(mName, false);
    	
		mName = newName;
	}

	public void genOTP(String challengeStr, ArrayList<MPParamStr> otpOut) throws IOException, MPErr,GeneralSecurityException 
	{
		loadTokenInfoIfNeeded();
		// Reads MVF slot 0, the slot that the MP2 constructor fills.
		long mp3Mvf = mMPTokenInfo.mpGetMVF(0, true);
		
		MPPolicy pol = mMPTokenInfo.getTokenPolicy();

		// When the policy disables the PIN, the fixed constant replaces mPin so that the seed can
		// still be read.
		if (!pol.isPINEnabled())
		{
			MPPin.forgetThePin(mPin);
			mPin = new MPPin("234hqxw6MMtgwed");
		}
		
		boolean pinVerificationActive = pol.isPinVerificationActive();
		byte[] seed = mMPTokenProps.mpGetSeed(mName, mPin, pinVerificationActive);
		
		/*
		 * 1. A seed of length 10 is unprocessed activation data that has to be transformed.
		 * 2. Be sure to call 'processTheActivationCode' only once (or take care to not perform this transform 2 times)! 
		 */
		if (seed.length != 32)
		{
			if (seed.length != 10)
			{
				throw new MPErr(MPLib.ERR_OP_FAILED, "seed.length != MP3Properties.Mvf_Array_Size_10");
			}
			
			// processTheActivationCode might be called one time only ! ("2. Be sure ...")
			seed = MPActivationMngr.processTheActivationCode(pol, seed);
		}
		
		String generatedString = MPOtp.genOTP(pol, mp3Mvf, challengeStr, seed);
		MPParamStr otpVal = new MPParamStr(MPLib.MPSPARAM.OTP_VAL, generatedString);
		otpOut.add(otpVal);	
	
		// Storing and committing after generation persists whatever changed in mMPTokenInfo during
		// the call.
		mMPTokenProps.mpStoreTokenInfo(mName, mMPTokenInfo);
		commitToStorage(); 
		
		migrateFromMacAddressToAndroidIdIfNeeded();
	}
	
	public void setPin(String newPin) throws MPErr, IOException, GeneralSecurityException 
	{
    	MPPolicy polNew = null;
    	String activationCodeStr = null;
    	String provisionedKey = null;
		String tokenSerialNr = null;
	    long currentMvf = 0;
	    
	   	// Exactly one pending source must exist. When both are present, both are cleared before
	   	// the throw, so the caller has to start the setup again.
	   	if ((mActivationCache == null) && (mMPAutoEnrollMngr == null))
	   	{
    		throw new MPErr(MPLib.ERR_OP_FAILED, "mActivationCache == null && mMP3AutoEnrollMngr == null");
	   	}
	   	
	   	if ((mActivationCache != null) && (mMPAutoEnrollMngr != null))
	   	{
	   		mMPAutoEnrollMngr = null;
	   		mActivationCache = null;
    		throw new MPErr(MPLib.ERR_OP_FAILED, "mActivationCache != null && mMP3AutoEnrollMngr != null");
	   	}
	   	
	   	if (mActivationCache != null)
	   	{
	   		polNew = mActivationCache.getPolicy();
	   		activationCodeStr = mActivationCache.getActivationCode();
	   		currentMvf = mActivationCache.getMvf();
	   	}
	   	else
	   	{
		   	polNew = new MPPolicy(mMPAutoEnrollMngr.getPolicyStr());
	   		provisionedKey = mMPAutoEnrollMngr.getProvisionedKey();
	   		tokenSerialNr = mMPAutoEnrollMngr.getTokenSerialNo();
	   	}
	   	
	   	// The PIN is validated before the sources are cleared, so a rejected PIN keeps the pending
	   	// source for a retry.
	   	boolean newPinValid = MPPin.isNewPinValid(polNew, newPin);
    	  
    	if (!newPinValid)
    	{
    		throw new MPErr(MPLib.ERR_PIN_DOES_NOT_MEET_REQUIREMENTS, "isNewPinValid == false");
    	}
       	
    	mActivationCache = null;
    	mMPAutoEnrollMngr = null;
    	
		MPPin pinObj = new MPPin(newPin);    	    		
   		if (activationCodeStr != null) // proecss activation code
   		{
	   		mMPTokenProps.mpInitToken(getName(), pinObj, polNew, activationCodeStr, currentMvf);
   		}
		else // proecss aut enroll
	   	{
    		// On the auto-enroll path currentMvf is still 0 and the provisioned key must be
    		// non-empty.
    		MPUtil.checkStrNotEmpty(provisionedKey);
    		mMPTokenProps.mpInitTokenAutoEnroll(getName(), pinObj, polNew, provisionedKey, currentMvf, tokenSerialNr);
	    }
   		
   		// mMPTokenInfo must already be loaded here, as it is after setEnrollParam or
   		// generateActivationCode.
   		mMPTokenInfo.mpSetTokenState(MPLib.TOKEN_STATE_READY);	    
   		mMPTokenProps.mpCommit(getName());
	    
	    // The info is reloaded so the cache reflects what the init call wrote to storage.
	    mMPTokenInfo = mMPTokenProps.mpGetTokenInfo(mName);
	    mPin = pinObj; // set the global field only on success	    

 	    migrateFromMacAddressToAndroidIdIfNeeded();
	}	
	

	public void generateActivationCode(String newPolicyStr, ArrayList<MPParamStr> actCodeOut) throws MPErr, GeneralSecurityException, IOException
	{
		loadTokenInfoIfNeeded();
		MPPolicy tpol = new MPPolicy(newPolicyStr);
    	  
		String polStr = tpol.getPolicyString();
		MPUtil.checkStrNotEmpty(polStr);    		
    	
		// The prepared code goes both to the caller and into the cache that setPin reads.
		String prepedAC = MPActivationMngr.prepareAC(tpol);
		MPUtil.checkStrNotEmpty(prepedAC);

		MPParamStr acParam = new MPParamStr(MPLib.MPSPARAM.ACTIVATION_CODE, prepedAC);
		
		mActivationCache = new ActivationCache(prepedAC, polStr);
		actCodeOut.add(acParam);
	    
		mMPTokenInfo.updatePolicyStringParams(polStr);
		mMPTokenInfo.mpSetTokenState(MPLib.TOKEN_STATE_IN_PROCESS);
	    
		// Without a PIN policy, setPin runs immediately with the fixed constant, so setup
		// completes without a user PIN. This requires that no auto-enroll manager is pending.
		if (!tpol.isPINEnabled())
		{ 
			// create the 'virtual pin'
    		setPin("234hqxw6MMtgwed");
		}
	}	
	
	/**
	 * Returns an absolute time in epoch seconds, or 0 when the policy has no delay, in which case
	 * the caller skips it. For example, with attackDelay 3 and a count of 5, the offset is
	 * (5-3+1)*60 = 180 seconds. From a count of 20 upward the offset is fixed at 1200.
	 */
	private int getNextLoginTimeSeconds(int attackDelayCnt) throws MPErr
	{
		MPLog.log(false, getClass(), "getNextLoginTime attackDelayCnt:" + attackDelayCnt);
		
		MPPolicy pol = mMPTokenInfo.getTokenPolicy();		
		int attackDelay = pol.getAttackDelay();

		int nextLoginTime = 0;
		// (attackDelay <= 0) means there is no delay param
		if (attackDelay <= 0)
		{
			return nextLoginTime;
		}
		
		nextLoginTime = (int) (System.currentTimeMillis() / 1000);
		
		if (attackDelayCnt < 20)
		{
			int testcounter = (attackDelayCnt - attackDelay + 1);
			nextLoginTime += testcounter * 60;
		}
		else 
		{
			nextLoginTime += 1200; // and more
		}
		
		return nextLoginTime;
	}
	
}
