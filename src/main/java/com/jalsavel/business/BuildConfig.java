package com.jalsavel.business;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.deshimam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "re";
  public static final int VERSION_CODE = 190;
  public static final String VERSION_NAME = "v1.12.0.806201";
}
