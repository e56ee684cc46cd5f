/*
 * Keeps one static list of log sinks, filled by init, and forwards each log and logError call to
 * every sink in registration order. Any log call made before init throws; calling init again
 * replaces the list.
 */
package com.dorvito.screen.recorder.media.log;

import android.content.Context;

/**
 * Dispatches log calls to all registered {@link LogSink}s.
 */
public class Logger {
    private static boolean initialized;
    private static LogSink[] sinks;

    public static synchronized void init(Context context, LogSink... sinks) {
        // The result is discarded; the call only makes a null context fail here with a
        // NullPointerException.
        context.getApplicationContext();

        initialized = true;
        int count = 0;
        LogSink[] result = null;
        if (sinks != null) {
            result = new LogSink[sinks.length];
            for (LogSink sink : sinks) {
                if (sink != null) {
                    result[count++] = sink;
                }
            }
        }

        // Null entries are dropped and the array is trimmed to the ones kept: init(ctx, a, null,
        // b) stores [a, b]. A null or empty varargs gives an empty array, so later log calls do
        // nothing rather than fail.
        Logger.sinks = new LogSink[count];
        if (count > 0) {
            System.arraycopy(result, 0, Logger.sinks, 0, count);
        }
    }

    /**
     * Every log method calls this first, so logging before init throws instead of reaching an
     * unset sink array.
     */
    private static synchronized void checkInitialized() {
        if (!initialized) throw new IllegalStateException("init() "+ "Not called before call this method");
    }

    public static void logError(Throwable throwable) {
        checkInitialized();

        for (LogSink sink : sinks) {
            sink.logError(throwable);
        }
    }

    public static void logError(String tag, Throwable throwable) {
        checkInitialized();

        for (LogSink sink : sinks) {
            sink.logError(tag, throwable);
        }
    }

    public static void log(String tag, String text, String level) {
        checkInitialized();

        for (LogSink sink : sinks) {
            sink.log(tag, text, level);
        }
    }

}
