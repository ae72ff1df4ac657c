package com.GarsaTo.smspozivnik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.GarsaTo.smspozivnik.full";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full_update";
  public static final int VERSION_CODE = 126;
  public static final String VERSION_NAME = "12.6 UPDATE";
}
