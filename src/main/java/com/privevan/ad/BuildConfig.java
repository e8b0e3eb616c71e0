package com.privevan.ad;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
