/*
 * Keeps a per-action click count in a private SharedPreferences file and turns the whole file into
 * one analytics event. Every count() adds one to an int stored under the action's name. flush()
 * reads all entries, clears the file and logs them as "report_batch". Counts survive a restart
 * until the next flush.
 */
package com.dorvito.screen.recorder.report.batch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.report.Analytics;

import java.util.Map;

/**
 * Counts the main actions of a session (record, screenshot, local videos, tools, projection
 * grant) and sends the counts as one event when flushed; counts left from an earlier run go out
 * at the next start (submit).
 */
public class ReportBatchHelper {
    /**
     * This file holds only counts, since flush sends every key in it.
     */
    private static final String PREFS = "sp_report_batch";

    private static SharedPreferences prefs() {
        return DuRecorderApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized void count(String action) {
        SharedPreferences prefs = prefs();
        // Read and increment happen under the class lock, so two quick clicks give 2, not 1.
        // Example: three screenshot clicks store screenshot_click = 3.
        prefs.edit().putInt(action, prefs.getInt(action, 0) + 1).apply();
    }

    public static void reportRecordStopClick() {
        count("record_stop_click");
    }

    public static void reportScreenshotClick() {
        count("screenshot_click");
    }

    public static void reportLocalVideosClick() {
        count("local_videos_click");
    }

    public static void reportToolsClick() {
        count("tools_click");
    }

    public static void reportProjectionGranted() {
        count("projection_granted");
    }

    /** Sends the counts gathered so far as one "report_batch" event and starts over. */
    public static synchronized void flush() {
        SharedPreferences prefs = prefs();
        // With nothing counted since the last flush, no event is sent.
        Map<String, ?> counts = prefs.getAll();
        if (counts.isEmpty()) {
            return;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, ?> entry : counts.entrySet()) {
            // Each count goes in as text, so screenshot_click = 3 becomes the string "3".
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // The file is cleared before logging, so counts made during the log call start a new
        // batch.
        prefs.edit().clear().apply();
        Analytics.logBundle("report_batch", bundle);
    }

    public static void flushBatch() {
        flush();
    }

    public static void submit() {
        flush();
    }
}
