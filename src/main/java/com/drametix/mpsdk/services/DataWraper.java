/*
 * Serializable holder that pairs a SealedObject with a string Hashtable; the constructor and
 * setters store the given references directly and the getters return them, so callers share the
 * same objects.
 */
package com.drametix.mpsdk.services;

import java.io.Serializable;
import java.util.Hashtable;

import javax.crypto.SealedObject;

public class DataWraper implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable after rebuilds, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -5516152279597664525L;

	private SealedObject protectedTokenData;

	private Hashtable<String, String> tokenData;

	public DataWraper(SealedObject protectedTokenData,
			Hashtable<String, String> tokenData) {
		super();

		this.protectedTokenData = protectedTokenData;
		this.tokenData = tokenData;
	}

	public SealedObject getProtectedTokenData() {
		return protectedTokenData;
	}

	public void setProtectedTokenData(SealedObject protectedTokenData) {
		this.protectedTokenData = protectedTokenData;
	}

	public Hashtable<String, String> getTokenData() {
		return tokenData;
	}

	public void setTokenData(Hashtable<String, String> tokenData) {
		this.tokenData = tokenData;
	}

	/**
	 * Leaves both fields null until the setters are called.
	 */
	public DataWraper() {
		super();
	}
}
