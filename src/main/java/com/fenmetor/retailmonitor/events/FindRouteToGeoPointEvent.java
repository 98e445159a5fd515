/*
 * Carries the map point a route should be built to, unchanged from construction.
 */
package com.fenmetor.retailmonitor.events;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class FindRouteToGeoPointEvent {
    
    private final GeoPoint mGeoPoint;
    
    public FindRouteToGeoPointEvent(GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }
    
    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }
}
