/*
 * Static front for app event reporting. Every call except exception reporting goes to the
 * EventReporter set by init, so init must run first or those calls throw NullPointerException.
 * Several methods with other names simply forward to these ones. In the key-value, value and timed
 * paths, the eventId or category argument is not passed on: the param becomes the event name.
 */
package com.dorvito.screen.recorder.report;

import android.content.Context;
import android.os.Bundle;

import com.ipl.iplclient.client.IplReportClient;
import com.ipl.iplclient.config.IplConfig;
import com.dorvito.screen.recorder.report.pasta.EventReporter;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    private static EventReporter backend;

    public static void init(Context context) {
        backend = EventReporter.getInstance(context);
    }

    /**
     * Sends a "dau" event and reportStart on the caller's thread, then runs the level-1
     * IplReportClient report on a ThreadUtils worker.
     */
    public static void startSession() {
        backend.reportDrecEvent("dau", null);
        backend.reportStart();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                IplReportClient.report(IplConfig.Level.LEVEL_1);
            }
        });
    }

    public static void logEvent(String eventId) {
        backend.reportDrecEvent(eventId, null);
    }

    public static void logError(final Throwable throwable) {
        reportException(null, throwable);
    }

    /**
     * Only the throwable reaches the crash reporter, and that call runs on a ThreadUtils worker
     * rather than the caller's thread.
     */
    public static void reportException(String msg, final Throwable throwable) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                com.baidu.a.a_2.a(throwable);
            }
        });
    }

    @Deprecated
    public static void logKeyValue(String eventId, String param, String value) {
        // eventId is not used here. param is sent as the event name and value as its value.
        backend.reportDrecEvent(param, value);
    }

    @Deprecated
    public static void logKeyValueFlag(String eventId, String param, String value, boolean flag) {
        // Both eventId and flag are left out, so this sends the same event as logKeyValue.
        backend.reportDrecEvent(param, value);
    }

    public static void logBundle(String eventId, Bundle params) {
        JSONObject jsonObject = new JSONObject();
        // putOpt leaves out entries whose value is null. An entry that throws JSONException is
        // logged and skipped, and the rest are still sent.
        for (String key : params.keySet()) {
            try {
                jsonObject.putOpt(key, params.get(key));
            } catch (JSONException e) {
                Logger.log("report error", e);
            }
        }
        backend.reportEvent(eventId, jsonObject);
    }

    @Deprecated
    public static void logValue(String eventId, String param, String value) {
        backend.reportDrecJsonEvent(param, value);
    }

    @Deprecated
    public static void logTimed(String eventId, String param, String value, long durationMs) {
        // durationMs goes to the backend alongside param and value, while eventId is not passed
        // on.
        backend.reportDrecValueEvent(param, value, durationMs);
    }

    // ---- the same reports under the names other callers use ----

    public static void reportEvent(String category, String action, String label) {
        logKeyValue(category, action, label);
    }

    public static void reportEvent(String category, String action, String label, boolean flag) {
        // The flag reaches logKeyValueFlag but goes no further.
        logKeyValueFlag(category, action, label, flag);
    }

    public static void report(String category, String action, String label) {
        logKeyValue(category, action, label);
    }

    public static void reportAction(String category, String action, String label) {
        logKeyValue(category, action, label);
    }

    public static void reportBundle(String eventId, Bundle params) {
        logBundle(eventId, params);
    }

    public static void logEvent(String eventId, Bundle params) {
        logBundle(eventId, params);
    }

    public static void reportValue(String category, String action, String label, long durationMs) {
        logTimed(category, action, label, durationMs);
    }
}
