package com.drametix.mpsdk.mputil;

import java.util.Hashtable;

/**
 * 
 * General MPLog util. Logging output is disabled.
 *
 */
public class MPLog 
{
	/**
	 * Logging hook for a simple string; does nothing.
	 * @param isError on if is an error
	 * @param clazz the class in which the log is called from
	 * @param s  the string to log
	 */
	public static void log(boolean isError, Class clazz, String s)
	{
	}

	/**
	 * Logging hook for a simple string; does nothing.
	 * @param isError on if is an error
	 * @param tag the log tag to use
	 * @param s  the string to log
	 */
	public static void log(final boolean isError, final String tag, final String s)
	{
	}
	
	/**
	 * Logging hook for a string and a hash of key/value pairs; does nothing.
	 * @param tag the log tag to use
	 * @param s the string to log
	 * @param h a hash of key/value pairs to display
	 */
	public static void log(String tag, String s, Hashtable<String, String> h)
	{		
	}
	
	/**
	 * Logging hook for a string and a hash of key/value pairs; does nothing.
	 * @param clazz the class in which the log is called from
	 * @param s the string to log
	 * @param h a hash of key/value pairs to display
	 */
	public static void log(Class clazz, String s, Hashtable<String, String> h)
	{
	}
}
