/*
 * Repaints on each invalidate from the overlay manager's layers, sorted by priority so higher
 * markers are drawn last; with no centre set, the first marker after sorting serves as centre.
 * Each pin's bottom middle sits on its point, and the phone's position is a 10-pixel circle.
 * Points map linearly from degrees, with latitude stretched by 1/cos of the centre's latitude.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit's map view (not served): no tiles, only a plain background with the
 * markers and the phone's position drawn where they lie around the centre at the current zoom. Open
 * balloons are its child views.
 */
public class MapView extends FrameLayout {

    private final MapController mMapController = new MapController(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getMapController() {
        return mMapController;
    }

    /**
     * The stand-in has no zoom buttons.
     */
    public void showBuiltInScreenButtons(boolean show) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE0));
        List<OverlayItem> items = new ArrayList<>();
        for (Overlay overlay : mMapController.getOverlayManager().getOverlays()) {
            items.addAll(overlay.getOverlayItems());
        }
        Collections.sort(items);
        GeoPoint center = mMapController.getCenter();
        if (center == null && !items.isEmpty()) {
            center = items.get(0).getGeoPoint();
        }
        if (center == null) {
            return;
        }
        // Pixels per degree at this zoom, as on a 256-pixel-tile web map.
        double scale = 256 * Math.pow(2, mMapController.getZoom()) / 360;
        for (OverlayItem item : items) {
            Drawable drawable = item.getDrawable();
            if (drawable != null && item.isVisible()) {
                int x = (int) screenX(item.getGeoPoint(), center, scale);
                int y = (int) screenY(item.getGeoPoint(), center, scale);
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                drawable.setBounds(x - w / 2, y - h, x + w - w / 2, y);
                drawable.draw(canvas);
            }
        }
        MyLocationItem myLocation = mMapController.getOverlayManager().getMyLocation().getMyLocationItem();
        if (myLocation != null) {
            mPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle((float) screenX(myLocation.getGeoPoint(), center, scale),
                    (float) screenY(myLocation.getGeoPoint(), center, scale), 10, mPaint);
        }
    }

    private double screenX(GeoPoint point, GeoPoint center, double scale) {
        return getWidth() / 2 + (point.getLon() - center.getLon()) * scale;
    }

    private double screenY(GeoPoint point, GeoPoint center, double scale) {
        return getHeight() / 2 - (point.getLat() - center.getLat()) * scale / Math.cos(Math.toRadians(center.getLat()));
    }
}
