/*
 * Static entry point that keeps one Activity and one token manager as shared state: mp_libInit
 * stores the activity, requires a device Android ID, builds the MPTokenMngr and starts the MP2
 * engine. Nearly every other call runs checkLibState first and then delegates to that manager.
 * Failures inside each try block, MPErr or otherwise, are logged and turned into an int status
 * (the MPErr code, or ERR_OP_FAILED for any other exception) or a fallback value. mp_libFinal
 * clears both fields, after which calls report ERR_LIB_NOT_INIT until mp_libInit runs again.
 */
package com.drametix.mpsdk.mplib;

import android.app.Activity;

import com.drametix.mpsdk.enroll.MPAutoEnrollMngr;
import com.drametix.mpsdk.enroll.MPPolicy;
import com.drametix.mpsdk.mp2.MP2Engine;
import com.drametix.mpsdk.mputil.MPBase64Util;
import com.drametix.mpsdk.mputil.MPErr;
import com.drametix.mpsdk.mputil.MPLog;
import com.drametix.mpsdk.mputil.MPUtil;

import java.util.ArrayList;

public class MPLibST
{
    /**
     * Set early in mp_libInit and cleared by mp_libFinal; checkLibState treats a non-null value as
     * initialised. It is also handed to MPDeviceUnique, MP2Engine, the auto-enrollment manager and
     * the Base64 readers.
     */
    private static Activity mActivity = null;
    /**
     * Created by mp_libInit after the Android ID check; the token calls delegate to it, and
     * mp_libFinal calls its libFinal before clearing it.
     */
    private static MPTokenMngr mMPTokenMngr = null;

    public static int mp_getSDKParamInt(MPLib.MPI_SDK_PARAM sdkParam)
    {
        // -1 comes back for MPI_SDK_PARAM_UNKNOWN, for any other unlisted value, and whenever the
        // library is not initialised.
        int val = -1;

        try {
            checkLibState();

            // A null sdkParam makes the enum switch throw NullPointerException, which the generic
            // catch logs, leaving -1.
            switch (sdkParam)
            {
                case MAX_TOKENS_CAPACITY:
                    val = 256;
                    break;
                case MPI_SDK_PARAM_UNKNOWN:
                default:
                    break;
            }

            MPLog.log(false, "MPLibST", "mp_getSDKParamInt: " + sdkParam +
                    " val:" + val);
        }

        catch(MPErr mpe) {
            mpe.doLog();
        }

        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_getSDKParamInt: " + e.toString());
        }

