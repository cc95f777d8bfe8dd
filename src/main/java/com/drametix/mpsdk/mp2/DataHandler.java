package com.drametix.mpsdk.mp2;

import java.util.Hashtable;

import javax.crypto.SealedObject;

public interface DataHandler {

  int fetchData();

  SealedObject getProtectedTokenData();

  int getPinUseCount();

  int getCounter();

  int getOTPCounter(String key);

  String getTokenKey();

  String getWaitTime();

  String getLastAttackTime();

  int saveData(Object protectedToken);

  /**
   * Only the no-argument getCounter returns int; the overloads taking a name return long.
   */
  long getCounter(String name);

  long getCounter(String name, int index);

  /**
	 * Switch to a different key
	 * 
	 * @param keyName
	 *            Name of the key
	 * @param pin
	 *            PIN
	 */

  int updateKeys(String keyName, String pin);

  String getBadPINCount();

  String getKey(String keyName);

  int getTokenNames(Hashtable<String, String> tokenNames);

  String getTokenName();

  String getTokenSerialNumber();

  int getState();

  int deleteData();

  String getPolicy();
}
