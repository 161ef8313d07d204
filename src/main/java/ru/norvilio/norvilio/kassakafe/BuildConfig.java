package ru.norvilio.norvilio.kassakafe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "3.83";
  public static final String APPLICATION_ID = "ru.norvilio.norvilio.kassakafe";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 283;
}
