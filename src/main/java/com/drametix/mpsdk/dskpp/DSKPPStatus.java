package com.drametix.mpsdk.dskpp;

import java.util.Hashtable;

/**
 * Hash table of Status Message constants and data.
 */
public class DSKPPStatus
{

    /**
     * The DSKPP Server is ready for a subsequent request from the DSKPP Client.
     */
    public final static String DSKPStatus_Continue = "Continue";

    /**
     * The DSKPP session is successfully completed.
     */
    public final static String DSKPStatus_Success = "Success";

    /**
     * The DSKPP Server rejected the DSKPP Client's request for unspecified reasons.
     */
    public final static String DSKPStatus_Abort = "Abort";

    /**
     * The DSKPP Client is not authorized to contact this DSKPP Server.
     */
    public final static String DSKPStatus_AccessDenied = "AccessDenied";

    /**
     * The DSKPP Server failed to parse the DSKPP Client's request.
     */
    public final static String DSKPStatus_MalformedRequest = "MalformedRequest";

    /**
     * The DSKPP Client made a request that is unknown to the DSKPP Server.
     */
    public final static String DSKPStatus_UnknownRequest = "UnknownRequest";

    /**
     * A DSKPP extension marked as "Critical" could not be interpreted by the receiving party.
     */
    public final static String DSKPStatus_UnknownCriticalExtension = "UnknownCriticalExtension";

    /**
     * The DSKPP Client used a DSKPP version not supported by the DSKPP Server. This error is only valid in the DSKPP Server's first
     * response message.
     */
    public final static String DSKPStatus_UnsupportedVersion = "UnsupportedVersion";

    /**
     * DSKPP Client only suggested key types that are not supported by the DSKPP Server.
     */
    public final static String DSKPStatus_NoSupportedKeyTypes = "NoSupportedKeyTypes";

    /**
     * The DSKPP Client only suggested encryption algorithms that are not supported by the DSKPP Server.
     */
    public final static String DSKPStatus_NoSupportedEncryptionAlgorithms = "NoSupportedEncryptionAlgorithms";

    /**
     * The DSKPP Client only suggested MAC algorithms that are not supported by the DSKPP Server.
     */
    public final static String DSKPStatus_NoSupportedMacAlgorithms = "NoSupportedMacAlgorithms";

    /**
     * The DSKPP Client did not suggest a required protocol variant (either two-pass or four-pass).
     */
    public final static String DSKPStatus_NoProtocolVariants = "NoProtocolVariants";

    /**
     * The DSKPP Client only suggested key package formats that are not supported by the DSKPP Server.
     */
    public final static String DSKPStatus_NoSupportedKeyPackages = "NoSupportedKeyPackages";

    /**
     * The DSKPP Client didn't provide Authentication Data that the DSKPP Server required.
     */
    public final static String DSKPStatus_AuthenticationDataMissing = "AuthenticationDataMissing";

    /**
     * The DSKPP Client supplied User Authentication Data that the DSKPP Server failed to validate.
     */
    public final static String DSKPStatus_AuthenticationDataInvalid = "AuthenticationDataInvalid";

    /**
     * The DSKPP Server could not generate a valid key given the provided data.
     */
    public final static String DSKPStatus_InitializationFailed = "InitializationFailed";

    /**
     * The provisioning period set by the DSKPP Server has expired.
     */
    public final static String DSKPStatus_ProvisioningPeriodExpired = "ProvisioningPeriodExpired";

    /**
     * Unknown status message.
     */
    public final static String DSKPStatus_Unknown = "Unknown";

    /**
     * A {@link java.util.Hashtable} instance of status messages.
     */
    private static Hashtable<String, String> msgHash = new Hashtable<String, String>();

