package com.galdevo.smartviewer.light.activities;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
