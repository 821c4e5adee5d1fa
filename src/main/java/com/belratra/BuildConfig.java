package com.belratra;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
