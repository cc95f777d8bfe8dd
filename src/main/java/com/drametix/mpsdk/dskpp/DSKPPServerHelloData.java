package com.drametix.mpsdk.dskpp;

/**
 * Data holder for DSKPP ServerHello message.
 * 
 * @see DSKPPData
 */
public class DSKPPServerHelloData extends DSKPPData implements IDSKPPData
{
	/**
	 * ServerHello sample XML string that can be used for testing.
	 */
	public final static String testXMLStr = "<dskpp:KeyProvServerHello "
		+ "xmlns:pskc='urn:ietf:params:xml:ns:keyprov:pskc' "
		+ "xmlns:dskpp='urn:ietf:params:xml:ns:keyprov:dskpp' "
		+ "xmlns:xenc='http://www.w3.org/2001/04/xmlenc#' "
		+ "xmlns:ds='http://www.w3.org/2000/09/xmldsig#' "
		+ "xmlns:mpdskpp='urn:drametix-inc:mp:dskppext' "
		+ "Version='1.0' Status='Continue' SessionID='4114'>"
		+ "<dskpp:KeyType>urn:ietf:params:xml:ns:keyprov:pskc:hotp</dskpp:KeyType>"
		+ "<dskpp:EncryptionAlgorithm>http://www.w3.org/2001/04/xmlenc#rsa_1_5</dskpp:EncryptionAlgorithm>"
		+ "<dskpp:MacAlgorithm>urn:ietf:params:xml:ns:keyprov:dskpp:prf-sha256</dskpp:MacAlgorithm>"
		+ "<dskpp:EncryptionKey><ds:KeyName>Public-KeyOfServer</ds:KeyName></dskpp:EncryptionKey>"
		+ "<dskpp:KeyPackageFormat>urn:ietf:params:xml:ns:keyprov:dskpp:pskc-key-container</dskpp:KeyPackageFormat>"
		+ "<dskpp:Payload><dskpp:Nonce>YWFhYWJiYmJjY2NjZGRkZA==</dskpp:Nonce></dskpp:Payload>" 
		+ "<dskpp:Extensions xmlns:mpdskpp='urn:drametix-inc:mp:dskppext' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
		+ "<dskpp:Extension xsi:type='mpdskpp:MPDSKPPExtensionType'>"
		+ "<mpdskpp:MPData Name='PassphraseDeliveryType'>SMS</mpdskpp:MPData>"
		+ "<mpdskpp:MPData Name='CollectDeviceName'>true</mpdskpp:MPData>"
		+ "<mpdskpp:SoftPinPolicy><mpdskpp:alphanum>true</mpdskpp:alphanum>" 
		+ "<mpdskpp:minlen>4</mpdskpp:minlen><mpdskpp:maxlen>8</mpdskpp:maxlen></mpdskpp:SoftPinPolicy>"
		+ "</dskpp:Extension></dskpp:Extensions></dskpp:KeyProvServerHello>";

	/**
	 * Defaults to the same HOTP key type the sample ServerHello carries, so a fresh instance
	 * matches testXMLStr until a setter is called.
	 */
	private String KeyType = "urn:ietf:params:xml:ns:keyprov:pskc:hotp";

	/**
	 * Taken from the factory default when each instance is created, so changing that default
	 * changes new instances only.
	 */
	private String EncryptionAlgorithm = DSKPPEncryptionFactory.GetDefault();

	/**
	 * DSKPP_PRF_Factory.GetDefault() returns the prf-sha256 URI, which is the only algorithm its
	 * GetSupported lists.
	 */
	private String MacAlgorithm = DSKPP_PRF_Factory.GetDefault();

	private String KeyPackageFormat = "urn:ietf:params:xml:ns:keyprov:dskpp:pskc-key-container";

	/**
	 * EncryptionKey and Nonce stay null until set, so readers must treat null as absent.
	 */
	private String EncryptionKey = null;

	private String Nonce = null;

	/**
	 * PIN policy fields default to false and 0 when no SoftPinPolicy was received, so an unset
	 * maximum reads back as 0.
	 */
	private boolean PINAlphaNumEnabled = false;

	private int PINMinLength = 0;

	private int PINMaxLength = 0;

	/**
	 * Minimum PIN length for server-side tokens.
	 */
	public final static int SERVER_SIDE_TOKEN_PIN_MIN_LEN = 3;
	/**
	 * Maximum PIN length for server-side tokens; upper bound returned by
	 * {@link #getPINMaxLength}.
	 */
	public final static int SERVER_SIDE_TOKEN_PIN_MAX_LEN = 16;
	/**
	 * Get Key Type.
	 * 
	 * @see #setKeyType
	 * @return type of key to provision
	 */
	public String getKeyType()
	{
		return KeyType;
	}

