package com.zalvilor.coordinaterecorder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
