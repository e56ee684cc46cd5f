/*
 * Static helpers that send recording events to analytics. Each builds a Bundle with an "event"
 * name plus details and logs it under a category such as "other" or "fail". Start failures are
 * also written to EventLogger, and record errors report the exception itself before the summary
 * bundle.
 */
package com.dorvito.screen.recorder.main.recorder;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class RecordReporter {
    public static void reportStartFailure(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "start_record_fail");
        bundle.putString("cause", cause);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportRecordError(Exception e) {
        Analytics.reportException("onRecordError", e);
        Bundle bundle = new Bundle();
        bundle.putString("event", "record_fail");
        // Uses the exception class name when there is no message, so the field is always filled.
        bundle.putString("message", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        Throwable cause = e.getCause();
        // The cause entry appears only for wrapped exceptions and uses the same fallback.
        if (cause != null) {
            bundle.putString("cause", cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage());
        }
        Analytics.logBundle("fail", bundle);
    }
    public static void reportShakeProblem() {
        // Only the key is sent here; the value is null.
        Analytics.logKeyValue("record_details", "shake_problem_show", null);
    }

    public static void reportShakeStop() {
        Analytics.logKeyValue("record_details", "record_stop", "shake");
    }

    public static void reportLocationChanged(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "auto_change_save_location");
        bundle.putString("source", cause);
        Analytics.logBundle("other", bundle);
    }

}
