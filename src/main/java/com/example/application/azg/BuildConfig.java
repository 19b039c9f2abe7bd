package com.example.application.azg;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.application.azg";
    public static final String BUILD_TYPE = "debug";
    public static final long VERSION_CODE = Long.parseLong("1");
    public static final String VERSION_NAME = "1.0";
}