        return val;
    }

    public static String mp_getSDKParamStr(MPLib.MPS_SDK_PARAM sdkParam)
    {
        // null covers an unlisted param and any failure, while MPS_SDK_PARAM_UNKNOWN gives an
        // empty string, so a caller can tell those two cases apart.
        String val = null;

        try {
            checkLibState();

            switch (sdkParam)
            {
                case SDK_VERSION_STR:
                    val = "8.3";
                    break;
                case MPS_SDK_PARAM_UNKNOWN:
                    val = "";
                    break;
                default:
                    break;
            }

            MPLog.log(false, "MPLibST", "mp_getSDKParamStr: " + sdkParam +
                    " val:" + val);
        }

        catch(MPErr mpe) {
            mpe.doLog();
        }

        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_getSDKParamStr: " + e.toString());
        }

        return val;
    }

    public static String mp_getTokenParamStr(MPLib.MPSPARAM param)
    {
        String val = null;

        try {
            checkLibState();

            // Failures before or inside this lookup leave val null; otherwise the manager's answer
            // is returned unchanged.
            val = MPLibST.mMPTokenMngr.getTokenStrParam(null, param);

            MPLog.log(false, "MPLibST", "mp_getTokenParamStr: " + param +
                    " val:" + val);
        }

        catch(MPErr mpe) {
            mpe.doLog();
        }

        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_libInit: " + e.toString());
        }

        return val;
    }

    public static int mp_getTokenParamInt(MPLib.MPIPARAM param)
    {
        // A caller sees -1 when the library is not initialised or when the lookup throws.
        int val = -1;

        try {
            checkLibState();

            val = MPLibST.mMPTokenMngr.getTokenIntParam(null, param);

            MPLog.log(false, "MPLibST", "mp_getTokenParamInt: " + param +
                    " val:" + val);
        }

        catch(MPErr mpe) {
            mpe.doLog();
        }

        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_libInit: " + e.toString());
        }

        return val;
    }

    public static int mp_libInit(Activity act, int param)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_libInit");

            // Only 0 is accepted for param; anything else, like a null activity, gives
            // ERR_INVALID_PARAMETER.
            if(act == null ||
                    param != 0)
            {
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "mp_libInit: activity == null || param != 0");
            }

            // Stored before the device check because MPDeviceUnique is built from this field; once
            // set, checkLibState already counts the library as initialised.
            MPLibST.mActivity = act;

            MPDeviceUnique mpids = new MPDeviceUnique(mActivity);
            String andr_id = mpids.getAndroidId();
            if(andr_id == null || andr_id.length() == 0)
            {
                // A missing or empty Android ID ends init with 24 before the token manager is
                // created, and leaves the library uninitialised.
                MPLibST.mActivity = null;
                throw new MPErr(MPLib.ERR_DEVICE_UNIQUE_NOT_AVAILABLE);
            }

            // Built only after the Android ID check passes, and before the MP2 engine starts, so
            // an MP2 failure is returned while the manager already exists.
            MPLibST.mMPTokenMngr = new MPTokenMngr(mActivity);

            //init the mp2 engine
            MP2Engine.mp2Initialize(mActivity);
        }

        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }

        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_libInit: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static int mp_libFinal()
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "############ mp_libFinal ###########");

            // Both fields must be set, so a second mp_libFinal in a row returns ERR_LIB_NOT_INIT.
            if(MPLibST.mMPTokenMngr == null ||
                    MPLibST.mActivity == null)
                throw new MPErr(MPLib.ERR_LIB_NOT_INIT);
            else {
                // If libFinal throws, the two fields below keep their values. Exceptions other
                // than MPErr give 3.
                MPLibST.mMPTokenMngr.libFinal();

                MPLibST.mActivity = null;
                MPLibST.mMPTokenMngr = null;
            }
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_libFinal: " + e.getMessage());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static int mp_listTokens(ArrayList <String>tokenList)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_listTokens");

            // A null list is rejected before the init check, so it reports ERR_INVALID_PARAMETER
            // even on an uninitialised library.
            if(tokenList == null)
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "mp_listTokens, tokenList == null");

            checkLibState();

            // Cleared first so the caller gets only what the manager adds now, not entries from an
            // earlier call.
            tokenList.clear();

            MPLibST.mMPTokenMngr.getTokenList(tokenList);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_listTokens: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static int mp_selectToken(String name)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_selectToken");
            checkLibState();
            MPLibST.mMPTokenMngr.selectToken(name);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_selectToken: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static int mp_createToken(String name)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_createToken");
            checkLibState();
            // The name reaches the manager as given, with null as the second argument; unlike
            // mp_renameToken, no empty-name check happens here.
            MPLibST.mMPTokenMngr.createToken(name, null);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_createToken: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static int mp_deleteToken()
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_deleteToken");
            checkLibState();
            MPLibST.mMPTokenMngr.delToken(null, true);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_deleteToken: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    /**
     * Unlike the other calls, MPErr failures here skip doLog; the finally block logs the resulting
     * rv for every outcome, success included.
     */
    public static synchronized int mp_deleteUnknownToken(String name)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_deleteUnknownToken");
            //delete token regardless it is in or out
            checkLibState();
            MPLibST.mMPTokenMngr.delTokenUnknown(name);
        }
        catch(MPErr mpe) {
            rv = mpe.getErr();
        }
        catch(Exception ioe) {
            MPLog.log(true, "MPLibST", "IOException: " + ioe.getMessage());
            rv = MPLib.ERR_OP_FAILED;
        }
        finally
        {
            MPLog.log(false, "MPLibST", "MP_DeleteToken: rv: " + rv);
        }

        return rv;
    }

    public static int mp_eraseToken()
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_eraseToken");
            checkLibState();
            // The name is read before deleting so the token can be recreated under it; if
            // createToken then fails, the deletion stands and that error code is returned.
            String tknName = MPLibST.mMPTokenMngr.getCurrTokenName();
            MPLibST.mMPTokenMngr.delToken(null, true);
            MPLibST.mMPTokenMngr.createToken(tknName, null);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_eraseToken: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static int mp_verifyPin(String pin)
    {
        boolean mp2Token = false;

        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_vertifyPin");

            checkLibState();
            // Read before verifyPin so the finally block knows which handling applies; if
            // checkLibState throws, it stays false.
            mp2Token = MPLibST.mMPTokenMngr.isSelectedMP2Token();
            rv = MPLibST.mMPTokenMngr.verifyPin(null, pin);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }

        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_vertifyPin: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }
        finally
        {
            // Example for a non-MP2 token: verifyPin fails, mp_logout runs, then
            // handleVerifyPinFinally(null, true) decides the result, true giving
            // ERR_PIN_VERIFY_FAILED_TOKEN_ERSAED and false ERR_PIN_VERIFY_FAILED, so any specific
            // failure code is replaced. On success it is still asked with false, and a true answer
            // turns the success into the erased code. The null check covers an uninitialised
            // library.
            if(!mp2Token && MPLibST.mMPTokenMngr != null) //mp2 tokens keep the result as it is
            {
                if(rv != MPLib.ERR_NONE)
                    mp_logout();

                //error 13 is passed through unchanged
                if(rv != MPLib.ERR_PIN_CHANGE_REQUIRED)
                {
                    if(MPLibST.mMPTokenMngr.handleVerifyPinFinally(null,
                            rv != MPLib.ERR_NONE))
                            rv = MPLib.ERR_PIN_VERIFY_FAILED_TOKEN_ERSAED;
                    else
                    {
                        if(rv != MPLib.ERR_NONE) rv = MPLib.ERR_PIN_VERIFY_FAILED;
                    }
                }
            }
        }

        return rv;
    }

    public static synchronized int mp_changePin(String oldPin, String newPin)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_changePin");
            checkLibState();
            // Logs out before validating the pins, so even a call rejected for an empty pin leaves
            // the session logged out; the logout status is ignored.
            mp_logout();
            MPUtil.checkStrNotEmpty(oldPin);
            MPUtil.checkStrNotEmpty(newPin);

            MPLibST.mMPTokenMngr.changePin(null, oldPin, newPin);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_changePin: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static synchronized int mp_logout()
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_logout");
            checkLibState();
            MPLibST.mMPTokenMngr.logOut(null);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_logout: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static String mp_getSDKVersion()
    {
        // Returns a fixed string without checkLibState, so it works before mp_libInit.
        return "8.3.4";
    }

    public static synchronized int mp_generateActivationCode(String policyStr, ArrayList <MPParamStr> actCodeOut)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_generateActivationCode");
            checkLibState();

            if(actCodeOut == null)
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "mp_generateActivationCode, mppActCode == null");

            actCodeOut.clear();

            MPLibST.mMPTokenMngr.generateActivationCode(null,
                    policyStr, actCodeOut);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_generateActivationCode: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static synchronized int mp_performAutoEnrollment(ArrayList<MPParamStr> enrollParam)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_performAutoEnrollment");
            checkLibState();

            // Token name, URL and user id must all be present and non-empty; checkStrNotEmpty
            // throws before any token is created.
            if(enrollParam == null || enrollParam.size() == 0)
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "mp_performAutoEnrollment, enrollParam == null" +
                        " || enrollParam.size() == 0");

            String tokenName = MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLL_TOKEN_NAME,
                    enrollParam );
            MPUtil.checkStrNotEmpty(tokenName);

            String theUrl = MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLLL_URL,
                    enrollParam);
            MPUtil.checkStrNotEmpty(theUrl);

            String userId = MPParamStr.getValFromList(MPLib.MPSPARAM.AUTO_ENROLL_USER_ID,
                    enrollParam);
            MPUtil.checkStrNotEmpty(userId);

            boolean tokenExists = MPLibST.mMPTokenMngr.tokenExists(tokenName);
            boolean del_if_err = false;

            // del_if_err marks a token created by this call, so only such a token is deleted when
            // setting the PIN fails below; an enrollment failure leaves it in place.
            if(!tokenExists)
            {
                MPLibST.mMPTokenMngr.createToken(tokenName, null);
                del_if_err = true;
            }

            //MPAutoEnrollMngr will perform the auto enrollment
            MPAutoEnrollMngr mpAutoEnrollMngrTmp = new MPAutoEnrollMngr(enrollParam);
            try {
                mpAutoEnrollMngrTmp.doAutoEnrollment(mActivity, enrollParam);
            } catch (MPErr mpErr) {
                mpErr.doLog();
                //error 16: keep the server pin parameters for the token
                if (mpErr.getErr() == MPLib.ERR_AUTO_ENROLL_SOFTPIN_NEEDED)
                    MPLibST.mMPTokenMngr.setServerPinParam(tokenName, mpAutoEnrollMngrTmp);

                // Rethrown with only the code, so the outer handler returns that same code; the
                // original message was logged just above.
                throw new MPErr(mpErr.getErr());
            }
            // Reached only after a successful enrollment; the enrollment data is stored before the
            // policy check, so it remains even if setting the PIN fails.
            MPLibST.mMPTokenMngr.setTokenEnrollParam(tokenName, mpAutoEnrollMngrTmp);
            int tmprv ;

            MPPolicy pol = new MPPolicy(mpAutoEnrollMngrTmp.getPolicyStr());
            // With PIN disabled in the policy, a fixed built-in PIN is set through mp_tokenSetPin,
            // whose synchronized call re-enters the class lock this method already holds.
            if(!pol.isPINEnabled())
            {
                tmprv = mp_tokenSetPin("234hqxw6MMtgwed");

                if(tmprv != MPLib.ERR_NONE)
                {
                    //cleanup and throw
                    if(del_if_err)
                        MPLibST.mMPTokenMngr.delToken(tokenName, false);

                    // Any failure code from setting the PIN is reported as
                    // ERR_AUTO_ENROLL_OP_FAILED, with the original code kept only in the message.
                    throw new MPErr(MPLib.ERR_AUTO_ENROLL_OP_FAILED, "mp_tokenSetPin(MP3Properties.default_pin) " + tmprv);
                }
            }
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_performAutoEnrollment: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static synchronized int mp_getBase64EnrollString(MPLib.B64STR_LOCATION fromWhere,
                                                            ArrayList<MPParamStr> b64StrOut)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_getBase64EnrollString");

            if(b64StrOut == null)
            {
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "b64StrOut == null");
            }

            // Cleared before checkLibState, so even an uninitialised call leaves the list empty.
            b64StrOut.clear();
            checkLibState();

            String b64 = null;
            // A location other than APP_INTENT or CLIPBOARD, null included, leaves b64 null and
            // ends in ERR_NO_ENROLL_PARAM_FOUND below.
            if(fromWhere == MPLib.B64STR_LOCATION.APP_INTENT)
            {
                b64 =  MPBase64Util.getBase64FromIntent(mActivity);
            }
            else if(fromWhere == MPLib.B64STR_LOCATION.CLIPBOARD)
            {
                b64 = MPBase64Util.getBase64AutoEnrollFromClipBoard(mActivity);
            }

            if(MPUtil.nullOrEmpty(b64))
            {
                throw new MPErr(MPLib.ERR_NO_ENROLL_PARAM_FOUND, "could not fetch b64 string from either" +
                        " clipboard or intent");
            }

            // On success the list holds exactly this one entry.
            b64StrOut.add(new MPParamStr(MPLib.MPSPARAM.BASE64_ENROLL_STR,
                    b64));
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_getBase64EnrollString: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    /**
     * Completely clears the content of the returned enrollparam.
     */
    public static synchronized int mp_enrollParamsFromBase64Str(String b64Str,
                                                                ArrayList<MPParamStr> enrollParamOut)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_enrollParamsFromBase64Str");
            checkLibState();

            if(enrollParamOut == null)
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "mp_enrollParamsFromBase64Str, enrollParam == null");

            // Cleared before the string check, so an empty b64Str still leaves the list empty.
            enrollParamOut.clear();

            MPUtil.checkStrNotEmpty(b64Str);
            MPBase64Util.getBase64AutoEnrollFields(b64Str, enrollParamOut);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_getBase64StrEnrollParam: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static synchronized int mp_tokenSetPin(String pin)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_tokenSetPin");
            checkLibState();
            MPLibST.mMPTokenMngr.tokenSetPin(null, pin);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_tokenSetPin: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static synchronized int mp_renameToken(String newName)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_tokenSetPin");
            checkLibState();
            // An empty name is rejected here before the manager sees it.
            MPUtil.checkStrNotEmpty(newName);
            MPLibST.mMPTokenMngr.renameToken(null, newName);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_tokenSetPin: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    public static synchronized int mp_genOTP(String chal, ArrayList <MPParamStr> otpOut)
    {
        int rv = MPLib.ERR_NONE;
        try {
            MPLog.log(false, "MPLibST", "mp_genOTP");

            // Checked before the init state, so a null list reports ERR_INVALID_PARAMETER even
            // when the library is not initialised.
            if(otpOut == null)
            {
                throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "otpOut == null");
            }

            checkLibState();

            otpOut.clear();

            // chal is passed as given, null included; the output list starts empty because of the
            // clear above.
            MPLibST.mMPTokenMngr.genOTP(null, chal, otpOut);
        }
        catch(MPErr mpe) {
            mpe.doLog();
            rv = mpe.getErr();
        }
        catch(Exception e) {
            MPLog.log(true, "MPLibST", "mp_tokenSetPin: " + e.toString());
            rv = MPLib.ERR_OP_FAILED;
        }

        return rv;
    }

    /**
     * Only mActivity is tested, not the token manager; the int-status calls return the
     * ERR_LIB_NOT_INIT code from here when mp_libInit has not run or mp_libFinal has.
     */
    private synchronized static void checkLibState() throws MPErr
    {
        if(MPLibST.mActivity == null)
        {
            throw new MPErr(MPLib.ERR_LIB_NOT_INIT);
        }
    }
}
