package com.valtaren.primadeskenterprise;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valtaren.unifyle.ssp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "symantec";
    public static final int VERSION_CODE = 150;
    public static final String VERSION_NAME = "1.0.50";
}
