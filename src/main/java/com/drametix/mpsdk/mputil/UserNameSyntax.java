/*
 * Lazily creates one shared SyntaxRules for user names with mMaxLen 128 and a filter-character
 * set, and turns on the alpha, space, hyphen, underscore and numeric flags instead of listing
 * allowed characters.
 */
package com.drametix.mpsdk.mputil;

public class UserNameSyntax extends SyntaxRules
{
   private static SyntaxRules mObj = null;

   private UserNameSyntax()
   {
      mMaxLen = 128;
      addFilterChars("#()/=<>+,;*|\"\\");
      mAllowAlpha = true;
      mAllowSpaces = true;
      mAllowHyphen = true;
      mAllowUnderscore = true;
      mAllowNumeric = true;
   }

   public static SyntaxRules getInstance()
   {
      if (mObj == null)
         mObj = new UserNameSyntax();
      return mObj;
   }
}
