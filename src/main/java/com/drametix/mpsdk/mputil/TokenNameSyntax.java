/*
 * Lazily creates one shared SyntaxRules for token names with mMaxLen 64, a filter-character set
 * and an explicit allowed-character list, and returns it on every later call.
 */
package com.drametix.mpsdk.mputil;

public class TokenNameSyntax extends SyntaxRules
{
   private static SyntaxRules mObj = null;

   private TokenNameSyntax()
   {
      mMaxLen = 64;
      addFilterChars("=<>+,;*|\"\\");
      addAllowedChars("!@#$%^&()-_{}[]:?/~`.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789");
   }

   public static SyntaxRules getInstance()
   {
      if (mObj == null)
         mObj = new TokenNameSyntax();
      return mObj;
   }
}
