/*
 * A frame layout that passes touch events on to its children but stops an Exception thrown during
 * dispatch from propagating.
 */
package com.fenmetor.retailmonitor.map;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.fenmetor.retailmonitor.utils.CrashlyticsUtils;

public class YandexMapContainer extends FrameLayout {

    public YandexMapContainer(Context context) {
        super(context);
    }

    public YandexMapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        boolean result = false;
        try {
            // exceptions thrown by the map while dispatching are logged instead of crashing
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            CrashlyticsUtils.logThrowable(e);
        }
        // After a caught exception it returns false, so the touch counts as not handled; Errors
        // are not caught here.
        return result;
    }
}
