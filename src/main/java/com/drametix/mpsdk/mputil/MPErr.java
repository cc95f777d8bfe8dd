/*
 * Exception that carries an integer error code from the MPLib constants plus optional detail text.
 * Each constructor stores the code (and details) and then calls doLog. doLog passes toString() to
 * MPLog. Throwable.toString() builds its text from getMessage(), so the overridden getMessage()
 * decides what is logged. getMessage() turns the code into a fixed label followed by the number
 * and the details. mp2ErrToMperr converts native engine codes into these codes, and callers
 * typically pass its result to a constructor.
 */
package com.drametix.mpsdk.mputil;

import com.drametix.mpsdk.mp2.MP2Engine;
import com.drametix.mpsdk.mplib.MPLib;

/**
 * 
 * The general MP exception object
 *
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public class MPErr extends Exception
{
    // Fixed serial version, since Exception is Serializable.
    private static final long serialVersionUID = 1L;

    // Error code reported by getErr() and used to pick the label in getMessage(); it stays 0
    // unless a constructor sets it.
    private int mErr = 0;
    // Stays empty for the one-argument constructor, so getMessage() can always append it without a
    // null check.
    private String mDetails = "";

    // Every label ends with a space, so the numeric code that getMessage() appends after it is
    // kept apart, e.g. "ERR_INVALID_PARAMETER " followed by the code.
    private static final String err_success_str = "err_success_str ";
    private static final String err_lib_not_init_str = "err_lib_not_init ";
    private static final String err_token_already_exists_str = "err_token_already_exists ";
    private static final String ERR_OP_FAILED_str = "ERR_OP_FAILED ";
    private static final String err_need_pin_verification_str = "err_need_pin_verification ";
    private static final String err_token_does_not_exist_str = "err_token_does_not_exist ";
    private static final String err_token_not_empty_str = "err_token_not_empty ";
    private static final String ERR_INVALID_PARAMETER_str = "ERR_INVALID_PARAMETER ";
    private static final String err_no_enroll_param_found_str = "err_no_enroll_param_found ";
    private static final String err_pin_does_not_meet_requirements_str = "err_pin_does_not_meet_requirements ";
    private static final String err_token_is_empty_str = "err_token_is_empty ";
    private static final String err_no_token_selected_str = "err_no_token_selected ";
    private static final String err_verify_failed_str = "err_verify_failed ";
    private static final String err_pin_change_required_str = "err_pin_change_required ";
    private static final String err_auto_enroll_op_failed_str = "err_auto_enroll_op_failed ";
    private static final String err_auto_enroll_soft_pin_needed_str = "err_auto_enroll_soft_pin_needed ";
    private static final String err_auto_enroll_soft_pin_not_needed_str = "err_auto_enroll_soft_pin_not_needed ";
    private static final String err_auto_enroll_com_error_str = "err_auto_enroll_com_error ";
    private static final String err_auto_enroll_server_not_init_str = "err_auto_enroll_server_not_init ";
    private static final String err_auto_enroll_session_expired_str = "err_auto_enroll_session_expired ";
    private static final String err_auto_enroll_session_aborted_str = "err_auto_enroll_session_aborted ";
    private static final String err_auto_enroll_soft_pin_invalid_str = "err_auto_enroll_soft_pin_invalid ";
    private static final String err_verify_failed_token_ersaed = "err_verify_failed_token ";
    private static final String err_unknown_str = "err_unknown ";

    /**
     * Constructor used to specify MP errors
     * @param err  the error code
     */
	public MPErr(int err)
	{
		// The code must be set before doLog(), because the logged text comes from getMessage(),
		// which reads mErr.
		mErr = err;
		doLog();
	}

	/**
	 * Constructor used to specify MP errors
	 * @param err   the error code
	 * @param str   message with details of the exception.
	 */
	public MPErr(int err, String str)
	{
		mErr = err;
		// The ", " prefix is stored with the text. For example, MPErr(MPLib.ERR_INVALID_PARAMETER,
		// "checkStrNotEmpty") reads "ERR_INVALID_PARAMETER <code>, checkStrNotEmpty".
		mDetails = ", " + str;
		doLog();
	}
	
	// Called from both constructors once the fields are set; MPLog.log as shown here discards its
	// arguments.
	public void doLog()
	{
		MPLog.log(true, getClass(), toString());
	}
	
	/**
	 * Get the error code
	 * @return the error code
	 */
	public int getErr() { return mErr; }
	
	@Override
	public String getMessage()
	{
		// Case labels must be compile-time constants, so each MPLib code used here has to be a
		// constant int, and no two of them may be equal.
		switch(mErr)
		{
		case MPLib.ERR_NONE:
			return err_success_str + mErr + mDetails;
		case MPLib.ERR_LIB_NOT_INIT:
			return err_lib_not_init_str + mErr + mDetails;
		case MPLib.ERR_TOKEN_ALREADY_EXISTS:
			return err_token_already_exists_str + mErr + mDetails;
		case MPLib.ERR_OP_FAILED:
			return ERR_OP_FAILED_str + mErr + mDetails;
		case MPLib.ERR_NEED_PIN_VERIFICATION:
			return err_need_pin_verification_str + mErr + mDetails;
		case MPLib.ERR_TOKEN_DOES_NOT_EXIST:
			return err_token_does_not_exist_str + mErr + mDetails;
		case MPLib.ERR_TOKEN_NOT_EMPTY:
			return err_token_not_empty_str + mErr + mDetails;
		case MPLib.ERR_INVALID_PARAMETER:
			return ERR_INVALID_PARAMETER_str + mErr + mDetails;
		case MPLib.ERR_NO_ENROLL_PARAM_FOUND:
			return err_no_enroll_param_found_str + mErr + mDetails;
		case MPLib.ERR_PIN_DOES_NOT_MEET_REQUIREMENTS:
			return err_pin_does_not_meet_requirements_str + mErr + mDetails;
		case MPLib.ERR_TOKEN_IS_EMPTY:
			return err_token_is_empty_str + mErr + mDetails;
		case MPLib.ERR_NO_TOKEN_SELECTED:
			return err_no_token_selected_str + mErr + mDetails;	
		case MPLib.ERR_PIN_VERIFY_FAILED:
			return err_verify_failed_str + mErr + mDetails;
		case MPLib.ERR_PIN_CHANGE_REQUIRED:
			return err_pin_change_required_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_OP_FAILED:
			return err_auto_enroll_op_failed_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_SOFTPIN_NEEDED:
			return err_auto_enroll_soft_pin_needed_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_SOFTPIN_NOT_NEEDED:
			return err_auto_enroll_soft_pin_not_needed_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_COM_ERROR:
			return err_auto_enroll_com_error_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_SERVER_NOT_INIT:
			return err_auto_enroll_server_not_init_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_SESSION_EXPIRED:
			return err_auto_enroll_session_expired_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_SESSION_ABORTED:
			return err_auto_enroll_session_aborted_str + mErr + mDetails;
		case MPLib.ERR_AUTO_ENROLL_SOFT_PIN_INVALID:
			return err_auto_enroll_soft_pin_invalid_str + mErr + mDetails;
		case MPLib.ERR_PIN_VERIFY_FAILED_TOKEN_ERSAED:
			return err_verify_failed_token_ersaed + mErr + mDetails;
		// Unlisted codes get the unknown label and the number only; any details passed to the
		// constructor are left out.
		default:
			return err_unknown_str + mErr;
		}
	}
	
	/**
	 * Maps a native library error code to an MPErr error code.
	 */
	public static int mp2ErrToMperr(int raw_err)
	{
		// Zero means success and becomes ERR_NONE. The listed engine codes map one to one, except
		// that MP_ERR_PIN_NOT_REQUIRED and MP_ERR_PIN_CHANGE_REQUIRED both become
		// ERR_PIN_CHANGE_REQUIRED. Any other value, such as an unlisted negative code, falls to
		// ERR_OP_FAILED.
		switch(raw_err)
		{
		case 0:
			return MPLib.ERR_NONE;
		case MP2Engine.MP_ERR_ENGINE_RESET:
			return MPLib.ERR_PIN_VERIFY_FAILED_TOKEN_ERSAED;
		case MP2Engine.MP_ERR_LIB_NOT_INITIALIZED:
			return MPLib.ERR_LIB_NOT_INIT;
		case MP2Engine.MP_ERR_PIN_NOT_SET:
			return MPLib.ERR_TOKEN_IS_EMPTY;
		case MP2Engine.MP_ERR_INVALID_PARAM:
			return MPLib.ERR_INVALID_PARAMETER;
		case MP2Engine.MP_ERR_VERIFY_FAIL:
			return MPLib.ERR_PIN_VERIFY_FAILED;
		case MP2Engine.MP_ERR_PIN_NOT_REQUIRED:
			return MPLib.ERR_PIN_CHANGE_REQUIRED;
		case MP2Engine.MP_ERR_PIN_CHANGE_REQUIRED:
			return MPLib.ERR_PIN_CHANGE_REQUIRED;		
		default:
			return MPLib.ERR_OP_FAILED;
		}
		
	}
}
