package com.lanmeria.bible;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanmeria.NIV50thBible";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "niv50";
  public static final int VERSION_CODE = 1201914;
  public static final String VERSION_NAME = "8.0.2";
}
