package us.Cylenix.Cigarette;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "us.Cylenix.Cigarette";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
}
