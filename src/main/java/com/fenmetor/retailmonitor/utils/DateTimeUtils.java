/*
 * Formats and parses timestamps in the "yyyy-MM-dd HH:mm:ss" pattern. setTimeDifference stores the
 * server-minus-phone offset through PrefsUtils, and getCurrentTimeWithDifference adds that stored
 * offset back to the phone clock. getCurrentTimeToSend uses the phone clock alone. Every method
 * catches its own exceptions and returns a fallback value instead of throwing.
 */
package com.fenmetor.retailmonitor.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateTimeUtils {
    private DateTimeUtils() {
    }

    /**
     * Keeps only the hour and minute of a full timestamp, so "... 20:22:46" becomes "20:22". Null
     * or unparseable input is caught, and the result is an empty string.
     */
    public static String convertStringToDate(String myDate) {
        Date date = null;
        String time = "";

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            date = format.parse(myDate);

            SimpleDateFormat serverFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            time = serverFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String getCurrentTimeToSend(Context context) {
        String timeToSend = "2015-09-17 20:22:46";
        try {
            long phoneTime = System.currentTimeMillis();
            // Locale.US keeps the digits ASCII whatever the device locale, so the server always
            // gets the same pattern.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date phoneDate = new Date(phoneTime);
            timeToSend = serverFormat.format(phoneDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeToSend;
    }

    public static String getCurrentTimeWithDifference(Context context) {
        String timeToSend = "2015-09-17 20:22:46";
        try {
            long phoneTime = System.currentTimeMillis();
            long timeDiff = PrefsUtils.getTimeDifference(context);
            // Shifts the phone clock by the stored offset. For example, a phone at 10:00:00 with a
            // stored +90000 ms gives 10:01:30.
            long time = phoneTime + timeDiff;
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date phoneDate = new Date(time);
            timeToSend = serverFormat.format(phoneDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeToSend;
    }

    public static void setTimeDifference(Context context, String serverTime){
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            long serverDate = serverFormat.parse(serverTime).getTime();

            long phoneDate = System.currentTimeMillis();

            // Positive when the server is ahead: a server time of 12:00:05 against a phone time of
            // 12:00:00 stores 5000 ms. The parse uses the device's default time zone, the same
            // zone the other methods format in.
            long difference = serverDate - phoneDate;
            PrefsUtils.setTimeDifference(context, difference);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
