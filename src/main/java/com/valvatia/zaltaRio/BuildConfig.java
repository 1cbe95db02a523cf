package com.valvatia.zaltaRio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvatia.zaltaRio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "3.5.3";
}
