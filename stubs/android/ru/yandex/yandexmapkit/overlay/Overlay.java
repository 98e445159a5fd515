/*
 * Adding or clearing markers invalidates the map view at once, so it repaints.
 */
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * Stand-in for Yandex MapKit (not served): a layer of markers on the map.
 */
public class Overlay {

    private final MapController mMapController;
    private final List<OverlayItem> mOverlayItems = new ArrayList<>();

    public Overlay(MapController mapController) {
        mMapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        mOverlayItems.add(item);
        mMapController.getMapView().invalidate();
    }

    public void clearOverlayItems() {
        mOverlayItems.clear();
        mMapController.getMapView().invalidate();
    }

    public List<OverlayItem> getOverlayItems() {
        return mOverlayItems;
    }
}
