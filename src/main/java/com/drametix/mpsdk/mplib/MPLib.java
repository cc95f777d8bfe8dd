/*
 * Shared constants for the token library: enum keys naming the token, SDK and enrollment
 * parameters, int token-state and error codes, and message, token-mode and policy-level strings.
 * The interface declares no methods, so every field is implicitly public static final and can be
 * referenced directly by any class that uses or implements it.
 */
package com.drametix.mpsdk.mplib;

/**
 * Definitions and Error codes defined in MPLib and publicly used by MPSDK & MPI
 *
 */
public interface MPLib {

    /**
     * Keys for token and PIN values; UNKNOWN is the last constant, so its ordinal 15 equals the
     * number of real keys before it.
     */
    enum MPIPARAM {
        PIN_PROTECTED,
        PIN_ATTACK_COUNT,
        PIN_MAX_ATTACK_COUNT,
        TOKEN_STATE,
        TOKEN_IS_IN_WAIT,
        TOKEN_WAITING_TIME,
        TOKEN_CHALL_LENGTH,
        TOKEN_PIN_LENGTH,
        TOKEN_TRIVIAL_PIN_ALLOWED,
        TOKEN_NUMERIC_PIN_ALLOWED,
        TOKEN_TICK_COUNT,           // The last used tick counter
        TOKEN_REMAINING_TICK_COUNT,  // How many tick counts to go
        SERVER_SIDE_TOKEN_PIN_MAX_LEN,
        SERVER_SIDE_TOKEN_PIN_MIN_LEN,
        SERVER_SIDE_TOKEN_PIN_TYPE,
        UNKNOWN
    };
    enum MPI_SDK_PARAM {
        MAX_TOKENS_CAPACITY,        // i.e., max number of tokens allowed to enroll
        MPI_SDK_PARAM_UNKNOWN       // unknown param
    }
    /**
     * Keys for enrollment and token settings; UNKNOWN closes the list at ordinal 14, after 14 real
     * keys.
     */
    enum MPSPARAM {
        ACTIVATION_CODE,
        AUTO_ENROLLL_URL,
        AUTO_ENROLL_USER_ID,
        AUTO_ENROLL_PASSWORD,
        AUTO_ENROLL_TOKEN_NAME,
        AUTO_ENROLL_SOFT_PIN,
        AUTO_ENROLL_TIMEOUT,
        TOKEN_NAME,
        TOKEN_MODE,
        TOKEN_SERIAL,
        TOKEN_POLICY_LEVEL,
        TOKEN_POLICY_STR,
        BASE64_ENROLL_STR,
        OTP_VAL,
        UNKNOWN
    };
    enum MPS_SDK_PARAM {
        SDK_VERSION_STR,
        MPS_SDK_PARAM_UNKNOWN       // unknown param
    }
    enum B64STR_LOCATION
    {
        APP_INTENT,
        CLIPBOARD
    }

    int VAL_TRUE = 1;
    int VAL_FALSE = 0;
    /**
     * Token states are chained by +1 from INSTALLED, giving INSTALLED 1, IN_PROCESS 2, READY 3,
     * UNAVAILABLE_NEED_WIFI 4 and UNAVAILABLE_UNKNOWN 5; inserting a state in the middle renumbers
     * every later one.
     */
    int TOKEN_STATE_INSTALLED = 1;
    int TOKEN_STATE_IN_PROCESS = TOKEN_STATE_INSTALLED + 1;
    int TOKEN_STATE_READY = TOKEN_STATE_IN_PROCESS + 1;
    int TOKEN_STATE_UNAVAILABLE_NEED_WIFI = TOKEN_STATE_READY + 1;
    int TOKEN_STATE_UNAVAILABLE_UNKNOWN = TOKEN_STATE_UNAVAILABLE_NEED_WIFI + 1;

    /**
     * Error codes run from 0 to 26 with no gaps or repeats, with ERR_NONE 0 marking success; new
     * codes should take 27 onward so existing values keep their meaning.
     */
    int ERR_NONE = 0;
    int ERR_LIB_NOT_INIT = 1;
    int ERR_TOKEN_ALREADY_EXISTS = 2;
    int ERR_OP_FAILED = 3;
    int ERR_NEED_PIN_VERIFICATION = 4;
    int ERR_TOKEN_DOES_NOT_EXIST = 5;
    int ERR_TOKEN_NOT_EMPTY = 6;
    int ERR_INVALID_PARAMETER = 7;

    int ERR_NO_ENROLL_PARAM_FOUND = 8;

    int ERR_PIN_DOES_NOT_MEET_REQUIREMENTS = 9;

    int ERR_TOKEN_IS_EMPTY = 10;
    int ERR_NO_TOKEN_SELECTED = 11;
    int ERR_PIN_VERIFY_FAILED = 12;
    int ERR_PIN_CHANGE_REQUIRED = 13;

    // Auto enroll
    int ERR_AUTO_ENROLL_HTTP_SECURITY = 14;
    int ERR_AUTO_ENROLL_OP_FAILED = 15;
    int ERR_AUTO_ENROLL_SOFTPIN_NEEDED = 16;
    int ERR_AUTO_ENROLL_SOFTPIN_NOT_NEEDED = 17;
    int ERR_AUTO_ENROLL_COM_ERROR = 18;
    int ERR_AUTO_ENROLL_SERVER_NOT_INIT = 19;
    int ERR_AUTO_ENROLL_SESSION_EXPIRED = 20;
    int ERR_AUTO_ENROLL_SESSION_ABORTED = 21;
    int ERR_AUTO_ENROLL_SOFT_PIN_INVALID = 22;

    int ERR_PIN_VERIFY_FAILED_TOKEN_ERSAED = 23;

    int ERR_DEVICE_UNIQUE_NOT_AVAILABLE = 24;
    int ERR_INVALID_POLICY = 25;
    int ERR_MAX_NUMBER_OF_TOKENS_CREATED = 26;

    /**
     * Both messages end with a colon and a space, so any text appended to them follows directly.
     */
    String TOKEN_NEEDS_WIFI = "Token needs WIFI ON, last used: ";
    String TOKEN_UNKNOWN = "Token unknown, last used: ";

    // token mode strings
    String TOKEN_MODE_EVENT_SYNCHRONOUS = "EVENT_SYNCHRONOUS";
    String TOKEN_MODE_TIME_SYNCHRONOUS = "TIME_SYNCHRONOUS";
    String TOKEN_MODE_CHALLENGE_RESPONSE = "CHALLENGE_RESPONSE";

    // policy level strings
    String LEVEL_1 = "Level 1";
    String LEVEL_2 = "Level 2";
    String LEVEL_3 = "Level 3";
    String LEVEL_4 = "Level 4";
    String LEVEL_5 = "Level 5";
}
