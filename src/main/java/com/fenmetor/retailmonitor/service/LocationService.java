/*
 * Takes location fixes and route requests from the app's Otto bus, keeps the newest fix in a
 * static field that other code reads through getLastLocation, and queues one report per fix on a
 * background thread. Each report sends the position to the server, then walks every stored shop.
 * An unvisited shop within SHOP_RADIUS is marked visited and ready to estimate once the server
 * accepts it. A visited shop the driver is outside of gets its departure time sent and stored.
 * Events only arrive after onCreate has registered the service on the bus.
 */
package com.fenmetor.retailmonitor.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.fenmetor.retailmonitor.App;
import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.events.BackgroundLocationEvent;
import com.fenmetor.retailmonitor.events.FindRouteToGeoPointEvent;
import com.fenmetor.retailmonitor.events.LogoutEvent;
import com.fenmetor.retailmonitor.events.MapIsObsoleteEvent;
import com.fenmetor.retailmonitor.events.TurnOffBackgroundLocationEvent;
import com.fenmetor.retailmonitor.utils.ConcurrencyUtils;
import com.fenmetor.retailmonitor.utils.DateTimeUtils;
import com.fenmetor.retailmonitor.utils.HttpRequestSender;
import com.fenmetor.retailmonitor.utils.LocationUtils;
import com.fenmetor.retailmonitor.utils.Logger;
import com.fenmetor.retailmonitor.utils.PrefsUtils;
import com.squareup.otto.Subscribe;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Follows the driver while the map runs: keeps the last known location, reports each fix to the
 * server, marks reached shops as visited and sends the departure time of left ones. It also opens
 * routes in the external maps app.
 */
public class LocationService extends Service {

    private static final Logger LOG = Logger.getLogger("LocationService");

    /**
     * The same radius the shops' ready-to-estimate checks use.
     */
    private static final float SHOP_RADIUS = 200.0F;

    /**
     * Null until the first fix arrives. It is written on the main thread by the bus handler,
     * because App posts every event there, and it is read from any thread, hence volatile.
     */
    private static volatile Location mLastLocation;

    // The server calls run one at a time, off the main thread.
    private ExecutorService mExecutorService;

    public static Location getLastLocation() {
        return mLastLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.info("onCreate");
        // One worker thread runs the reports in the order the fixes came and never overlaps two
        // scans of the shops table.
        mExecutorService = Executors.newSingleThreadExecutor();
        App.getApplication(this).registerOttoBus(this);
    }

    @Override
    public void onDestroy() {
        LOG.info("onDestroy");
        // Unregistering before the shutdown stops new fixes from queuing work on an executor that
        // would reject it.
        App.getApplication(this).unregisterOttoBus(this);
        ConcurrencyUtils.shutdownAndAwaitTermination(mExecutorService);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Subscribe
    public void backgroundLocationEvent(BackgroundLocationEvent event) {
        final Location location = event.getLocation();
        // The stored fix changes at once, before the report for it has started.
        mLastLocation = location;
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                reportLocation(location);
            }
        });
    }

    @Subscribe
    public void turnOffBackgroundLocationEvent(TurnOffBackgroundLocationEvent event) {
        stopSelf();
    }

    @Subscribe
    public void findRouteToGeoPointEvent(FindRouteToGeoPointEvent event) {
        GeoPoint point = event.getGeoPoint();
        // A null point opens nothing; otherwise the destination coordinates go into a URI handled
        // by the external maps app.
        if (point != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yandexmaps://maps.yandex.ru/?rtext=~"
                    + point.getLat() + "," + point.getLon() + "&rtt=auto"));
            // The new-task flag is needed because a Service has no activity task to start into.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void reportLocation(Location location) {
        final String token = PrefsUtils.getToken(this);
        // A bad-token answer posts LogoutEvent and skips the shop scan for this fix.
        if (HttpRequestSender.sendCurrentLocation(this, token, location.getLatitude(), location.getLongitude()).isBadToken()) {
            App.getApplication(this).sendOttoEvent(new LogoutEvent());
            return;
        }

        Cursor cursor = getContentResolver().query(ShopModel.CONTENT_URI, null, null, null, null);
        try {
            for (ShopModel shop : ShopModel.listFromCursor(cursor)) {
                float distance = LocationUtils.distance(shop.getLatitude(), shop.getLongitude(), location);
                String departure = shop.getActualTimeDeparture();
                ContentValues cv = new ContentValues();
                // A failed server call leaves the row as it was, so the same shop is tried again
                // on the next fix. At exactly SHOP_RADIUS a shop counts as outside, e.g. status 0
                // at distance 200 does nothing.
                if (shop.getStatus() == 0 && distance < SHOP_RADIUS) {
                    // Arrived: the server marks the visit, and the map offers the review.
                    if (HttpRequestSender.changePointStatusRequest(this, shop.getPointId(), token)) {
                        cv.put(ShopModel.STATUS, 1);
                        cv.put(ShopModel.IS_READY_TO_ESTIMATE, 1);
                        updateShop(shop, cv);
                        App.getApplication(this).sendOttoEvent(new MapIsObsoleteEvent());
                    }
                } else if (shop.getStatus() != 0 && distance >= SHOP_RADIUS
                        && (TextUtils.isEmpty(departure) || departure.equalsIgnoreCase("null"))) {
                    // Left a visited shop whose departure is not known yet.
                    if (HttpRequestSender.sendTimeAfterShopLiving(this, shop.getPointId(), token)) {
                        // Storing the time ends the resends, because the branch only runs while
                        // departure is empty or the text null in any case, e.g. "NULL".
                        cv.put(ShopModel.ACTUAL_TIME_DEPARTURE, DateTimeUtils.getCurrentTimeToSend(this));
                        updateShop(shop, cv);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void updateShop(ShopModel shop, ContentValues cv) {
        // Rows are matched by the local _ID, not by the server's point id.
        getContentResolver().update(ShopModel.CONTENT_URI, cv, ShopModel._ID + " = ?",
                new String[]{String.valueOf(shop.getId())});
    }
}
