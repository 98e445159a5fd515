/*
 * Reports errors through Crashlytics: init registers the Crashlytics kit with Fabric for the given
 * context, and logThrowable records a caught throwable as a non-fatal report.
 */
package com.fenmetor.retailmonitor.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public abstract class CrashlyticsUtils {

    private CrashlyticsUtils(){}

    public static void init(@NonNull Context context) {
        Fabric.with(context, new Crashlytics());
    }

    public static void logThrowable(@NonNull Throwable e) {
        Crashlytics.logException(e);
    }

}
