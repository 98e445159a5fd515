package com.fenmetor.retailmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.loaders.LoginLoader;
import com.fenmetor.retailmonitor.map.ImageBalloonItem;
import com.fenmetor.retailmonitor.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import backend.BackendServer;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * Each test runs the app against a fresh backend stand-in with the data file's driver.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String CAR_NUMBER = "a123bc77";
    protected static final String PASSWORD = "route2026";

    protected BackendServer backend;
    protected App app;
    protected ActivityController<MapActivity> mapScreen;
    private HttpServer broken;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReflectionHelpers.setStaticField(LocationService.class, "mLastLocation", null);
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (broken != null) {
            broken.stop(0);
        }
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

    /**
     * Puts in the backend's place a server at the same address that answers every request with 500.
     */
    protected void breakBackend() throws Exception {
        backend.stop();
        broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
    }

    /**
     * Lets the loaders and the main looper run for a while.
     */
    protected static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * The provider's database helper: while a thread holds its lock, every query waits.
     */
    protected Object databaseLock() {
        return ReflectionHelpers.getField(app.getContentResolver()
                .acquireContentProviderClient(ShopModel.CONTENT_URI).getLocalContentProvider(), "mDatabaseHelper");
    }

    protected void logIn() {
        new LoginLoader(app, CAR_NUMBER, PASSWORD).loadInBackground();
    }

    protected List<ShopModel> storedShops() {
        try (Cursor cursor = app.getContentResolver().query(ShopModel.CONTENT_URI, null, null, null, null)) {
            return ShopModel.listFromCursor(cursor);
        }
    }

    protected void updateShop(int pointId, String column, Object value) {
        ContentValues cv = new ContentValues();
        cv.put(column, String.valueOf(value));
        app.getContentResolver().update(ShopModel.CONTENT_URI, cv, ShopModel.POINT_ID + " = ?",
                new String[]{String.valueOf(pointId)});
    }

    /**
     * Creates the service the map asked for, as the launcher does.
     */
    protected LocationService startService() {
        return Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().get();
    }

    /**
     * A GPS fix, as the phone's location manager gives it to the map.
     */
    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Starts the map as the launcher does and waits for its markers.
     */
    protected MapActivity startMap() throws Exception {
        mapScreen = Robolectric.buildActivity(MapActivity.class).setup();
        final MapActivity activity = mapScreen.get();
        final int shops = storedShops().size();
        waitUntil(() -> markers(activity).size() == shops);
        return activity;
    }

    /**
     * Waits for the fragment with this tag to be added to the map, and returns it.
     */
    protected static Fragment shownFragment(final MapActivity activity, final String tag) throws Exception {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static MapController mapController(MapActivity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMapController();
    }

    protected static List<OverlayItem> markers(MapActivity activity) {
        return mapController(activity).getOverlayManager().getOverlays().get(0).getOverlayItems();
    }

    /**
     * Each marker's pin colour by its shop's route number.
     */
    protected TreeMap<Integer, String> markerColours(MapActivity activity) {
        TreeMap<Integer, String> colours = new TreeMap<>();
        for (OverlayItem item : markers(activity)) {
            int pin = shadowOf(((LayerDrawable) item.getDrawable()).getDrawable(0)).getCreatedFromResId();
            colours.put(((ImageBalloonItem) item.getBalloonItem()).getShop().getInrouteNum(),
                    app.getResources().getResourceEntryName(pin).replace("pin_map_", ""));
        }
        return colours;
    }
}
