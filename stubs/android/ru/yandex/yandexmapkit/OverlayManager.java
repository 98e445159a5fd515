/*
 * Layers are kept in the order added, and the my-location layer is held apart from them.
 */
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Stand-in for Yandex MapKit (not served): the map's marker layers and its my-location layer.
 */
public class OverlayManager {

    private final MyLocationOverlay mMyLocation;
    private final List<Overlay> mOverlays = new ArrayList<>();

    OverlayManager(MapController mapController) {
        mMyLocation = new MyLocationOverlay(mapController);
    }

    public MyLocationOverlay getMyLocation() {
        return mMyLocation;
    }

    public void addOverlay(Overlay overlay) {
        mOverlays.add(overlay);
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }
}
