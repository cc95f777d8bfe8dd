package com.drametix.mpsdk.mputil;

/**
 * 
 * The general MP exception object
 *
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public class MPErr extends Exception
{
    private static final long serialVersionUID = 1L;

    // 0 means success. Codes 1 to 23 have messages, except 14.
    private int mErr = 0;
    private String mDetails = "";

    // Each prefix ends in a space so the numeric code follows it directly.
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
		mErr = err;
		// Every MPErr is passed to MPLog on construction, and MPLog currently discards it.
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
		// Gives messages like "ERR_INVALID_PARAMETER 7, checkStrNotEmpty".
		mDetails = ", " + str;
		doLog();
	}
	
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
		switch(mErr)
		{
		case 0:
			return err_success_str + mErr + mDetails;
		case 1:
			return err_lib_not_init_str + mErr + mDetails;
		case 2:
			return err_token_already_exists_str + mErr + mDetails;
		case 3:
			return ERR_OP_FAILED_str + mErr + mDetails;
		case 4:
			return err_need_pin_verification_str + mErr + mDetails;
		case 5:
			return err_token_does_not_exist_str + mErr + mDetails;
		case 6:
			return err_token_not_empty_str + mErr + mDetails;
		case 7:
			return ERR_INVALID_PARAMETER_str + mErr + mDetails;
		case 8:
			return err_no_enroll_param_found_str + mErr + mDetails;
		case 9:
			return err_pin_does_not_meet_requirements_str + mErr + mDetails;
		case 10:
			return err_token_is_empty_str + mErr + mDetails;
		case 11:
			return err_no_token_selected_str + mErr + mDetails;	
		case 12:
			return err_verify_failed_str + mErr + mDetails;
		case 13:
			return err_pin_change_required_str + mErr + mDetails;
		case 15:
			return err_auto_enroll_op_failed_str + mErr + mDetails;
		case 16:
			return err_auto_enroll_soft_pin_needed_str + mErr + mDetails;
		case 17:
			return err_auto_enroll_soft_pin_not_needed_str + mErr + mDetails;
		case 18:
			return err_auto_enroll_com_error_str + mErr + mDetails;
		case 19:
			return err_auto_enroll_server_not_init_str + mErr + mDetails;
		case 20:
			return err_auto_enroll_session_expired_str + mErr + mDetails;
		case 21:
			return err_auto_enroll_session_aborted_str + mErr + mDetails;
		case 22:
			return err_auto_enroll_soft_pin_invalid_str + mErr + mDetails;
		case 23:
			return err_verify_failed_token_ersaed + mErr + mDetails;
		// Code 14, negative codes and codes above 23 land here, and the details are left out.
		default:
			return err_unknown_str + mErr;
		}
	}
	
	/**
	 * Maps a native library error code to an MPErr error code.
	 */
	public static int mp2ErrToMperr(int raw_err)
	{
		// Native codes not listed map to 3 (ERR_OP_FAILED). Both 7500 and 7501 map to 13.
		switch(raw_err)
		{
		case 0:
			return 0;
		case 7003:
			return 23;
		case 6502:
			return 1;
		case 7502:
			return 10;
		case 6002:
			return 7;
		case 7506:
			return 12;
		case 7501:
			return 13;
		case 7500:
			return 13;		
		default:
			return 3;
		}
		
	}
}
