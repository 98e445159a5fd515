package com.fenmetor.retailmonitor;

/**
 * Build constants. DB_VERSION is the version of the shops database (see ShopsProvider).
 */
public final class BuildConfig {
    public static final int DB_VERSION = 1;

    private BuildConfig() {
    }
}
