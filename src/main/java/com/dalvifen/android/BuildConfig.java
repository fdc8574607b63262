package com.dalvifen.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
