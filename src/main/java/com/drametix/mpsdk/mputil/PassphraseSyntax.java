/*
 * Shared passphrase rule set, built on the first getInstance call: at most 128 characters, with
 * letters, digits, spaces, hyphens and underscores accepted and nothing filtered.
 */
package com.drametix.mpsdk.mputil;

/**
 * Rules of ProtectID passphrase
 *
 */
public class PassphraseSyntax extends SyntaxRules
{
	private static SyntaxRules mObj = null;
	
	private PassphraseSyntax()
	{
		mMaxLen = 128;
		addFilterChars("");
		mAllowAlpha = true;
		mAllowSpaces = true;
		mAllowHyphen = true;
		mAllowUnderscore = true;
		mAllowNumeric = true;
	}
	
	public static SyntaxRules getInstance()
	{
		if(mObj == null)
			mObj = new PassphraseSyntax(); 
		
		return mObj;
	}
}
