/* Stand-in for the install-attribution SDK com.ipl.iplclient (not served by any registry). */
package com.ipl.iplclient.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ipl.iplclient.config.IplConfig;
import com.ipl.iplclient.model.InstallInfo;

import org.json.JSONObject;

/**
 * Stand-in for the install-attribution SDK's client (not served by any registry). It keeps the
 * install referrer that its receiver got and gives it to the app as InstallInfo, once it is
 * there; reports are written to the log, nothing is sent.
 */
public class IplReportClient {
    private static final String TAG = "IplReport";
    private static final String PREFS = "ipl_install_info";

    public interface Callback<T> {
        void onResult(T result);
    }

    private static Callback<InstallInfo> pending;

    /** The session report. */
    public static void report(IplConfig.Level level) {
        Log.d(TAG, "session " + level);
    }

    /** An event of the app, as {"ipl_string": {...}}. */
    public static void report(JSONObject data) {
        Log.d(TAG, String.valueOf(data));
    }

    /**
     * Gives the install info to the callback: at once when the referrer is known, else when the
     * receiver gets it.
     */
    public static synchronized void getInstallInfo(Context context, Callback<InstallInfo> callback) {
        SharedPreferences prefs = prefs(context);
        if (prefs.contains("referrer")) {
            callback.onResult(new InstallInfo(prefs.getString("referrer", null), prefs.getString("deep_link", null)));
        } else {
            pending = callback;
        }
    }

    /** The receiver got the store's referrer. */
    public static void onReferrer(Context context, String referrer, String deepLink) {
        Callback<InstallInfo> callback;
        synchronized (IplReportClient.class) {
            prefs(context).edit().putString("referrer", referrer).putString("deep_link", deepLink).apply();
            callback = pending;
            pending = null;
        }
        if (callback != null) {
            callback.onResult(new InstallInfo(referrer, deepLink));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
