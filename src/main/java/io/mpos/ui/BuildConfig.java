package io.mpos.ui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.mpos.ui";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22900;
  public static final String VERSION_NAME = "2.29.0";
  public static final boolean DEBUG_BUILD = false;
}
