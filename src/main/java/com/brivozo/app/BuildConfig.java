package com.brivozo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivozo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 1000001;
  public static final String VERSION_NAME = "1.0.1";
  public static final String ANA_HOST = "yonetim.uygulama.example";
  public static final boolean MAGAZA = false;
}
