package com.zalnerio.xscanpet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalnerio.xscanpet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 692;
  public static final String VERSION_NAME = "6.92";
  public static final String dropboxKey = "YOUR_DROPBOX_KEY";
  public static final String dropboxSecretKey = "YOUR_DROPBOX_SECRET";
}
