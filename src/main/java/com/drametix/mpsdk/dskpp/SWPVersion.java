package com.drametix.mpsdk.dskpp;

/**
 * VERSION_STRING, "6.1.3b63", is built once at class load, so later assignments to the non-final
 * fields do not update it.
 */
public class SWPVersion 
{
  /**
   * Primary version number.
   */	
  public static String SWP_VER = "6.1.3";  

  /**
   * Incremental build number.
   */
  public static String SWP_BUILD = "b63";

  /**
   * For convenience, store version in a single concatenated {@link java.lang.String}
   */  
  public static String VERSION_STRING = SWP_VER + SWP_BUILD;

  /**
   * Empty entry point; this class only stores version data.
   */
  public static void main(String[] args)
  {
  	
  }
}
