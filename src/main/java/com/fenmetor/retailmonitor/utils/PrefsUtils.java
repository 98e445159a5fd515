/*
 * Keeps a session token and a long time offset in the app's default shared preferences, so every
 * getter reads the same store the setters write to. Each setter opens an editor and calls apply,
 * which updates memory at once and writes to disk in the background, so a getter called right
 * after in the same process already sees the new value.
 */
package com.fenmetor.retailmonitor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtils {

    private static final String KEY_TOKEN = "KEY_TOKEN";
    private static final String KEY_TIME_DIFFERENCE = "KEY_TIME_DIFFERENCE";

    public static SharedPreferences getPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setToken(Context context, String token) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(KEY_TOKEN, token);
        edit.apply();
    }

    public static String getToken(Context context) {
        // Returns null until a token has been stored.
        return getPreferences(context).getString(KEY_TOKEN, null);
    }

    private static void setStringWithKey(Context context, String str, String key) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, str);
        edit.apply();
    }

    private static String getStringWithKey(Context context, String key) {
        return getPreferences(context).getString(key,null);
    }

    public static void setTimeDifference(Context context, long difference) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(KEY_TIME_DIFFERENCE, difference);
        edit.apply();
    }

    public static long getTimeDifference(Context context) {
        // Returns 0 when no difference has been saved, so callers see no offset by default.
        return getPreferences(context).getLong(KEY_TIME_DIFFERENCE, 0);
    }


}
