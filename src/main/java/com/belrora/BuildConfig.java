package com.belrora;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrora";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1050158;
  public static final String VERSION_NAME = "1.7.40";
}
