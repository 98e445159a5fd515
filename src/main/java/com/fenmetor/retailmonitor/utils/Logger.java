/*
 * Wraps android.util.Log with one fixed tag per instance. getLogger makes a new instance on each
 * call, and info, debug and warning forward to Log.i, Log.d and Log.w.
 */
package com.fenmetor.retailmonitor.utils;

import android.util.Log;

/**
 * Tagged logging over android.util.Log.
 */
public class Logger {

    private final String mTag;

    private Logger(String tag) {
        mTag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void info(String message) {
        Log.i(mTag, message);
    }

    public void debug(String message) {
        Log.d(mTag, message);
    }

    public void warning(String message) {
        Log.w(mTag, message);
    }
}
