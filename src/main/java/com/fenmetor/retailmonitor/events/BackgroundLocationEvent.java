/*
 * Carries one map point and can turn it into an Android Location.
 */
package com.fenmetor.retailmonitor.events;

import android.location.Location;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BackgroundLocationEvent {
    
    private final GeoPoint mGeoPoint;
    
    public BackgroundLocationEvent(GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }
    
    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }
    
    public Location getLocation() {
        // The provider name is empty and only latitude and longitude are copied, so altitude,
        // accuracy and time stay unset on each new Location.
        Location loc = new Location("");
        loc.setLatitude(mGeoPoint.getLat());
        loc.setLongitude(mGeoPoint.getLon());
        return loc;
    }
}
