package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

/**
 * Stand-in for Yandex MapKit (not served): told when a balloon is shown, hidden or clicked.
 */
public interface OnBalloonListener {
    void onBalloonViewClick(BalloonItem balloonItem, View view);

    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);
}
