package com.zenberia.multispace;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenberia.multispace.androidx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "multispace";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.6";
  public static final boolean ENABLE_TRACKING = false;
}
