/*
 * Holds the state that DSKPP message objects share: the version attribute, fixed namespace URIs, a
 * status string, an optional session ID and a table of named extension strings. The table is
 * created on the first non-empty-name call to setMPExtValue. getMPExtValue and setMPExtValue are
 * its only lookup and update paths, and the enrollment-error accessors go through them with a
 * fixed key.
 */
package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mputil.MPLog;

import java.util.Hashtable;

/** Base class for all DSKPP entities. */
public class DSKPPData
{
	/**
	 * Version starts at "1.0" and is the only one of these with a setter.
	 */
	private String attrVersion = "1.0", attrPSKC = "urn:ietf:params:xml:ns:keyprov:pskc", attrDSKPP = "urn:ietf:params:xml:ns:keyprov:dskpp";
	private String attrXENC = "http://www.w3.org/2001/04/xmlenc#", attrDS = "http://www.w3.org/2000/09/xmldsig#";
	private String attrMPDSKPP = "urn:drametix-inc:mp:dskppext", attrXSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Protected, unlike the namespace fields, so subclasses can replace the default type value.
	 */
	protected String attrXSITYPE = "mpdskpp:MPDSKPPExtensionType";
	/**
	 * Starts as "Unknown" until setStatus is called.
	 */
	protected String Status = "Unknown";
	private String SessionID = null;
	private Hashtable<String, String> mpExtData = null;
	
	/** returns the "DSKPP XML" version used by a particular message. */
	public String getVersion()
	{
		return attrVersion;
	}
	/** Sets the version of "DSKPP XML" used by a particular message. */
	public void setVersion(String ver)
	{
		attrVersion = ver;
	}
	public String getPSKC()
	{
		return attrPSKC;
	}
	public String getDSKPP()
	{
		return attrDSKPP;
	}
	public String getXENC()
	{
		return attrXENC;
	}
	public String getDS()
	{
		return attrDS;
	}
	public String getMPDSKPP()
	{
		return attrMPDSKPP;
	}
	public String getXSI()
	{
		return attrXSI;
	}
	public String getXSITYPE()
	{
		return attrXSITYPE;
	}

	public String getStatus()
	{
		return Status;
	}
	public void setStatus(String status)
	{
		// Every status change is logged through MPLog before it is stored.
		MPLog.log(false, this.getClass(), "setStatus: " + status);
		Status = status;
	}

	public String getSessionID()
	{
		return SessionID;
	}
	public void setSessionID(String sessionId)
	{
		SessionID = sessionId;
	}
	
	public Hashtable<String, String> getMPExtData()
	{
		return mpExtData;
	}
	public void setMPExtData(Hashtable<String, String> mpExt)
	{
		mpExtData = mpExt;
	}
	public String getMPExtValue(String name)
	{
		// A null or empty name, a missing table or an empty table all return null, just as an
		// absent key does.
		if (name == null || name.length() == 0 || mpExtData == null || mpExtData.size() == 0)
		{
			return null;
		}
		if (mpExtData.containsKey(name) == false)
		{
			return null;
		}
		// Hashtable stores no null values, so after containsKey the get result is non-null.
		return mpExtData.get(name).toString();
	}
	public void setMPExtValue(String name, String value)
	{
		if (name == null || name.length() == 0)
		{
			return;
		}
		if (mpExtData == null)
		{
			mpExtData = new Hashtable<String, String>();
		}
		// A null value removes the key instead of being stored, because Hashtable.put rejects
		// null. The table is still created first, so setMPExtValue("x", null) on a new object
		// leaves an empty table.
		if (value == null && mpExtData.containsKey(name) == true)
		{
			mpExtData.remove(name);
		}
		if (value == null)
		{
			return;
		}
		mpExtData.put(name, value);
	}
	public String getMPEnrollmentError()
	{
		// The error is kept under the extension key "MPEnrollmentError".
		return getMPExtValue("MPEnrollmentError");
	}
	public void setMPEnrollmentError(String value)
	{
		setMPExtValue("MPEnrollmentError", value);
	}
}
