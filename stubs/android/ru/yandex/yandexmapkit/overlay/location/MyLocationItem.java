package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit (not served): the phone's position on the map, with its own balloon.
 */
public class MyLocationItem extends OverlayItem {

    public MyLocationItem(Context context, GeoPoint geoPoint) {
        super(geoPoint, null);
        setBalloonItem(new BalloonItem(context, geoPoint));
    }
}
