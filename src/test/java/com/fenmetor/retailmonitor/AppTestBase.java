package com.fenmetor.retailmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.os.Looper;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.loaders.LoginLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Each test runs the app against a fresh backend stand-in with the data file's driver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String CAR_NUMBER = "a123bc77";
    protected static final String PASSWORD = "route2026";

    protected BackendServer backend;
    protected App app;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper until the condition holds, while loaders and the service work on their
     * own threads.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void logIn() {
        new LoginLoader(app, CAR_NUMBER, PASSWORD).loadInBackground();
    }

    protected List<ShopModel> storedShops() {
        try (Cursor cursor = app.getContentResolver().query(ShopModel.CONTENT_URI, null, null, null, null)) {
            return ShopModel.listFromCursor(cursor);
        }
    }
}
