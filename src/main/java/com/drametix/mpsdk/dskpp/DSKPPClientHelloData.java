/*
 * Data model of the client hello message that opens the exchange. It holds lists of supported
 * protocol variants, key types, encryption and MAC algorithms and key packages, plus user and
 * device details. Defaults come from DSKPPConst and from the encryption and PRF factories, and the
 * setters replace whole arrays. Getters return the stored array object itself, so any change a
 * caller makes to it also changes this message.
 */
package com.drametix.mpsdk.dskpp;

public class DSKPPClientHelloData extends DSKPPData implements IDSKPPData
{
    /**
     * Sample client hello document that uses the tags in DSKPPConst: device identifier data with
     * MP info, one entry under each supported list, and an extension block holding two named
     * MPData values. No code in this class reads it.
     */
    public static final String testXMLStr = "<dskpp:KeyProvClientHello xmlns:pskc='urn:ietf:params:xml:ns:keyprov:pskc' xmlns:dskpp='urn:ietf:params:xml:ns:keyprov:dskpp' xmlns:xenc='http://www.w3.org/2001/04/xmlenc#' xmlns:ds='http://www.w3.org/2000/09/xmldsig#' xmlns:mpdskpp='urn:drametix-inc:mp:dskppext' Version='1.0'><dskpp:DeviceIdentifierData><mpdskpp:MPInfo><mpdskpp:userID>7465737475736572</mpdskpp:userID>" +
	    "<mpdskpp:Capability>2</mpdskpp:Capability><mpdskpp:DeviceType>Android:</mpdskpp:DeviceType><mpdskpp:DeviceVersion>4.3</mpdskpp:DeviceVersion></mpdskpp:MPInfo></dskpp:DeviceIdentifierData><dskpp:SupportedKeyTypes><dskpp:Algorithm>urn:ietf:params:xml:ns:keyprov:pskc:hotp</dskpp:Algorithm></dskpp:SupportedKeyTypes><dskpp:SupportedEncryptionAlgorithms><dskpp:Algorithm>http://www.w3.org/2001/04/xmlenc#rsa_1_5" +
	    "</dskpp:Algorithm></dskpp:SupportedEncryptionAlgorithms><dskpp:SupportedMacAlgorithms><dskpp:Algorithm>urn:ietf:params:xml:ns:keyprov:dskpp:prf-sha256</dskpp:Algorithm></dskpp:SupportedMacAlgorithms><dskpp:SupportedProtocolVariants><dskpp:FourPass/></dskpp:SupportedProtocolVariants><dskpp:SupportedKeyPackages><dskpp:KeyPackageFormat>urn:ietf:params:xml:ns:keyprov:dskpp:pskc-key-container" +
	    "</dskpp:KeyPackageFormat></dskpp:SupportedKeyPackages><dskpp:Extensions xmlns:mpdskpp='urn:drametix-inc:mp:dskppext' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><dskpp:Extension xsi:type='mpdskpp:MPDSKPPExtensionType'><mpdskpp:MPData Name='SomeMoreFutureData'>Hello MP extension data</mpdskpp:MPData><mpdskpp:MPData Name='SomeFutureData'>true" +
	    "</mpdskpp:MPData></dskpp:Extension></dskpp:Extensions></dskpp:KeyProvClientHello>";
	    
	//////////////// Member variables ////////////////
    private String[] SupportedProtocolVariants = { DSKPPConst.DSKPPProtocolVariant_FourPass };
    private String[] SupportedKeyTypes = { DSKPPConst.DSKPPKeyType_Otp };
    /**
     * These two algorithm lists are fetched from their factories each time an instance is created,
     * unlike the other three lists, which are built from single DSKPPConst values.
     */
    private String[] SupportedEncryptionAlgorithms = DSKPPEncryptionFactory.GetSupported();
    private String[] SupportedMacAlgorithms = DSKPP_PRF_Factory.GetSupported();
    private String[] SupportedKeyPackages = { DSKPPConst.DSKPPKeyPackage_Default };
    /**
     * User and device fields start null, and the capability level starts at
     * DSKPPDeviceCapability_Unknown (-1) until the setters are called.
     */
    private String UserId = null;
    private int DeviceCapabilityLevel = DSKPPConst.DSKPPDeviceCapability_Unknown;
    private String DeviceType = null;
    private String DeviceVersion = null;

    //////////////// Methods ////////////////

    public String[] getSupportedProtocolVariants()
    {
        return SupportedProtocolVariants;
    }

    public void setSupportedProtocolVariants(String[] value)
    {
        SupportedProtocolVariants = value;
    }

    public String[] getSupportedKeyTypes()
    {
        return SupportedKeyTypes;
    }

    public void setSupportedKeyTypes(String[] value)
    {
        SupportedKeyTypes = value;
    }

    public String[] getSupportedEncryptionAlgorithms()
    {
        return SupportedEncryptionAlgorithms;
    }

    public void setSupportedEncryptionAlgorithms(String[] value)
    {
        SupportedEncryptionAlgorithms = value;
    }

    public String[] getSupportedMacAlgorithms()
    {
        return SupportedMacAlgorithms;
    }

    public void setSupportedMacAlgorithms(String[] value)
    {
        SupportedMacAlgorithms = value;
    }

    public String[] getSupportedKeyPackages()
    {
        return SupportedKeyPackages;
    }

    public void setSupportedKeyPackages(String[] value)
    {
        SupportedKeyPackages = value;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userid) {
        UserId = userid;
    }

    public int getDeviceCapabilityLevel() {
        return DeviceCapabilityLevel;
    }

    public void setDeviceCapabilityLevel(int level) {
        DeviceCapabilityLevel = level;
    }

    public String getDeviceType() {
        return DeviceType;
    }

    public void setDeviceType(String devtype) {
        DeviceType = devtype;
    }

    public String getDeviceVersion() {
        return DeviceVersion;
    }

    public void setDeviceVersion(String devver) {
        DeviceVersion = devver;
    }

    @Override
    public String getStatusMsg()
    {
        // Status is the field inherited from DSKPPData; DSKPPStatus turns it into the message
        // text.
        return DSKPPStatus.GetStatusMsg(Status);
    }

    @Override
    public String getType()
    {
        // Returns the client hello root tag name, including its dskpp namespace prefix.
        return DSKPPConst.DSKPPTag_ClientHello;
    }

    @Override
    public boolean isSuccessStatus()
    {
        // Returns false whatever Status holds.
        return false;
    }

}
