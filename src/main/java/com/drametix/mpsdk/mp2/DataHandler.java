package com.drametix.mpsdk.mp2;

import java.util.Hashtable;

import javax.crypto.SealedObject;

public interface DataHandler {

  int fetchData();

  SealedObject getProtectedTokenData();

  int getPinUseCount();

  int getCounter();

  int getOTPCounter(String pin);

  String getTokenKey();

  String getWaitTime();

  String getLastAttackTime();

  int saveData(Object token);

  /**
   * Only the no-argument getCounter returns int; the overloads taking a name return long.
   */
  long getCounter(String pin);

  long getCounter(String pin, int index);

  /**
	 * Stores the token under a new name and removes it from the old one
	 * 
	 * @param newName
	 *            New name of the token
	 * @param oldName
	 *            Old name of the token
	 */

  int updateKeys(String newName, String oldName);

  String getBadPINCount();

  String getKey(String pin);

  int getTokenNames(Hashtable<String, String> tokenNames);

  String getTokenName();

  String getTokenSerialNumber();

  int getState();

  int deleteData();

  String getPolicy();
}
