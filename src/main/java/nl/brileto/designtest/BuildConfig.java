package nl.brileto.designtest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.eventinsight.app639temp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2754;
  public static final String VERSION_NAME = "9.9.59";
  public static final String VERSION_TAG = "9.9.59";
}
