/*
 * Data model of the client nonce message: the encrypted client nonce, the client ID, and the
 * authentication-code MAC with its iteration count and algorithm. Soft PIN and device name are not
 * fields. They are extension entries read and written through getMPExtValue and setMPExtValue
 * under the names softPIN and DeviceName, which are the same Name attributes used in the sample
 * XML.
 */
package com.drametix.mpsdk.dskpp;

public class DSKPPClientNonceData extends DSKPPData implements IDSKPPData
{
    /**
     * Sample client nonce document with a session ID, an encrypted nonce, authentication data and
     * two MPData extension entries. No code in this class reads it.
     */
    public static final String testXMLStr = "<dskpp:KeyProvClientNonce xmlns:pskc='urn:ietf:params:xml:ns:keyprov:pskc' xmlns:dskpp='urn:ietf:params:xml:ns:keyprov:dskpp' xmlns:xenc='http://www.w3.org/2001/04/xmlenc#' xmlns:ds='http://www.w3.org/2000/09/xmldsig#' xmlns:mpdskpp='urn:drametix-inc:mp:dskppext' Version='1.0' SessionID='4114'><dskpp:EncryptedNonce>oTvo+S22nsmS2Z/RtcoF8CTwadRa1PVsRXkZnCihHkU1rPueggrd0" +
        "NpEWVZR16Rg16+FHuTg33GK1wH3wffDZQ==</dskpp:EncryptedNonce><dskpp:AuthenticationData><dskpp:ClientID>757365722D6E616D65</dskpp:ClientID><dskpp:AuthenticationCodeMac><dskpp:IterationCount>100000</dskpp:IterationCount><dskpp:Mac MacAlgorithm='urn:ietf:params:xml:ns:keyprov:dskpp:prf-sha256'>" +
        "3eRz51ILqiG+dJW2iLcjuA==</dskpp:Mac></dskpp:AuthenticationCodeMac></dskpp:AuthenticationData><dskpp:Extensions xmlns:mpdskpp='urn:drametix-inc:mp:dskppext' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'><dskpp:Extension xsi:type='mpdskpp:MPDSKPPExtensionType'><mpdskpp:MPData Name='DeviceName'>MyBBToken</mpdskpp:MPData><mpdskpp" +
        ":MPData Name='softPIN'>1234</mpdskpp:MPData></dskpp:Extension></dskpp:Extensions></dskpp:KeyProvClientNonce>";

    //////////////// Member variables ////////////////
    
    private String EncryptedNonce = null;							
    private String ClientID = null;
    /**
     * The iteration count defaults to 10 until set, and the MAC algorithm defaults to whatever the
     * PRF factory reports as its default.
     */
    private int IterationCount = 10;
    private String Mac = null;
    private String MacAlgorithm = DSKPP_PRF_Factory.GetDefault();

    //////////////// Methods ////////////////

    public String getEncryptedNonce() { return EncryptedNonce; }
    public void setEncryptedNonce(String value) { EncryptedNonce = value; }

    public String getClientID() { return ClientID; }
    public void setClientID(String value) { ClientID = value; }

    public int getIterationCount() { return IterationCount; }
    public void setIterationCount(int value) { IterationCount = value; }

    public String getMac() { return Mac; }
    public void setMac(String value) { Mac = value; }

    public String getMacAlgorithm() { return MacAlgorithm; }
    public void setMacAlgorithm(String value) { MacAlgorithm = value; }

    public String getSoftPIN()
    {
        // The key string must match the MPData Name attribute exactly, including case.
        return getMPExtValue("softPIN");
    }

    public void setSoftPIN(String value)
    {
        setMPExtValue("softPIN", value);
    }

    public String getDeviceName()
    {
        return getMPExtValue("DeviceName");
    }

    public void setDeviceName(String value)
    {
        setMPExtValue("DeviceName", value);
    }

    @Override
    public String getStatusMsg()
    {
        return DSKPPStatus.GetStatusMsg(Status);
    }

    @Override
    public String getType()
    {
        return DSKPPConst.DSKPPTag_ClientNonce;
    }

    @Override
    public boolean isSuccessStatus()
    {
        // Returns false whatever Status holds, the same as the client hello message.
        return false;
    }

}
