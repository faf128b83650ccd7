package com.example.HelpBot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.HelpBot";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.18";
}
