/*
 * setEnabled registers this overlay with LocationManager for GPS fixes only, delivered on the main
 * looper. Each fix replaces the MyLocationItem and recentres the map if auto scroll is on. It then
 * goes to a copy of the listener list, so a listener added meanwhile waits for the next fix.
 * Status and provider callbacks are left empty.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit (not served): once enabled, takes GPS fixes from Android's
 * LocationManager and hands each one to the listeners as the phone's position. With auto scroll the
 * map centres on it.
 */
public class MyLocationOverlay implements LocationListener {

    private final MapController mMapController;
    private final List<OnMyLocationListener> mListeners = new ArrayList<>();
    private MyLocationItem mMyLocationItem;
    private boolean mAutoScroll;

    public MyLocationOverlay(MapController mapController) {
        mMapController = mapController;
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        mListeners.add(listener);
    }

    public void setAutoScroll(boolean autoScroll) {
        mAutoScroll = autoScroll;
    }

    public void setEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) mMapController.getMapView().getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        } else {
            locationManager.removeUpdates(this);
        }
    }

    public MyLocationItem getMyLocationItem() {
        return mMyLocationItem;
    }

    @Override
    public void onLocationChanged(Location location) {
        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        mMyLocationItem = new MyLocationItem(mMapController.getMapView().getContext(), geoPoint);
        if (mAutoScroll) {
            mMapController.setCenter(geoPoint);
        }
        for (OnMyLocationListener listener : new ArrayList<>(mListeners)) {
            listener.onMyLocationChange(mMyLocationItem);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
