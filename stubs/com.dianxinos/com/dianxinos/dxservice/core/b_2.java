/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.dxservice.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the service SDK's event reporting (not served by any registry): events are
 * written to the log, nothing is sent.
 */
public class b_2 {
    private static final String TAG = "StatEvent";
    private static b_2 instance;
    private int priority;

    public static synchronized b_2 a(Context context) {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** The default priority of the events. */
    public void a(int defaultPriority) {
        priority = defaultPriority;
    }

    /** The app started. */
    public void a() {
        Log.d(TAG, "start");
    }

    /** The app is alive. */
    public void b() {
        Log.d(TAG, "alive");
    }

    public void a(String key, String value, int type) {
        Log.d(TAG, key + "=" + value + " (" + type + ")");
    }

    public void a(String key, int priority, JSONObject value) {
        Log.d(TAG, key + "=" + value + " (p" + priority + ")");
    }

    public void a(String key, int priority, String value) {
        Log.d(TAG, key + "=" + value + " (p" + priority + ")");
    }

    public void a(String key, int priority, int policy, int type, JSONObject value) {
        Log.d(TAG, key + "=" + value + " (p" + priority + ", " + policy + ", " + type + ")");
    }
}
