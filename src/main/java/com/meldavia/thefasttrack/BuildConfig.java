package com.meldavia.thefasttrack;

/** Automatic generated class for Android build. Do not modify. */

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
