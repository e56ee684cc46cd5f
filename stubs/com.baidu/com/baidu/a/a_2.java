/* Stand-in for the crash and ANR reporting SDK com.baidu.a (not served by any registry). */
package com.baidu.a;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crash and ANR reporting SDK (not served by any registry): it keeps the
 * settings it is given, hands uncaught exceptions to the registered listener before the default
 * handler, and writes uploaded exceptions to the log. Nothing is sent anywhere.
 */
public class a_2 {
    private static final String TAG = "CrashSdk";
    private static final Map<String, String> customValues = new HashMap<>();
    private static String appKey;
    private static String token;
    private static String version;

    /** Starts the SDK for the app with its key. */
    public static void a(Application application, String key) {
        appKey = key;
    }

    /** The user token sent with reports. */
    public static void a(String userToken) {
        token = userToken;
    }

    /** The app version sent with reports. */
    public static void b(String appVersion) {
        version = appVersion;
    }

    /** A custom key and value sent with reports. */
    public static void a(String key, String value) {
        customValues.put(key, value);
    }

    // Report switches: native crashes, debug log, ANR, java crashes, auto upload.
    public static void a(boolean enabled) {
    }

    public static void b(boolean enabled) {
    }

    public static void c(boolean debug) {
    }

    public static void d(boolean enabled) {
    }

    public static void e(boolean enabled) {
    }

    /** Whether reports from an earlier run wait to be sent: none are kept here. */
    public static boolean a() {
        return false;
    }

    /** Sends the waiting reports. */
    public static void b() {
    }

    /** Registers the crash listener: it hears every uncaught exception before the default handler. */
    public static void a(final b_2 listener) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                listener.a(thread, throwable);
            } catch (Throwable ignored) {
                // a failing listener must not hide the crash
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    /** Uploads a caught exception. */
    public static void a(Throwable throwable) {
        Log.w(TAG, "report " + appKey + " v" + version + " " + token + " " + customValues + ": " + throwable, throwable);
    }

    /** A screen came to the front. */
    public static void a(Context context) {
    }

    /** A screen went to the back. */
    public static void b(Context context) {
    }

    /** A touch on a screen, for the steps before a crash. */
    public static void a(MotionEvent event, Context context) {
    }
}
