package com.dt.chauffeurman;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dt.chauffeurmanasp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "asp";
  public static final int VERSION_CODE = 91700321;
  public static final String VERSION_NAME = "3.2.1";
}
