/*
 * Sends fixed analytics events for the live platform selection dialog and the RTMP entrance. Each
 * method builds a new Bundle of string keys, then passes the same event name and Bundle to both
 * Analytics.logBundle and the EventLogger instance, so both sinks receive identical data. No state
 * is kept between calls.
 */
package com.dorvito.screen.recorder.main.live.common.ui.select;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class LiveSelectReporter {

    public static void reportSelectShow() {
        Bundle b = new Bundle();
        b.putString("page", "live_select_dialog");
        b.putString("btn", "tamago");
        Analytics.logBundle("show", b);
        EventLogger.getInstance().logEvent("show", b);
    }

    /**
     * Same payload as reportSelectShow, and only the event name differs, so the two are told apart
     * by event name alone.
     */
    public static void reportSelectClick() {
        Bundle b = new Bundle();
        b.putString("page", "live_select_dialog");
        b.putString("btn", "tamago");
        Analytics.logBundle("click", b);
        EventLogger.getInstance().logEvent("click", b);
    }

    public static void reportLoginClick() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_login");
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportLoginSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_login_success");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * The cause string is stored as given, and Bundle accepts a null value for it.
     */
    public static void reportLoginFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_login_fail");
        bundle.putString("cause", cause);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    /**
     * Uses the generic "click" event name, so the page, btn, source and fixed region keys are what
     * separate it from the dialog click.
     */
    public static void reportRtmpEntrance(String source) {
        Bundle b = new Bundle();
        b.putString("page", "rtmp");
        b.putString("btn", "rtmp_entrance");
        b.putString("source", source);
        b.putString("region", "gpspecial");
        Analytics.logBundle("click", b);
        EventLogger.getInstance().logEvent("click", b);
    }
}