	/**
	 * Set Key Type.
	 * 
	 * @param value -
	 *            key type of client's choice - must conform to PSKC
	 * @see #getKeyType
	 */
	public void setKeyType(String value)
	{
		KeyType = value;
	}

	/**
	 * Get Encryption Algorithm.
	 * 
	 * @see #setEncryptionAlgorithm
	 * @see DSKPPEncryptionFactory
	 * @return public key Encryption Algorithm
	 */
	public String getEncryptionAlgorithm()
	{
		return EncryptionAlgorithm;
	}

	/**
	 * Set Encryption Algorithm.
	 * 
	 * @param value -
	 *            Encryption ALgorithm
	 * @see #getEncryptionAlgorithm
	 * @see DSKPPEncryptionFactory
	 */
	public void setEncryptionAlgorithm(String value)
	{
		EncryptionAlgorithm = value;
	}

	/**
	 * Get MAC Algorithm.
	 * 
	 * @see #setMacAlgorithm
	 * @see DSKPP_PRF_Factory
	 * @return MAC Algorithm
	 */
	public String getMacAlgorithm()
	{
		return MacAlgorithm;
	}

	/**
	 * Set MAC Algorithm.
	 * 
	 * @param value -
	 *            MAC Algorithm
	 * @see #getMacAlgorithm
	 * @see DSKPP_PRF_Factory
	 */
	public void setMacAlgorithm(String value)
	{
		MacAlgorithm = value;
	}
	
	/**
	 * Get key package format.
	 * 
	 * @see #setKeyPackageFormat
	 * @return Key Package format
	 */
	public String getKeyPackageFormat()
	{
		return KeyPackageFormat;
	}

	/**
	 * Set key package format.
	 * 
	 * @param value -
	 *            Key Package Format
	 * @see #getKeyPackageFormat
	 */
	public void setKeyPackageFormat(String value)
	{
		KeyPackageFormat = value;
	}

	/**
	 * Get Encryption Key - Base64 encoded Public Key used to encrypt data.
	 * 
	 * @see #setEncryptionKey
	 * @return public key
	 */
	public String getEncryptionKey()
	{
		return EncryptionKey;
	}

	/**
	 * Set Encryption Key.
	 * 
	 * @param value -
	 *            public key value
	 * @see #getEncryptionKey
	 */
	public void setEncryptionKey(String value)
	{
		EncryptionKey = value;
	}

	/**
	 * (Optional) One-time handshake nonce value.
	 * 
	 * @see #setNonce
	 * @return Nonce for end-to-end encryption handshake
	 */
	public String getNonce()
	{
		return Nonce;
	}

	/**
	 * Set Nonce.
	 * 
	 * @param value -
	 *            One-time nonce
	 * @see #getNonce
	 */
	public void setNonce(String value)
	{
		Nonce = value;
	}

	/**
	 * True if PIN contains of alphanumeric characters only, false otherwise.
	 * This value will be set to false by default if there's no such information
	 * received.
	 * 
	 * @see #setPINAlphaNumEnabled
	 * @return boolean indicating whether the PIN is alphanumeric only
	 */
	public boolean getPINAlphaNumEnabled()
	{
		return this.PINAlphaNumEnabled;
	}

	/**
	 * Set PIN value must be alphanumeric only (numbers and letters).
	 * 
	 * @param value -
	 *            True indicates alphanum only, false otherwise
	 * @see #getPINAlphaNumEnabled
	 */
	public void setPINAlphaNumEnabled(boolean value)
	{
		this.PINAlphaNumEnabled = value;
	}

	/**
	 * Get the Minimum PIN length.
	 * 
	 * @see #setPINMinLength
	 * @return minimum PIN length 
	 */
	public int getPINMinLength()
	{
		return this.PINMinLength;
	}

	/**
	 * Set the Minimum PIN length.
	 * 
	 * @param value -
	 *            minimum length
	 * @see #getPINMinLength
	 */
	public void setPINMinLength(int value)
	{
		this.PINMinLength = value;		
	}

	/**
	 * Get the Maximum PIN length.
	 * 
	 * @see #setPINMaxLength
	 * @return maximum PIN length allowed
	 */
	public int getPINMaxLength()
	{
		// The cap applies only on read and the stored value is kept, so setPINMaxLength(20) reads
		// back as 16. Values of 16 or less, including 0 and negatives, pass through. The minimum
		// has no matching clamp.
		if (this.PINMaxLength > SERVER_SIDE_TOKEN_PIN_MAX_LEN) return SERVER_SIDE_TOKEN_PIN_MAX_LEN;
		return this.PINMaxLength;
	}
	
