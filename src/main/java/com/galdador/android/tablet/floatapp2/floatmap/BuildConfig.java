package com.galdador.android.tablet.floatapp2.floatmap;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
