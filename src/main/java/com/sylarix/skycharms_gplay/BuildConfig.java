package com.sylarix.skycharms_gplay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sylarix.skycharms_gplay";
    public static final String BUILD_TYPE = "appstore";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 222010508;
    public static final String VERSION_NAME = "1.5.0";
}
