/*
 * Zoom, centre and the open balloon are plain fields, and changing zoom or centre only invalidates
 * MapView, whose onDraw reads them back. showBalloon recentres on the new balloon, then tells the
 * old balloon's listener of the hide before the new one's listener of the show.
 */
package ru.yandex.yandexmapkit;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit (not served): the map's zoom, centre, layers and open balloon.
 */
public class MapController {

    private final MapView mMapView;
    private final OverlayManager mOverlayManager;
    private float mZoom;
    private GeoPoint mCenter;
    private BalloonItem mShownBalloon;

    MapController(MapView mapView) {
        mMapView = mapView;
        mOverlayManager = new OverlayManager(this);
    }

    public MapView getMapView() {
        return mMapView;
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public void setZoomCurrent(float zoom) {
        mZoom = zoom;
        mMapView.invalidate();
    }

    float getZoom() {
        return mZoom;
    }

    public void setCenter(GeoPoint center) {
        mCenter = center;
        mMapView.invalidate();
    }

    GeoPoint getCenter() {
        return mCenter;
    }

    /**
     * Puts the balloon's view on the map, centred on its point, in place of the one shown before.
     */
    public void showBalloon(final BalloonItem balloon) {
        BalloonItem hidden = mShownBalloon;
        if (hidden != null) {
            mMapView.removeView(hidden.getView());
        }
        mShownBalloon = balloon;
        final OnBalloonListener listener = balloon.getOnBalloonListener();
        View view = balloon.getView();
        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBalloonViewClick(balloon, v);
                }
            });
        }
        mMapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setCenter(balloon.getGeoPoint());
        if (hidden != null && hidden != balloon && hidden.getOnBalloonListener() != null) {
            hidden.getOnBalloonListener().onBalloonHide(hidden);
        }
        if (listener != null) {
            listener.onBalloonShow(balloon);
        }
    }
}
