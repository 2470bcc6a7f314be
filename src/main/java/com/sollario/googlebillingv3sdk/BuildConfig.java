package com.sollario.googlebillingv3sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "com.sollario.googlebillingv3sdk";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "external";
  public static final int VERSION_CODE = 4016;
  public static final String VERSION_NAME = "4.0.16";
  public static final String LIBRARY_PACKAGE_NAME = "com.sollario.googlebillingv3sdk";
}
