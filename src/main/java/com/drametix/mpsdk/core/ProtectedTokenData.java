/*
 * Serializable holder for a token's key string, one main counter, ten indexed counters and an OTP
 * counter. The getters and setters read and write the fields directly, with no checks.
 */
package com.drametix.mpsdk.core;

import java.io.Serializable;

public class ProtectedTokenData implements Serializable
{
	private static final long serialVersionUID = -6358743771863143093L;
	private String mKey;
	private long mCounter;
	/**
	 * The constructor fixes this array at ten slots, so both indexed accessors throw
	 * ArrayIndexOutOfBoundsException for any index outside 0 to 9.
	 */
	private long[] mCounterArray;
	private int mOTPCounter;
	
	public ProtectedTokenData()
	{
		mCounter = 0;
		mCounterArray = new long[10]; 
		
		mOTPCounter = 0;
		
	}
	
	public String getKey()
	{
		return mKey;
	}
	
	public long getCounter()
	{
		return mCounter;
	}
	
	public long getCounter(int index)
	{
		return mCounterArray[index];
	}
	
	public void setCounter(long counter, int index)
	{
		mCounterArray[index] = counter;
	}
	
	
	public int getOTPCounter()
	{
		return mOTPCounter;
	}
	
	public void setKey(String key)
	{
		mKey = key;
	}
	
	public void setCounter(long counter)
	{
		mCounter = counter;
	}
	
	public void setOTPCounter(int counter)
	{
		mOTPCounter = counter;
	}
}
