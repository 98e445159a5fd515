package com.fenmetor.retailmonitor;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part: on a phone, Settings.Secure.isLocationProviderEnabled asks the system's location
 * manager, which Robolectric does not wire to it. Here it answers from Robolectric's LocationManager.
 */
@Implements(Settings.Secure.class)
public class LocationSettingsShadow extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static boolean isLocationProviderEnabled(ContentResolver contentResolver, String provider) {
        return ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(provider);
    }
}
