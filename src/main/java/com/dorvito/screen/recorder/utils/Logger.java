/*
 * Static wrappers over android.util.Log in which many aliases funnel into a few writers. log, d,
 * debug and the untagged forms end at Log.d, print at Log.v, and info and i at Log.i, each gated
 * by the shared flag. warn and w go straight to Log.w, and error, e, logError and logException go
 * straight to Log.e. The single flag is the only state, so the methods need no call order.
 */
package com.dorvito.screen.recorder.utils;

import android.util.Log;

/**
 * The app's log calls, written to logcat. Verbose, debug and info lines are written only while
 * debug output is on (setDebug); warnings and errors always are.
 */
public class Logger {
    /**
     * Volatile, so a setDebug call on one thread is seen by log calls on others; it starts true,
     * so gated lines are written until setDebug(false) is called.
     */
    private static volatile boolean debug = true;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        if (debug) Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable t) {
        if (debug) Log.d(tag, String.valueOf(msg), t);
    }

    public static void log(String tag, Throwable t) {
        // The throwable's own string becomes the message, and its stack trace is attached as well.
        if (debug) Log.d(tag, String.valueOf(t), t);
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }

    /** Untagged lines go under the tag "Logger". */
    public static void log(String msg) {
        log("Logger", msg);
    }

    public static void d(String msg) {
        log("Logger", msg);
    }

    public static void print(String tag, String msg) {
        if (debug) Log.v(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        if (debug) Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        // Not gated: warnings reach logcat even after setDebug(false).
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void w(String tag, String msg, Throwable t) {
        warn(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, Throwable t) {
        // Not gated, like the other error writers; the throwable's string is used as the message
        // and its stack trace follows.
        Log.e(tag, String.valueOf(t), t);
    }
}
