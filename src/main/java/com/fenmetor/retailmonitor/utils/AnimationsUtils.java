/*
 * Shows or hides a view with a slide animation from the app's anim resources, and falls back to a
 * plain visibility change below API level 12. Showing makes the view visible first and then slides
 * it up. Hiding slides it down and sets GONE only when that animation ends.
 */
package com.fenmetor.retailmonitor.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenmetor.retailmonitor.R;

public abstract class AnimationsUtils {

    private AnimationsUtils() {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void showView(@NonNull Context context, @NonNull final View view, boolean show) {
        // Below HONEYCOMB_MR1 no animation runs: show maps to VISIBLE, otherwise GONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            return;
        }
        if (show) {
            // Skipped when the view is already visible, so a repeated show call does not restart
            // the slide.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slid_up));
            }
        } else {
            if (view.getVisibility() != View.GONE) {
                Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slid_down);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Runs in the end callback because setting GONE before the animation would
                        // hide the view at once, and nothing would be seen sliding.
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(hideAnimation);
            }
        }
    }
}
