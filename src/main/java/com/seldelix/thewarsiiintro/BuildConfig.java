package com.seldelix.thewarsiiintro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
