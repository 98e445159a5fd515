package com.fenmetor.retailmonitor;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenmetor.retailmonitor.utils.CrashlyticsUtils;
import com.squareup.otto.Bus;

/**
 * Holds the app-wide Otto bus. Events are always delivered on the main thread.
 */
public class App extends Application {

    private final Bus mBus = new Bus();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static App getApplication(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashlyticsUtils.init(this);
    }

    public void registerOttoBus(Object subscriber) {
        mBus.register(subscriber);
    }

    public void unregisterOttoBus(Object subscriber) {
        mBus.unregister(subscriber);
    }

    /**
     * An event sent from another thread is posted to the main thread first.
     */
    public void sendOttoEvent(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mBus.post(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBus.post(event);
                }
            });
        }
    }
}
