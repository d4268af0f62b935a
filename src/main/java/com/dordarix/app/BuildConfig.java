package com.dordarix.app;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String BUILD_TYPE = "debug";
    public final static String FLAVOR = "";
  public static final String PACKAGE_NAME = "com.dordarix.app";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
