/*
 * String and number constants for building and reading provisioning XML messages: element tags and
 * attribute names, algorithm and key-package identifiers, map keys, HTTP header values and error
 * strings. Each tag value carries its namespace prefix (dskpp, mpdskpp, pskc or ds) exactly as it
 * appears in element names. The namespace declarations listed among the attributes must therefore
 * use the same prefixes.
 */
package com.drametix.mpsdk.dskpp;

public class DSKPPConst {


    // Tags
    public static final String DSKPPTag_ClientHello							= "dskpp:KeyProvClientHello";
    public static final String DSKPPTag_ServerHello							= "dskpp:KeyProvServerHello";
    public static final String DSKPPTag_ClientNonce							= "dskpp:KeyProvClientNonce";
    public static final String DSKPPTag_ServerFinished						= "dskpp:KeyProvServerFinished";


    /**
     * Children of the device identifier data in a client hello, matching the nesting in the client
     * hello sample document.
     */
    public static final String DSKPPTag_DeviceIdentifierData				= "dskpp:DeviceIdentifierData";
    public static final String DSKPPTag_MPInfo								= "mpdskpp:MPInfo";
    public static final String DSKPPTag_UserID								= "mpdskpp:userID";
    public static final String DSKPPTag_Capability							= "mpdskpp:Capability";
    public static final String DSKPPTag_DeviceType							= "mpdskpp:DeviceType";
    public static final String DSKPPTag_DeviceVersion						= "mpdskpp:DeviceVersion";

    public static final String DSKPPTag_SupportedKeyTypes					= "dskpp:SupportedKeyTypes";
    public static final String DSKPPTag_KeyType								= "dskpp:KeyType";

    public static final String DSKPPTag_SupportedEncryptionAlgorithms		= "dskpp:SupportedEncryptionAlgorithms";
    public static final String DSKPPTag_EncryptionAlgorithm					= "dskpp:EncryptionAlgorithm";
    public static final String DSKPPTag_EncryptionKey						= "dskpp:EncryptionKey";

    public static final String DSKPPTag_SupportedMacAlgorithms				= "dskpp:SupportedMacAlgorithms";
    public static final String DSKPPTag_MacAlgorithm						= "dskpp:MacAlgorithm";
    public static final String DSKPPTag_SupportedProtocolVariants			= "dskpp:SupportedProtocolVariants";

    public static final String DSKPPTag_SupportedKeyPackages				= "dskpp:SupportedKeyPackages";
    public static final String DSKPPTag_KeyPackageFormat					= "dskpp:KeyPackageFormat";
    /**
     * The sample messages carry each extension value in this element, with a Name attribute
     * identifying the value.
     */
    public static final String DSKPPTag_MPData								= "mpdskpp:MPData";
    
    public static final String DSKPPTag_Algorithm							= "dskpp:Algorithm";
    public static final String DSKPPTag_Extensions							= "dskpp:Extensions";
    public static final String DSKPPTag_Extension							= "dskpp:Extension";
    public static final String DSKPPTag_Nonce								= "dskpp:Nonce";

    public static final String DSKPPTag_EncryptedNonce						= "dskpp:EncryptedNonce";
    public static final String DSKPPTag_AuthenticationData					= "dskpp:AuthenticationData";
    public static final String DSKPPTag_ClientID							= "dskpp:ClientID";
    public static final String DSKPPTag_AuthenticationCodeMac				= "dskpp:AuthenticationCodeMac";
    public static final String DSKPPTag_IterationCount						= "dskpp:IterationCount";

    public static final String DSKPPTag_Mac									= "dskpp:Mac";
    
    /**
     * Key container, payload and key package tags; the pskc tags that follow cover the delivered
     * key, its device, its policy and its usage.
     */
    public static final String DSKPPTag_KeyContainer						= "dskpp:KeyContainer";
    public static final String DSKPPTag_Payload								= "dskpp:Payload";
    public static final String DSKPPTag_KeyName								= "ds:KeyName";
    public static final String DSKPPTag_KeyPackage							= "dskpp:KeyPackage";
    public static final String PSKCTag_KeyPackage							= "pskc:KeyPackage";
	public static final String PSKCTag_DeviceInfo							= "pskc:DeviceInfo";
	public static final String PSKCTag_Manufacturer							= "pskc:Manufacturer";
	public static final String PSKCTag_SerialNo								= "pskc:SerialNo";
	public static final String PSKCTag_Policy								= "pskc:Policy";
    public static final String PSKCTag_KeyProfileId							= "pskc:KeyProfileId";
	public static final String PSKCTag_Key									= "pskc:Key";
	public static final String PSKCTag_KeyUsage								= "pskc:KeyUsage";
	
