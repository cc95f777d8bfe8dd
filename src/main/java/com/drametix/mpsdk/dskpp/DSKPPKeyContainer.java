/*
 * Groups PSKC key packages under a container ID, default "KC0001", and a version, default "1.0".
 * addKeyPackage appends packages in order, and they are read back by index.
 */
package com.drametix.mpsdk.dskpp;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import java.util.Vector;

/** Represents internal DSKPP structures. */
public class DSKPPKeyContainer
{
	private String KeyContainerId = "KC0001", KeyContainerVersion = "1.0";
	private Vector<PSKCKeyPackage> KeyPackages = new Vector<PSKCKeyPackage>();
	
	public String getId()
	{
		return KeyContainerId;
	}
	public void setId(String id)
	{
		this.KeyContainerId = id;
	}
	public String getVersion()
	{
		return KeyContainerVersion;
	}
	public void setVersion(String ver)
	{
		this.KeyContainerVersion = ver;
	}
	public void addKeyPackage(PSKCKeyPackage pckg)
	{
		this.KeyPackages.addElement(pckg);
	}
	public int getKeyPackagesSize()
	{
		return this.KeyPackages.size();
	}
	public PSKCKeyPackage getKeyPackageAt(int i) throws MPErr
	{
		// An index at or past the size gives MPErr ERR_INVALID_PARAMETER. A negative index goes on
		// to Vector.elementAt, which throws ArrayIndexOutOfBoundsException.
		if (i >= this.KeyPackages.size())
		{
			throw new MPErr(MPLib.ERR_INVALID_PARAMETER, "DSKPPKeyContainer.getKeyPackageAt() - index out of bound");
		}
		return this.KeyPackages.elementAt(i);
	}
}
