package ru.yandex.yandexmapkit.overlay.location;

/**
 * Stand-in for Yandex MapKit (not served): told of each new position of the phone.
 */
public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocationItem);
}
