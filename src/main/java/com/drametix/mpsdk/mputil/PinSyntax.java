/*
 * Shared PIN rule set, built on the first getInstance call and reused after that. It accepts at
 * most 20 characters and rejects spaces, hyphens, underscores and the listed punctuation. The
 * alphanumeric list is read only by testValidChars.
 */
package com.drametix.mpsdk.mputil;

/**
 * Rules of ProtectID pin -- very permissive, allows pure numbers or alphanumerics.
 *
 */
public class PinSyntax extends SyntaxRules
{
	private static SyntaxRules mObj = null;
	
	private PinSyntax()
	{
		mMaxLen = 20;
		addFilterChars("=<>+,;*|\"\\()~`!@#$%^&+=[]{}:.?/'");
		addAllowedChars("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
		mAllowAlpha = true;
		mAllowSpaces = false;
		mAllowHyphen = false;
		mAllowUnderscore = false;
		mAllowNumeric = true;
	}
	
	public static SyntaxRules getInstance()
	{
		if(mObj == null)
			mObj = new PinSyntax(); 
		
		return mObj;
	}
}
