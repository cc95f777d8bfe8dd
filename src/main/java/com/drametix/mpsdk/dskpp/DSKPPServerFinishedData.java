/*
 * Models the server-finished message. It adds a MAC algorithm, a MAC value and an ordered list of
 * key containers to the status, session and extension fields inherited from DSKPPData. Success is
 * judged only from the inherited Status string, and getType gives the element name this object
 * stands for.
 */
package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import java.util.Vector;

/** Represents internal DSKPP structures. */
public class DSKPPServerFinishedData extends DSKPPData implements IDSKPPData
{
	/**
	 * Sample message with Status 'Success', SessionID '4114', one key container 'KC0001' holding
	 * one PSKC key package, and a prf-sha256 Mac element.
	 */
	public final static String testXMLStr = "<dskpp:KeyProvServerFinished xmlns:pskc='urn:ietf:params:xml:ns:keyprov:pskc' xmlns:dskpp='urn:ietf:params:xml:ns:keyprov:dskpp' xmlns:xenc='http://www.w3.org/2001/04/xmlenc#' " +
											"xmlns:ds='http://www.w3.org/2000/09/xmldsig#' xmlns:mpdskpp='urn:drametix-inc:mp:dskppext' Version='1.0' Status='Success' SessionID='4114'>" +
											"<dskpp:KeyPackage><dskpp:KeyContainer Version='1.0' Id='KC0001'>" +
											"<pskc:KeyPackage><pskc:DeviceInfo><pskc:Manufacturer>Example Vendor</pskc:Manufacturer><pskc:SerialNo>123456789</pskc:SerialNo></pskc:DeviceInfo>" +
											"<pskc:Key Id='123456789' Algorithm='urn:ietf:params:xml:ns:keyprov:pskc:hotp'>" +
											"<pskc:KeyProfileId>MPTokenPolicy</pskc:KeyProfileId>" +
											"<pskc:Policy><pskc:KeyUsage>OTP</pskc:KeyUsage></pskc:Policy></pskc:Key></pskc:KeyPackage></dskpp:KeyContainer></dskpp:KeyPackage>" +
											"<dskpp:Mac MacAlgorithm='urn:ietf:params:xml:ns:keyprov:dskpp:prf-sha256'>151yAR2NqU5dJzETK+SGYqN6sq6DEH5AgHohra3Jpp4=</dskpp:Mac>" +
											"</dskpp:KeyProvServerFinished>";

	/**
	 * MacAlgorithm is taken from the PRF factory default when each instance is created. Mac stays
	 * null until setMac is called.
	 */
	private String MacAlgorithm = DSKPP_PRF_Factory.GetDefault(), Mac = null;
	private Vector<DSKPPKeyContainer> KeyContainers = new Vector<DSKPPKeyContainer>();

	public String getMacAlgorithm()
	{
		return this.MacAlgorithm;
	}
	public void setMacAlgorithm(String macAlgorithm)
	{
		this.MacAlgorithm = macAlgorithm;
	}
	public String getMac()
	{
		return this.Mac;
	}
	public void setMac(String mac)
	{
		this.Mac = mac;
	}
	public void addKeyContainer(DSKPPKeyContainer keyCont)
	{
		this.KeyContainers.addElement(keyCont);
	}
	public int getKeyContainersSize()
	{
		return this.KeyContainers.size();
	}
	public DSKPPKeyContainer getKeyContainerAt(int i) throws MPErr
	{
		// Same upper-bound-only check as in DSKPPKeyContainer, but it reports ERR_OP_FAILED rather
		// than ERR_INVALID_PARAMETER.
		if (i >= this.KeyContainers.size())
		{
			throw new MPErr(MPLib.ERR_OP_FAILED, "DSKPPServerFinishedData.getKeyContainerAt() - index out of bound");
		}
		return this.KeyContainers.elementAt(i);
	}
	
	public String getStatusMsg()
	{
		// The message text comes from DSKPPStatus for the inherited Status, which is "Unknown"
		// until set.
		return DSKPPStatus.GetStatusMsg(this.Status);
	}

	public boolean isSuccessStatus()
	{
		// Exact, case-sensitive match, so "success" is not a success. A Status set to null throws
		// NullPointerException here.
		return (this.Status.equals("Success"));
	}
	public String getType()
	{
		return "dskpp:KeyProvServerFinished";
	}
}
