/*
 * Sends permission outcome events to two sinks, Analytics and EventLogger, with one Bundle shared
 * by both.
 */
package com.dorvito.capturefree.recorder.module.permission;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class PermissionReporter {

    /**
     * Both sinks log the event under the name success; mode records which step granted, for
     * example system_dialog.
     */
    public static void reportSuccess(String type, String source, String mode) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_dynamic_permission_success");
        bundle.putString("message", type);
        bundle.putString("source", source);
        bundle.putString("MODE", mode);
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * Unlike reportSuccess, this sets no MODE key.
     */
    public static void reportFailure(String type, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_dynamic_permission_fail");
        bundle.putString("message", type);
        bundle.putString("source", source);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }
}
