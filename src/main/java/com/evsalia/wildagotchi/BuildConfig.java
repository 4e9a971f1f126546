package com.evsalia.wildagotchi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
