package com.solnolor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solnolor.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.44";
    public static final int VERSION_CODE = 52;
}
