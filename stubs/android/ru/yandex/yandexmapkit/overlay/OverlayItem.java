package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit (not served): a marker at a point, with the balloon that opens for
 * it. Markers of higher priority are drawn over lower ones.
 */
public class OverlayItem implements Comparable<Object> {

    private final GeoPoint mGeoPoint;
    private final Drawable mDrawable;
    private byte mPriority;
    private boolean mVisible = true;
    private BalloonItem mBalloonItem;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        mGeoPoint = geoPoint;
        mDrawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setPriority(byte priority) {
        mPriority = priority;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        mBalloonItem = balloonItem;
    }

    public BalloonItem getBalloonItem() {
        return mBalloonItem;
    }

    @Override
    public int compareTo(Object another) {
        return mPriority - ((OverlayItem) another).mPriority;
    }
}
