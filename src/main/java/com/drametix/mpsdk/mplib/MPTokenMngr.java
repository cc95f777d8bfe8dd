/*
 * Keeps the in-memory list of stored tokens, tracks which one is selected, and routes each token
 * operation either to that token or to the older mp2 engine. Most operations take a token name and
 * go through getToken, which selects the named token as a side effect; a null name means the
 * current selection. Two selections are tracked: mMPTokenSelected for tokens in the list, and the
 * static mp2 name, which while set sends parameter queries to MP2Engine. Listing, PIN checks and
 * OTP generation can migrate an mp2 token into a new stored token and delete its mp2 data, so
 * listing tokens can also change storage.
 */
package com.drametix.mpsdk.mplib;

import android.app.Activity;

import com.drametix.mpsdk.enroll.MPAutoEnrollMngr;
import com.drametix.mpsdk.mp2.MP2Engine;
import com.drametix.mpsdk.mp2.MP2TokenData;
import com.drametix.mpsdk.mp2.MP2TokenInfo;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class MPTokenMngr {

	/**
	 * One entry per stored token, loaded in the constructor and kept in step with storage by
	 * createToken, do_portMP2toMP3 and the delete methods; libFinal sets it to null.
	 */
	private ArrayList<MPToken> mTokenList = new ArrayList<MPToken>();
	private MPToken mMPTokenSelected = null;
	private Activity mActivity = null;
	/**
	 * Static, so it holds for the whole process: once an mp2 listing comes back empty, mp2 lookups
	 * are skipped for every manager instance.
	 */
	private static boolean bMP2TokensExist = true;
	/**
	 * Non-null only while an mp2 token is selected; selecting a listed token clears it, and
	 * getTokenStrParam, getTokenIntParam, verifyPin and genOTP check it first.
	 */
	private static String mMP2TokenNameCurSelected;
	/**
	 * Passed to the mp2 engine when a conversion is started without a PIN, as genOTP does.
	 */
	private final static String MP2_CONST_DUMMY_PIN = "A$%9";
	
	//------------------------------------------------------
	// ctor
	//------------------------------------------------------
	MPTokenMngr(Activity activity) throws IOException, GeneralSecurityException, MPErr
	{
		mActivity = activity;
		// Builds one token object per storage entry, so a storage entry that fails to load makes
		// the whole constructor throw.
		String[] storageList = MPStorage.getMPTokenStorageList(mActivity);
		for(int i = 0; i < storageList.length; i++) {
			MPToken token = new MPToken(mActivity, storageList[i]);
			mTokenList.add(token);
		}
	}
	
	//------------------------------------------------------
	// getTokenList
	//------------------------------------------------------
	void getTokenList(ArrayList<String> tokenList) throws GeneralSecurityException, IOException
	{	
		// Listing mp2 tokens may convert those not in state 3 into new stored tokens (see
		// getMP2TokenList), so they are appended to mTokenList and also reported by the loop
		// below.
		if (bMP2TokensExist) {
			getMP2TokenList(tokenList);
			if (tokenList.size() == 0)
				bMP2TokensExist = false;
		}			
		int i;
		// Appends to the caller's list rather than clearing it, so mp2 names come first, followed
		// by the listed tokens.
		for(i = 0; i < mTokenList.size(); i++) {
			tokenList.add(mTokenList.get(i).getName());
		}		
	}
	
	//------------------------------------------------------
	// selectToken
	//------------------------------------------------------
	void selectToken(String tokenName) throws MPErr, GeneralSecurityException, IOException
	{		
		// recreate the currently selected token if it is in state 2
		if(mMPTokenSelected != null && mMPTokenSelected.getTokenInfo().mpGetTokenState() == MPLib.TOKEN_STATE_IN_PROCESS) {
			// The current name is read before delToken, which sets the selection to null;
			// createToken then stores an empty token under that name and selects it again.
			String currTokenName = getCurrTokenName();
			delToken(null, false);
			createToken(currTokenName, null);
		}
		
		
		// force logout when the selected token in state 3 is selected again
		if(mMPTokenSelected != null && 
		   mMPTokenSelected.getTokenInfo().mpGetTokenState() == MPLib.TOKEN_STATE_READY && 
		   mMPTokenSelected.getTokenInfo().mpGetTokenName().equalsIgnoreCase(tokenName)) {
			// Logs out the current token before the search below selects the same token again, so
			// choosing a ready token a second time ends its session.
			logOut(null);
		}
		
		//
		// look for mp3 token
		//
		mMPTokenSelected = null;
		// Names match ignoring case, and the first match wins; a match also clears any mp2
		// selection, so later calls go to this token.
		for (int i = 0; i < mTokenList.size(); i++) {
			MPToken token = mTokenList.get(i);
			if (token.getName().equalsIgnoreCase(tokenName)) {
				mMPTokenSelected = token;
				mMP2TokenNameCurSelected = null;
				return;
			}
		}
		
		//
		// look for mp2 token if not found mp3 token
		//
		if (bMP2TokensExist && isMP2Token(tokenName) == true) {			
			mMP2TokenNameCurSelected = tokenName;
			// On this path mMPTokenSelected stays null, and the mp2 engine instance is created for
			// the name.
			MP2Engine.mp2CreateInstance(tokenName);
			return;
		}
		
		throw new MPErr(MPLib.ERR_TOKEN_DOES_NOT_EXIST, "selectToken");
	}
	
	//------------------------------------------------------
	// createToken
	//------------------------------------------------------
	void createToken(String newName, MPAutoEnrollMngr autoEnrollMngr) throws MPErr, GeneralSecurityException, IOException
	{		
		// throw if name exists
		if (tokenExists(newName))
			throw new MPErr(MPLib.ERR_TOKEN_ALREADY_EXISTS, "createToken");
		
		MPUtil.validateTokenName(newName);
		
		// create clean token with min info
		MPTokenInfo tokenInfo = new MPTokenInfo();		
		tokenInfo.mpSetTokenName(newName);
		tokenInfo.mpSetSdkVersion("4");
		// Ten zeroed entries; the other fields stay as MPTokenInfo leaves them until enrollment
		// fills them.
		tokenInfo.mpSetMVFs(new long[10]);
		tokenInfo.mpSetTokenMode("EVENT_SYNCHRONOUS");
		
		// generate token with name, info and empty seed
		MPToken token = new MPToken(mActivity, tokenInfo);
		
		// update current and all token list
		token.commitToStorage();
		// Enroll parameters are set after the first commit, on a token that is already in storage.
		token.setEnrollParam(autoEnrollMngr);
		mTokenList.add(token);
		// A new token becomes the current selection, even when it is created from inside
		// getMP2TokenList or a PIN check.
		mMPTokenSelected = token;
	}
	
	//------------------------------------------------------
	// setTokenEnrollParam
	//------------------------------------------------------
	void setTokenEnrollParam(String tokenName, MPAutoEnrollMngr autoEnrollMngr) throws MPErr, IOException, GeneralSecurityException
	{
		// selectToken throws ERR_TOKEN_DOES_NOT_EXIST for an unknown name, so the next line runs
		// only after a token is found.
		selectToken(tokenName);
		mMPTokenSelected.setEnrollParam(autoEnrollMngr);
	}
	
	//------------------------------------------------------
	// setServerPinParam
	//------------------------------------------------------
	void setServerPinParam(String tokenName, MPAutoEnrollMngr autoEnrollMngr) throws MPErr, IOException, GeneralSecurityException
	{
		selectToken(tokenName);
		mMPTokenSelected.setServerPinParam(autoEnrollMngr);
	}
	
	//------------------------------------------------------
	// renameToken
	//------------------------------------------------------
	void renameToken(String oldName, String newName) throws MPErr, IOException, GeneralSecurityException
	{		
		// Selects the old token first; because tokenExists ignores case, renaming "abc" to "ABC"
		// is rejected, since the old name matches itself.
		MPToken token = getToken(oldName);
				
		// throw if name exists
		if (tokenExists(newName))
			throw new MPErr(MPLib.ERR_TOKEN_ALREADY_EXISTS, "renameToken");
		
		MPUtil.validateTokenName(newName);
		
		// change name
		token.renameToken(newName);
	}
	
	//------------------------------------------------------
	// getCurrTokenName
	//------------------------------------------------------
	String getCurrTokenName() throws MPErr  {		
		if(mMPTokenSelected == null) {
			throw new MPErr(MPLib.ERR_NO_TOKEN_SELECTED, "getCurrTokenName");	
		}
		
		return mMPTokenSelected.getName();
	}
	
	//------------------------------------------------------
	// delToken
	//------------------------------------------------------
	void delToken(String tokenName, boolean verifyPin) throws MPErr, IOException, GeneralSecurityException {		
				
		// get token to be removed
		MPToken token = getToken(tokenName);
		
		// tokens in state 1 or 2 are deleted without PIN verification
		if((mMPTokenSelected.getTokenInfo().mpGetTokenState() == MPLib.TOKEN_STATE_INSTALLED ||
		    mMPTokenSelected.getTokenInfo().mpGetTokenState() == MPLib.TOKEN_STATE_IN_PROCESS) ) {
			// PIN checking is skipped for tokens that are only installed or still in process,
			// whatever the caller passed.
			verifyPin = false;
		}
		
		// call delete storage
		token.deleteFromStorage(verifyPin);
		tokenRemoveFromList(token.getName());
		// After a delete nothing is selected, so a following call with a null name throws
		// ERR_NO_TOKEN_SELECTED until a token is selected again.
		mMPTokenSelected = null;
	}
	
	//------------------------------------------------------
	// delTokenUnknown
	//------------------------------------------------------
	public void delTokenUnknown(String fileNameUnknown) throws MPErr, GeneralSecurityException, IOException
	{		
		// The token is dropped from the in-memory list before its storage file name is worked out
		// and the file is deleted.
		MPToken token = getToken(fileNameUnknown);
		tokenRemoveFromList(token.getName());
		
		// for unknown need to get token file name by escaping it
		String rawTokenFileName = MPStorage.getRawFileNameFromUnknownFileName(fileNameUnknown);
		
		if(rawTokenFileName == null)
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "file name pattern not aligned with unknown file name");
		
		MPStorage.deleteStorageUsingFilename(mActivity, rawTokenFileName, true);
	}
	
	
	// token information
	//------------------------------------------------------
	// getTokenStrParam
	//------------------------------------------------------
	String getTokenStrParam(String tokenName, MPLib.MPSPARAM sParam) throws
																		MPErr,
																		IOException,
																		GeneralSecurityException
	{
		// While an mp2 token is selected, the request goes to the mp2 engine and tokenName is
		// ignored.
		if (mMP2TokenNameCurSelected != null)
			return MP2Engine.mp2GetTokenStrParam(mMP2TokenNameCurSelected, sParam);
		
		String sVal = null;
		MPToken token = getToken(tokenName);
		MPTokenInfo tokenInfo = token.getTokenInfo();	

		// A parameter not handled below leaves sVal null, so callers get null for it.
		switch(sParam) {

			case TOKEN_NAME:
			{ 
				sVal = tokenInfo.mpGetTokenName();
				break;
			}

			case TOKEN_MODE:
			{ 
				sVal = tokenInfo.mpGetTokenMode();
				break;
			}
			
			case TOKEN_SERIAL:
			{ 
				sVal = tokenInfo.mpGetTokenSerialNo();
				break;
			}
			
			case TOKEN_POLICY_LEVEL:
			{ 
				sVal = tokenInfo.mpGetTokenPolicyLevel();
				break;
			}
			
			case TOKEN_POLICY_STR:
			{
				sVal = tokenInfo.mpGetTokenPolicyStr();
				break;
			}
			
			default: break;
		}
						
		return sVal;
	}

	//------------------------------------------------------
	// getTokenIntParam
	//    returns -1 for unsupported params
	//------------------------------------------------------

	int getTokenIntParam(String tokenName, MPLib.MPIPARAM iParam) throws
																 MPErr,
																 IOException,
																 GeneralSecurityException
	{		
		// Same mp2 routing as getTokenStrParam: the selected mp2 name is used instead of
		// tokenName.
		if (mMP2TokenNameCurSelected != null)
			return MP2Engine.mp2GetTokenIntParam(mMP2TokenNameCurSelected, iParam);
		
		int iVal = -1;
		
		MPToken token = getToken(tokenName);
		MPTokenInfo tokenInfo = token.getTokenInfo();

		switch(iParam) 
		 {
			case PIN_PROTECTED:
			{
				// Boolean properties are reported as MPLib.VAL_TRUE or VAL_FALSE, so callers
				// compare against those constants.
				iVal = tokenInfo.mpIsPinProtected() ? MPLib.VAL_TRUE : MPLib.VAL_FALSE;
				break;
			}

			case PIN_ATTACK_COUNT:
			{ 
				iVal = tokenInfo.mpGetAttackCount();
				break;
			}

			case PIN_MAX_ATTACK_COUNT:
			{
				iVal = tokenInfo.mpGetMaxAttacks();
				break;
			}

			case TOKEN_STATE:
			{
				iVal = tokenInfo.mpGetTokenState();
				break;
			}

			case TOKEN_IS_IN_WAIT:
			{
				iVal = tokenInfo.mpIsTokenInWait() ? MPLib.VAL_TRUE : MPLib.VAL_FALSE;
				break;
			}

			case TOKEN_WAITING_TIME:
			{
				// The wait time is read as a long and cast to int, which keeps only the low 32
				// bits of a larger value.
				iVal = (int)tokenInfo.mpGetWaitTime();
				break;
			}

			case TOKEN_CHALL_LENGTH:
			{
				iVal = tokenInfo.mpGetChallengeLength();
				break;
			}

			case TOKEN_PIN_LENGTH:
			{
				iVal = tokenInfo.getTokenPolicy().getPinLength();
				break;
			}

			case TOKEN_TRIVIAL_PIN_ALLOWED:
			{
				iVal = tokenInfo.getTokenPolicy().isTrivialPinAllowed() ? MPLib.VAL_TRUE : MPLib.VAL_FALSE;
				break;
			}

			case TOKEN_NUMERIC_PIN_ALLOWED:
			{
				iVal = tokenInfo.getTokenPolicy().isNumericPinActive() ? MPLib.VAL_TRUE : MPLib.VAL_FALSE;
				break;
			}

			case TOKEN_TICK_COUNT:
			{ 
				iVal = tokenInfo.getTokenPolicy().getTimeTicks();
				break;
			}

			case TOKEN_REMAINING_TICK_COUNT:
			{
				iVal = tokenInfo.mpGetRemainingTickCount();
				break;
			}
				
			case SERVER_SIDE_TOKEN_PIN_MAX_LEN:
			{
				// These three cases read the server-side PIN rules from the token's auto-enroll
				// manager.
				iVal = token.getAutoEnrollMngr().getMaxSWPinLen();
				break;
			}
			case SERVER_SIDE_TOKEN_PIN_MIN_LEN:
			{
				iVal = token.getAutoEnrollMngr().getMinSWPinLen();
				break;
			}
			case SERVER_SIDE_TOKEN_PIN_TYPE:
			{
				iVal = token.getAutoEnrollMngr().isSwPinAlphaNum() ? MPLib.VAL_TRUE : MPLib.VAL_FALSE;
				break;
			}
			

			default: break;
		 }

		return iVal;
	}
	
	//------------------------------------------------------
	// verifyPin
	//------------------------------------------------------
	int verifyPin(String tokenName, String pinStr) throws MPErr, IOException, GeneralSecurityException
	{
		// For an mp2 token the PIN check is the conversion itself; a failure comes back as a
		// status code instead of an exception.
		if (mMP2TokenNameCurSelected != null) {
			int status = mp2ToMp3(pinStr);
			if (status == MPLib.ERR_PIN_VERIFY_FAILED_TOKEN_ERSAED) {				
				// When the mp2 token reports it was erased, an empty stored token takes its name
				// and the mp2 selection is cleared.
				createToken(mMP2TokenNameCurSelected, null);
				mMP2TokenNameCurSelected = null;
			} 
			return status;
		}
		
		MPToken token = getToken(tokenName);
		// For a listed token a failure comes out of token.verifyPin as an exception, so reaching
		// the return means the PIN was accepted.
		token.verifyPin(pinStr);
		return MPLib.ERR_NONE;
	}
	
	//------------------------------------------------------
	// handleVerifyPinFinally
	//------------------------------------------------------
	boolean handleVerifyPinFinally(String tokenName, boolean fail) {
		
		boolean mp3ShouldDelete = false;
		
		try {
			// The token decides whether it must be wiped; if so it is deleted without a PIN check
			// and recreated empty under the same name, which leaves it selected.
			MPToken token = getToken(tokenName);
			String mp3TokenName = token.getName();
			mp3ShouldDelete = token.handleVerifyPinFinally(fail);
			if (mp3ShouldDelete) {
				delToken(mp3TokenName, false);
				createToken(mp3TokenName, null);
			}
		} catch (Exception e) {
			// Every failure is logged and reported as false, so this method does not throw.
			MPLog.log(true, getClass(), "handleVerifyPinFinally throws: " + e.toString());
			mp3ShouldDelete = false;
		}
		return mp3ShouldDelete;
	}
	
	//------------------------------------------------------
	// changePin
	//------------------------------------------------------
	void changePin(String tokenName, String oldPin, String newPin) throws MPErr, IOException, GeneralSecurityException
	{		
		MPToken token = getToken(tokenName);
		token.changePin(oldPin, newPin);
	}
	
	//------------------------------------------------------
	// setTokenPin
	//------------------------------------------------------
	void tokenSetPin(String tokenName, String issuePin) throws MPErr, IOException, GeneralSecurityException
	{			
		MPToken token = getToken(tokenName);
		token.setPin(issuePin);
	}
	
	//------------------------------------------------------
	// getOTP
	//------------------------------------------------------
	void genOTP(String tokenName, String challenge, ArrayList<MPParamStr> otpOut) throws MPErr, IOException, GeneralSecurityException
	{		
		if (mMP2TokenNameCurSelected != null) {
			// A null PIN makes mp2ToMp3 use MP2_CONST_DUMMY_PIN; the mp2 selection is cleared
			// whether or not the conversion succeeds.
			int status = mp2ToMp3(null);
			mMP2TokenNameCurSelected = null;
			if (status != MPLib.ERR_NONE)
				throw new MPErr(MPLib.ERR_OP_FAILED, "getOTP, failed to mp2ToMp3");
		}
			
		// After a successful conversion, do_portMP2toMP3 has already selected the converted token,
		// so a name that matches it ignoring case, or null, uses it here.
		MPToken token = getToken(tokenName);
		token.genOTP(challenge, otpOut);
	}

	//------------------------------------------------------
	// logOut
	//------------------------------------------------------
	void logOut(String tokenName) throws MPErr, GeneralSecurityException, IOException
	{		
		MPToken token = getToken(tokenName);
		token.logOut();
	}
	
	//------------------------------------------------------
	// generateActivationCode
	//------------------------------------------------------
	
	void generateActivationCode(String tokenName, String policyStr,ArrayList<MPParamStr> actCodeOut)
			throws MPErr, GeneralSecurityException, IOException
	{
		MPToken token = getToken(tokenName);
		token.generateActivationCode(policyStr, actCodeOut);
	}

	//------------------------------------------------------
	// helpers 
	//------------------------------------------------------
	
	//------------------------------------------------------
	// tokenExists
	//------------------------------------------------------
	boolean tokenExists(String tokenName)
	{
		for(int i = 0; i < mTokenList.size(); i++) {
			MPToken token = mTokenList.get(i);
			if (token.getName().equalsIgnoreCase(tokenName))
				return true;
		}		
		return false;
	}

	//------------------------------------------------------
	// getToken
	//------------------------------------------------------
	private MPToken getToken(String tokenName) throws MPErr, GeneralSecurityException, IOException
	{
		// no token name provided, return the currently selected token
		if((tokenName == null) && (mMPTokenSelected != null)) {
			return mMPTokenSelected;
		}
		
		// no token name provided, but no token currently is selected
		if((tokenName == null) && (mMPTokenSelected == null)) {
			throw new MPErr(MPLib.ERR_NO_TOKEN_SELECTED, "getToken");	
		}
		
		// requested name is the currently selected token
		if((tokenName != null) && (mMPTokenSelected != null) && tokenName.equalsIgnoreCase(mMPTokenSelected.getName())) {
			return mMPTokenSelected; 
		}
		
		// get this token and set it to current
		selectToken(tokenName);
		
		return mMPTokenSelected;
	}
	
	//------------------------------------------------------
	// tokenRemoveFromList
	//------------------------------------------------------
	private void tokenRemoveFromList(String tokenName) throws MPErr {
		for(int i = 0; i < mTokenList.size(); i++) {
			MPToken token = mTokenList.get(i);
			if (token.getName().equalsIgnoreCase(tokenName)) {
				// Only the first name match, ignoring case, is removed; a missing name throws
				// instead of being ignored.
				mTokenList.remove(i);
				System.gc();
				return;
			}
		}		
		
		throw new MPErr(MPLib.ERR_TOKEN_DOES_NOT_EXIST, "tokenRemoveFromList");
	}
	
	
	//------------------------------------------------------
	// miscellaneous, mp2 to mp3 conversion
	//------------------------------------------------------
	
	private int mp2ToMp3(String pinStr) throws IOException, GeneralSecurityException, MPErr {
		MPLog.log(false, this.getClass(), "mp2ToMp3");
		MP2Engine engine = MP2Engine.mp2GetInstance();
		
		if (pinStr == null) {
			MPLog.log(false, this.getClass(), "mp2ToMp3, pinStr == null");
			pinStr = MP2_CONST_DUMMY_PIN;
		}
		MP2TokenData td = engine.mp2GetTokenData();
		
		// A non-zero result means the PIN was rejected; it is mapped to an MPLib error, and for an
		// erased token the mp2 data is deleted too, with a non-zero delete status replacing the
		// mapped one.
		int mp2Err = engine.mp2ValidatePin(pinStr);
		if (mp2Err != 0) {
			MPLog.log(false, this.getClass(), "checkEngineState: mAndroidTokenActivity == null || mMPEngine == null");
			int status = MPErr.mp2ErrToMperr(mp2Err);
			if (status == MPLib.ERR_PIN_VERIFY_FAILED_TOKEN_ERSAED) {
				int delStatus = td.deleteData();
				if (delStatus != 0) {
					status = delStatus;
				}
			}	
			
			return status;

		} 
		MP2TokenInfo ti = new MP2TokenInfo(td);
		MPPin pin;
		// If the mp2 token has no PIN enabled, the new token gets a fixed MPPin value; otherwise
		// it keeps the PIN that was just validated.
		if (ti.MP_IsPinEnabled() == false) {
			MPLog.log(false, this.getClass(), "mp2ToMp3, tokenInfo.MP_IsPinEnabled() == false");
			pin = new MPPin("234hqxw6MMtgwed");
		} else {
			pin = new MPPin(pinStr);
		}
		String seed = engine.mp2GetTokenSeed();
				
		// The seed and both counters are read with the validated PIN before the mp2 data is
		// deleted below, so the new token carries on from the same counter values.
		long initial = engine.mp2GetTokenData().getCounter(pinStr, 0);
		int otpCounter = td.getOTPCounter(pinStr);

		do_portMP2toMP3(ti, pin, MPUtil.hexStr2ByteArray(seed), initial, otpCounter);   
		
		// The returned status is the mp2 delete result; if that delete fails, the stored token
		// just made and selected is deleted again.
		int mp2DelDataStatus = td.deleteData();
		if (mp2DelDataStatus != 0) {
			MPLog.log(true, "MPTokenMngr", "Could not mp2td.deleteData: " + mp2DelDataStatus);
			delToken(null, false);
		}		

		return mp2DelDataStatus;
	}
	
	void do_portMP2toMP3(MP2TokenInfo mp2Ti, MPPin pin, byte[] seed, long initial, int otpCounter) throws IOException, GeneralSecurityException, MPErr {
		String tokenName = mp2Ti.MP_GetTokenName();
		MPToken token = new MPToken(mActivity, mp2Ti, pin, seed, initial, otpCounter);
		// Commit and list insert come before selectToken, because selectToken finds the token only
		// in mTokenList and, on a match, clears the mp2 selection.
		token.commitToStorage();

		mTokenList.add(token);

		// Put me in selected state
		selectToken(tokenName);
	}

	/**
	 * True while a name from the mp2 list is selected, including after selectToken picked it.
	 */
	boolean isSelectedMP2Token() {
		if (mMP2TokenNameCurSelected != null)
			return true;
		return false;
	}
	private boolean isMP2Token(String tokenName) throws GeneralSecurityException, IOException {
		ArrayList<String> tokenList = new ArrayList<String>();
		// Rebuilding the list here can also convert mp2 tokens that are not in state 3, through
		// getMP2TokenList.
		getMP2TokenList(tokenList);

		for (int i = 0; i < tokenList.size(); i++) {
			if (tokenList.get(i).equals(tokenName))
				return true;
		}
		return false;
	}

	private void getMP2TokenList(ArrayList<String> tokenList) throws GeneralSecurityException, IOException {
		// add mp2 tokens if exist 
		try 
		{
			Hashtable<String, MP2TokenInfo> mp2TokenList = new Hashtable<String, MP2TokenInfo>();
			// Entries are processed only when the engine returns 0; any other code adds nothing,
			// and with nothing added getTokenList turns mp2 lookups off.
			int retCode = MP2Engine.getTokenList(mp2TokenList);
			if (retCode == 0) {
				for(Enumeration<String> e = mp2TokenList.keys(); e.hasMoreElements();) {
				    String key = e.nextElement();
				    MP2TokenInfo mp2Ti = mp2TokenList.get(key);
				    if (mp2Ti != null) {
				    	// An mp2 token not in state 3 is not listed: its mp2 data is deleted and,
				    	// unless a token of that name already exists, an empty stored token is
				    	// created, which also becomes the selection.
				    	if (mp2Ti.MP_GetTokenState() != 3) {
				    		// replace the mp2 token with a fresh mp3 token of the same name
				    		String mp2TokenName = mp2Ti.MP_GetTokenName();
						
				    		MP2Engine.mp2CreateInstance(mp2TokenName);
				    		MP2Engine mp2MPEngine = MP2Engine.mp2GetInstance();
				    		MP2TokenData mp2td = mp2MPEngine.mp2GetTokenData();
				    		mp2td.deleteData();
				    		// A token of that name that already exists stays as it is.
				    		if (!tokenExists(mp2TokenName))
				    			createToken(mp2TokenName, null);
				    	} else  {
				    		// Tokens in state 3 are kept in mp2 storage and only their names are
				    		// added, read through an MPTokenInfo built from the mp2 info.
				    		MPTokenInfo mp3Ti = new MPTokenInfo(mp2Ti);
					    	mp3Ti.dump();
					    	
				    		tokenList.add(mp3Ti.mpGetTokenName());
				    	}
				    }
				}
			}
		} catch (MPErr mpe) {
			// An MPErr is logged and not passed on, so the caller keeps whatever names were added
			// before it; IO and security exceptions are still thrown.
			MPLog.log(false, "MP2Engine", "getMP2TokenList failed (ignored): " + mpe.toString());
		}

	}
		
	//------------------------------------------------------
	// final cleanup
	//------------------------------------------------------
	public void libFinal() throws MPErr
	{
		// A second call after cleanup finds the list null and throws ERR_LIB_NOT_INIT.
		if(mTokenList == null) {
			throw new MPErr(MPLib.ERR_LIB_NOT_INIT);
		}
		
		// cleanup each member and the entire list
		for (int i = 0; i < mTokenList.size(); i++) {
			MPToken token = mTokenList.get(i);
			// Each token is logged out in list order; an MPErr from logOut stops the loop and
			// leaves the list in place.
			token.logOut();
		}
		mTokenList = null;
	}
}
