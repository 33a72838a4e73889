package com.sylerex.tablet.bgtweather;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
