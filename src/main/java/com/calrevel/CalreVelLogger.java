/*
 * Writes waterfall events and swallowed exceptions to the Android log under one tag, through a
 * single shared logger instance.
 */
package com.calrevel;

import android.content.Context;
import android.util.Log;

/**
 * Logs the waterfall's events and the exceptions it swallows.
 */
public class CalreVelLogger {
    private static final String TAG = "CalreVel";
    private static CalreVelLogger instance;

    private CalreVelLogger() {
    }

    /**
     * Creates the logger lazily under the class lock; the context argument is not stored.
     */
    public static synchronized CalreVelLogger getInstance(Context context) {
        if (instance == null) {
            instance = new CalreVelLogger();
        }
        return instance;
    }

    public void log(Throwable e) {
        Log.e(TAG, "error", e);
    }

    public void log(String event, String data) {
        Log.i(TAG, event + " " + data);
    }

    /**
     * Joins the six fields with "|", as in "interstitial|GAD|home|loaded|unit1|ok"; a null field
     * prints as "null".
     */
    public void log(String type, String channel, String placement, String event, String unitId, String data) {
        Log.i(TAG, type + "|" + channel + "|" + placement + "|" + event + "|" + unitId + "|" + data);
    }
}
