package com.jalvirex.lunaoverlay;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalvirex.lunaoverlay";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "1.18.1";
    public static final String FIREBASE_WEB_API_KEY = "";
    public static final String MAPBOX_PUBLIC_TOKEN = "";
}
