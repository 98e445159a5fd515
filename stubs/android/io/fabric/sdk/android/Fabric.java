package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which is not served: there is no service to start, so with() does nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
