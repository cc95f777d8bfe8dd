package com.drametix.mpsdk.dskpp;

/**
 * Key package required by DSKPP specification.
 */
public class PSKCKeyPackage
{
	/**
	 * Default constructor.
	 */
	public PSKCKeyPackage()
	{
	}

	/**
	 * Default Algorithm.
	 */
	private String KeyAlgorithm = "urn:ietf:params:xml:ns:keyprov:pskc:hotp";

	/**
	 * Default usage.
	 */
	private String KeyUsage = "OTP";

	/**
	 * Default Manufacturer.
	 */
	private String KeyManufacturer = "Example Vendor, Inc.";

	/**
	 * Optional Key ID.
	 */
	private String KeyId = null;

	/**
	 * Optional Serial Number.
	 */
	private String KeySerialNo = null;

    /**
     * PolicyManager policy.
     */
    private String MPPolicy = null;

	/**
	 * PSKC Algorithm.
	 * 
	 * @return PSKC Algorithm
	 */
	public String getKeyAlgorithm()
	{
		// Defaults to the HOTP PSKC URN. No setter here checks its input, so any string or null is
		// stored.
		return this.KeyAlgorithm;
	}

	/**
	 * Set PSKC Key Algorithm.
	 * 
	 * @param value -
	 *            set Key Algorithm by URI
	 */
	public void setKeyAlgorithm(String value)
	{
		this.KeyAlgorithm = value;
	}

	/**
	 * Usage of Key.
	 * 
	 * @return PSKC Key Usage
	 */
	public String getKeyUsage()
	{
		// Defaults to "OTP" until setKeyUsage is called.
		return this.KeyUsage;
	}

	/**
	 * Set Key Usage for key being created.
	 * 
	 * @param value -
	 *            key usage
	 */
	public void setKeyUsage(String value)
	{
		this.KeyUsage = value;
	}

	/**
	 * (Optional) Returns the key id.
	 * 
	 * @return Key ID
	 * @see #setKeyId
	 */
	public String getKeyId()
	{
		// Null unless setKeyId was called, and callers treat null as absent.
		return this.KeyId;
	}

	/**
	 * Set the Optional Key ID.
	 * 
	 * @param value -
	 *            Key Id
	 * @see #getKeyId
	 */
	public void setKeyId(String value)
	{
		this.KeyId = value;
	}

	/**
	 * Get Key Manufacturer ID string.
	 * 
	 * @return Manufacturer
	 */
	public String getKeyManufacturer()
	{
		// Returns the built-in default until setKeyManufacturer is called.
		return this.KeyManufacturer;
	}

	/**
	 * Set Key Manufacturer ID.
	 * 
	 * @param value -
	 *            Manufacturer ID
	 * @see #getKeyManufacturer
	 */
	public void setKeyManufacturer(String value)
	{
		this.KeyManufacturer = value;
	}

	/**
	 * (Optional) Get key serial number.
	 * 
	 * @return Key Serial Number
	 * @see #setKeySerialNo
	 */
	public String getKeySerialNo()
	{
		// Null unless setKeySerialNo was called.
		return this.KeySerialNo;
	}

	/**
	 * Set key serial number.
	 * 
	 * @param value -
	 *            Serial Number
	 * @see #getKeySerialNo
	 */
	public void setKeySerialNo(String value)
	{
		this.KeySerialNo = value;
	}

	/**
	 * Get the PolicyManager encoded policy data.
	 * 
	 * @return encoded MPPolicy
	 */
	public String getMPPolicy()
	{
		// Null until set. The encoding is neither checked nor decoded here.
		return MPPolicy;
	}

	/**
	 * Set the PolicyManager encoded policy data.
	 * 
	 * @param value - encoded string of PolicyManager Policy
	 * @see #getMPPolicy
	 */
	public void setMPPolicy(String value)
	{
		this.MPPolicy = value;
	}
}
