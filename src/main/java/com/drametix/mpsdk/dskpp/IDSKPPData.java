package com.drametix.mpsdk.dskpp;

/**
 * Root class for all DSKPP requests and responses.
 */
public interface IDSKPPData
{
	/**
	 * Invoke this interface method to return a description of a status code.
	 * @return message explaining status
	 */
	String getStatusMsg();

	/**
	 * Return true if status is indicative of a successful operation, false otherwise.
	 * 
	 * @return true for successful status, false otherwise.
	 */
	boolean isSuccessStatus();
	
	/**
	 * Return string name of message type.
	 * 
	 * @return name of interfacing message type
	 */
	String getType();

}