	/**
	 * Set Maximum PIN Length.
	 * 
	 * @param value -
	 *            maximum length
	 * @see #getPINMaxLength
	 */
	public void setPINMaxLength(int value)
	{
		this.PINMaxLength = value;		
	}
	
	/**
	 * True if the server wants the name of the device at provisioning
	 * time, false otherwise.
	 *  
	 * @return boolean indicating whether the server requires the new
	 * device's name. 
	 */
	public boolean getCollectDeviceNameEnabled()
	{
	    // The flag lives in the MP extension values rather than a field, so it shares storage with
	    // the CollectDeviceName entry parsed from the Extensions element.
	    String tmp = getMPExtValue("CollectDeviceName");
	    
	    // A missing entry gives false. The comparison ignores case, so "TRUE" also enables it, and
	    // any other text disables it.
	    return (tmp == null ? false : tmp.equalsIgnoreCase("true"));
	}
	
	/**
	 * Enable or Disable CollectDeviceName.
	 * 
	 * @param enabled
	 *            true to enable, false to disable
	 * @see #getCollectDeviceNameEnabled
	 */
	public void setCollectDeviceNameEnabled(boolean enabled)
	{
		// Stores the literal strings "true" or "false", which the getter reads back.
		setMPExtValue("CollectDeviceName", (enabled ? "true" : "false"));
	}
	
    /**
     * Get passphrase delivery type.
     * 
     * @return The passphrase delivery type; "1" means SMS, "2" means Email.
     * 
     * @see #setPassphraseDeliveryType
     * @see #isPassphraseDeliveryViaEmail
     * @see #isPassphraseDeliveryViaSMS
     */
    public String getPassphraseDeliveryType()
    {
        // Returns the raw extension value, which is null when absent. The two is* checks accept
        // only the exact strings "1" and "2". Any other value, such as the "SMS" in testXMLStr,
        // makes both checks return false.
        return getMPExtValue("PassphraseDeliveryType");
    }

    /**
     * Set passphrase delivery type.
     * 
     * @param type
     *            delivery type; "1" means SMS, "2" means Email.
     * 
     * @see #getPassphraseDeliveryType()
     * @see #isPassphraseDeliveryViaEmail()
     * @see #isPassphraseDeliveryViaSMS()
     */
    public void setPassphraseDeliveryType(final String type)
    {
        setMPExtValue("PassphraseDeliveryType", type);
    }
    
    /**
     * Check if the provisioning PIN may be sent via SMS
     * 
     * @return true if passphrase delivery type is set to deliver via
     *          SMS, false otherwise.
     * 
     * @see #getPassphraseDeliveryType()
     */
    public boolean isPassphraseDeliveryViaSMS()
    {
        final String deliveryType = getMPExtValue("PassphraseDeliveryType");
        
        // The null check must stay ahead of equals. The match is exact and case-sensitive.
        return deliveryType != null && deliveryType.length() != 0 &&
               deliveryType.equals("1");
    }
    
    /**
     * Check if the provisioning PIN may be sent via Email
     * 
     * @return true if passphrase delivery type is set to deliver via
     *          Email, false otherwise.
     * 
     * @see #getPassphraseDeliveryType()
     */
    public boolean isPassphraseDeliveryViaEmail()
    {
        final String deliveryType = getMPExtValue("PassphraseDeliveryType");
        
        return deliveryType != null && deliveryType.length() != 0 &&
               deliveryType.equals("2");
    }
    
    // /////////////////////////////////////////////////////////////////
    //
    // Implements IDSKPPData
    // 
    // /////////////////////////////////////////////////////////////////	

	@Override
	public String getStatusMsg()
	{
		// Status is inherited. A code with no table entry comes back as "Unknown status: "
		// followed by the code.
		return DSKPPStatus.GetStatusMsg(Status);
	}
	
	@Override
	public boolean isSuccessStatus()
	{
		// For a ServerHello only "Continue" counts as success, so even "Success" returns false
		// here. Status is dereferenced, so it must be set first.
		return Status.equals(DSKPPStatus.DSKPStatus_Continue) ? true : false;
	}

	@Override
	public String getType()
	{
		// Must match the root element name, including the dskpp prefix, used in testXMLStr.
		return "dskpp:KeyProvServerHello";
	}

}
