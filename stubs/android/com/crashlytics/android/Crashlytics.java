package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, which is not served: a logged exception goes to the log under the tag
 * "Crashlytics" instead of to a crash-reporting service.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
