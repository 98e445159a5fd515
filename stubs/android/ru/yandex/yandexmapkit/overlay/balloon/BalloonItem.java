package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit (not served): the view that MapController.showBalloon puts on the
 * map for a point. The constructor calls inflateView, which subclasses override to build model.
 */
public class BalloonItem extends OverlayItem {

    protected ViewGroup model;
    private OnBalloonListener mOnBalloonListener;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        super(geoPoint, null);
        inflateView(context);
    }

    public void inflateView(Context context) {
        model = new FrameLayout(context);
    }

    public View getView() {
        return model;
    }

    /**
     * The stand-in shows only the balloon's view, so the text is not kept.
     */
    public void setText(CharSequence text) {
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        mOnBalloonListener = listener;
    }

    public OnBalloonListener getOnBalloonListener() {
        return mOnBalloonListener;
    }
}
