/*
 * Logs clicks on the ongoing notification's buttons as analytics events. Every event shares one
 * category and the key "click"; only the value differs by button.
 */
package com.dorvito.screen.recorder.main.notification;

import com.dorvito.screen.recorder.report.Analytics;

/**
 * Reports of the ongoing notification's buttons.
 */
public class NotificationStats {
    /**
     * For example, reportRecordStop() logs category "record_notification", key "click" and value
     * "record_stop".
     */
    private static final String CATEGORY = "record_notification";

    /**
     * Callers can pass any source name here, in addition to the four fixed ones below.
     */
    public static void reportSource(String source) {
        Analytics.logKeyValue(CATEGORY, "click", source);
    }

    public static void reportRecordStart() {
        reportSource("record_start");
    }

    public static void reportRecordStop() {
        reportSource("record_stop");
    }

    public static void reportLocalVideos() {
        reportSource("local_videos");
    }

    public static void reportRecordTools() {
        reportSource("tools");
    }
}