	/**
	 * The MP_KEY constants are plain strings, not XML tags, and carry no namespace prefix.
	 */
	public static final String MP_KEY_PORTAL_URL							= "MPKEYPORTALURL";
	public static final String MP_KEY_ACTIVATION_CODE						= "KEYMPACTIVATIONCODE";
	public static final String MP_KEY_MP_ENGINE_INSTANCE					= "MPKEYMPENGINEINSTANCE";
	public static final String MP_KEY_OTP									= "MPKEYOTP";
	public static final String MP_KEY_USERNAME								= "MPKEYUSERNAME";
	public static final String MP_KEY_PASSWORD								= "MPKEYPASSWORD";
	public static final String MP_KEY_TOKEN_SERIAL_NUMBER					= "MPKEYTOKENSERIALNUMBER";


	/**
	 * Extension element names in the mpdskpp namespace for the device name and the soft PIN
	 * settings.
	 */
	public static final String DSKPPTag_DeviceName							= "mpdskpp:DeviceName";
	public static final String DSKPPTag_CollectDeviceName					= "mpdskpp:CollectDeviceName";
	public static final String DSKPPTag_SoftPIN								= "mpdskpp:softPIN";
	public static final String DSKPPTag_PinAlphaNum							= "mpdskpp:alphanum";
	public static final String DSKPPTag_PinMinLength						= "mpdskpp:minlen";
	public static final String DSKPPTag_PinMaxLength						= "mpdskpp:maxlen";
	public static final String DSKPPTag_SoftPinPolicy						= "mpdskpp:SoftPinPolicy";

	/**
	 * Value written into the key usage element for a one-time password key.
	 */
	public static final String DSKPPKeyUsage_Otp							= "OTP";
	public static final String DSKPPDeviceManufacturer_Default				= "DrameTix, Inc.";
	/**
	 * Sentinel the client hello data uses as its initial capability level until a real level is
	 * set.
	 */
	public static final int DSKPPDeviceCapability_Unknown					= -1;
    
    //Attributes
    public static final String DSKPPAttribute_ds							= "xmlns:ds";
    public static final String DSKPPAttribute_dskpp							= "xmlns:dskpp";
    public static final String DSKPPAttribute_pskc							= "xmlns:pskc";
    public static final String DSKPPAttribute_mpdskpp						= "xmlns:mpdskpp";
    public static final String DSKPPAttribute_xsi							= "xmlns:xsi";
    public static final String DSKPPAttribute_xsi_type						= "xsi:type";
    public static final String DSKPPAttribute_xenc							= "xmlns:xenc";

    /**
     * Plain attribute names on message elements, written without a namespace prefix.
     */
    public static final String DSKPPAttribute_Status						= "Status";
    public static final String DSKPPAttribute_Version						= "Version";
    public static final String DSKPPAttribute_Algorithm						= "Algorithm";
    public static final String DSKPPAttribute_MacAlgorithm					= "MacAlgorithm";
    public static final String DSKPPAttribute_SessionID						= "SessionID";
    public static final String DSKPPAttribute_Id							= "Id";
    
	// DSKPP protocol variants
	public static final String DSKPPProtocolVariant_FourPass					= "dskpp:FourPass";

	/**
	 * These single-entry arrays hold the same values the client hello data class uses as defaults,
	 * although that class builds its own arrays from the single constants.
	 */
	public static final String[] DSKPPSupportedProtocolVariants				= {DSKPPProtocolVariant_FourPass};

	// DSKPP supported key types
	public static final String DSKPPKeyType_Otp								= "urn:ietf:params:xml:ns:keyprov:pskc:hotp";

	public static final String[] DSKPPSupportedKeyTypes						= {DSKPPKeyType_Otp};

	// DSKPP supported key packages
	public static final String DSKPPKeyPackage_Default						= "urn:ietf:params:xml:ns:keyprov:dskpp:pskc-key-container";

	public static final String[] DSKPPSupportedKeyPackages					= {DSKPPKeyPackage_Default}; 

	// DSKPP Version numbers
	public static final String DSKPPVersion_1_0								= "1.0";

	// DSKPP Status
	public static final String MPDSKPPStatus_TokenNicknameInvalid			= "TokenNicknameInvalid";
	
	// DSKPP MIME Type
	public static final String DSKPPHttpHeader_Mime							= "application/dskpp+xml";
	
	// DSKPP HTTP Header Pragma
	public static final String DSKPPHttpHeader_Pragma						= "no-cache"; 

	// DSKPP HTTP Header Cache-Control
	public static final String DSKPPHttpHeader_Client_CacheControl			= "no-cache, no-store";

	// DSKPP HTTP Header Cache-Control
	public static final String DSKPPHttpHeader_Server_CacheControl			= "no-cache, no-must-revalidate, private";

	/**
	 * Plain number with no unit attached; check where it is used before changing it.
	 */
	public static final int HTTPS_CONNECTION_TIMEOUT						= 30;
	
	/**
	 * An enrollment error name, separate from the status value MPDSKPPStatus_TokenNicknameInvalid
	 * and not an XML tag.
	 */
	public static final String DSKPP_MP_ENROLLMENT_ERROR_STRING				= "MPEnrollmentError";
    
}
