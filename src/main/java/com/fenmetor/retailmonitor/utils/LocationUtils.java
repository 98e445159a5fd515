/*
 * Measures the straight-line distance in meters between two coordinates by wrapping them in
 * Location objects and calling distanceTo. The provider strings serve only as labels. One overload
 * takes the second point as an existing Location.
 */
package com.fenmetor.retailmonitor.utils;

import android.location.Location;

public class LocationUtils {

    public static float distance(double latA, double lonA, Location pointB){
        Location pointA = new Location("shop");
        pointA.setLatitude(latA);
        pointA.setLongitude(lonA);
        return pointA.distanceTo(pointB);
    }

    public static float distance(double latA, double lonA, double latB, double lonB) {
        Location pointA = new Location("shop");
        pointA.setLatitude(latA);
        pointA.setLongitude(lonA);
        Location pointB = new Location("current");
        pointB.setLatitude(latB);
        pointB.setLongitude(lonB);
        return pointA.distanceTo(pointB);
    }

}
