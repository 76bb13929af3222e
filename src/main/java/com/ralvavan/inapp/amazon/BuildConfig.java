package com.ralvavan.inapp.amazon;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean( "false" );
  public static final String APPLICATION_ID = "com.ralvavan.inapp.amazon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "4.5.8";

  public static final boolean ENABLE_SDKTESTER = false;
}
