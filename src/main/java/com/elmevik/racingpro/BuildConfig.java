package com.elmevik.racingpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
