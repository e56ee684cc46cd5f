/*
 * Records a failed startForeground call by logging the notification id, the exception and the
 * notification's channel id (null when there is no notification). It then reports the exception to
 * analytics under "start_foreground".
 */
package com.dorvito.screen.recorder.utils;

import android.app.Notification;

import com.dorvito.screen.recorder.report.Analytics;

/**
 * A refused startForeground (a broken notification or channel on some ROMs) leaves the service in
 * the background: the failure is logged and reported, not rethrown.
 */
public class NotificationUtils {

    public static void handleStartForegroundError(int id, Notification notification, Exception e) {
        Logger.error("NotificationUtils", "startForeground(" + id + ") failed: " + e
                + ", channel " + (notification == null ? null : notification.getChannelId()));
        Analytics.reportException("start_foreground", e);
    }
}