    /**
     * Runs once at class load, before any GetStatusMsg call, and afterwards the table is only
     * read. Hashtable methods are synchronized and it rejects null keys and values, so every
     * constant put here must be non-null.
     */
    static
    {
        // Every message starts with its code, a colon and two spaces, e.g. "Success" maps to
        // "Success:  The DSKPP session is successfully completed."
        msgHash.put(DSKPPStatus.DSKPStatus_Continue, "Continue:  The DSKPP Server is ready for a subsequent request from the DSKPP Client.");
        msgHash.put(DSKPPStatus.DSKPStatus_Success, "Success:  The DSKPP session is successfully completed.");
        msgHash.put(DSKPPStatus.DSKPStatus_Abort, "Abort:  The DSKPP Server rejected the DSKPP Client's request for unspecified reasons.");
        msgHash.put(DSKPPStatus.DSKPStatus_AccessDenied, "AccessDenied:  The DSKPP Client is not authorized to contact this DSKPP Server.");
        msgHash.put(DSKPPStatus.DSKPStatus_MalformedRequest, "MalformedRequest:  The DSKPP Server failed to parse the DSKPP Client's request.");
        msgHash.put(DSKPPStatus.DSKPStatus_UnknownRequest, "UnknownRequest:  The DSKPP Client made a request that is unknown to the DSKPP Server.");
        // Keys are matched case-sensitively, so "continue" finds no entry.
        msgHash
                .put(DSKPPStatus.DSKPStatus_UnknownCriticalExtension, "UnknownCriticalExtension:  A DSKPP extension marked as "
                        + "\"Critical\" could not be interpreted by the receiving party.");
        // These texts repeat the javadoc of the constants, so edit both together to keep them in
        // step.
        msgHash.put(DSKPPStatus.DSKPStatus_UnsupportedVersion, "UnsupportedVersion:  The DSKPP Client used a DSKPP version not supported " +
        		"by the DSKPP Server.  This error is only valid in the DSKPP Server's first response message.");
        msgHash.put(DSKPPStatus.DSKPStatus_NoSupportedKeyTypes, "NoSupportedKeyTypes:  DSKPP Client only suggested key types that are not supported by the DSKPP Server.");
        msgHash.put(DSKPPStatus.DSKPStatus_NoSupportedEncryptionAlgorithms, "NoSupportedEncryptionAlgorithms:  The DSKPP Client only suggested " +
        				"encryption algorithms that are not supported by the DSKPP Server.");
        msgHash.put(DSKPPStatus.DSKPStatus_NoSupportedMacAlgorithms, "NoSupportedMacAlgorithms:  The DSKPP Client only suggested MAC algorithms " +
        				"that are not supported by the DSKPP Server.");
        msgHash.put(DSKPPStatus.DSKPStatus_NoProtocolVariants, "NoProtocolVariants:  The DSKPP Client did not suggest a required protocol variant " +
        				"(either two-pass or four-pass).");
        msgHash.put(DSKPPStatus.DSKPStatus_NoSupportedKeyPackages, "NoSupportedKeyPackages:  The DSKPP Client only suggested key package formats " +
        				"that are not supported by the DSKPP Server.");
        msgHash.put(DSKPPStatus.DSKPStatus_AuthenticationDataMissing, "AuthenticationDataMissing:  The DSKPP Client didn't provide Authentication Data " +
        				"that the DSKPP Server required.");
        msgHash.put(DSKPPStatus.DSKPStatus_AuthenticationDataInvalid, "AuthenticationDataInvalid:  The DSKPP Client supplied User Authentication Data " +
        				"that the DSKPP Server failed to validate.");
        msgHash.put(DSKPPStatus.DSKPStatus_InitializationFailed, "InitializationFailed:  The DSKPP Server could not generate a valid key given the " +
        				"provided data.");
        // DSKPStatus_Unknown has no entry, so GetStatusMsg("Unknown") returns "Unknown status:
        // Unknown", and a null key returns "Unknown status: null". A new status constant needs a
        // put here, or it falls to that fallback.
        msgHash.put(DSKPPStatus.DSKPStatus_ProvisioningPeriodExpired, "ProvisioningPeriodExpired:  The provisioning period set by the DSKPP Server has expired.");
    }

	/**
	 * Public accessor used to obtain hash values.
	 * 
	 * @param key
	 *            constant
	 * @return message data
	 */
	public static String GetStatusMsg(String key)
	{

		// Simply return value of key if it is within the hash table.
		if (key != null)
			if (msgHash.containsKey(key))
				return msgHash.get(key);

		// return unknown message since key was not found in hash.
		return "Unknown status: " + key;
	}
}
