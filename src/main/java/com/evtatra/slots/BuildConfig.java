package com.evtatra.slots;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtatra.slots";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1500157;
  public static final String VERSION_NAME = "1.57";
}
