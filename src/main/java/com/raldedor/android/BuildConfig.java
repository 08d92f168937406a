package com.raldedor.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.raldedor.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 19;
    public static final String VERSION_NAME = "0.5.9";
    public static final String UPDATE_FEED_URL = "https://updates.example/se-photobooth-download";
}
