/*
 * Sends analytics events for the withdrawal page. Each method builds a Bundle and passes it to
 * both Analytics.logBundle and EventLogger under the same event name. Page-view and button events
 * carry a page key plus a source or btn value, while the success event carries only an event key.
 */
package com.dorvito.capturefree.recorder.module.receivead.money.withdrawal;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class WithdrawalTracker {

    public static void logShow(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_withdrawal");
        // source comes from the launching intent and may be null when the page was started without
        // that extra.
        bundle.putString("source", source);
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void logPaypalEmailClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_withdrawal");
        bundle.putString("btn", "paypal_email");
        // The click methods differ only in the btn value, so event consumers tell the buttons
        // apart by that key.
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logSubmitClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_withdrawal");
        bundle.putString("btn", "submit");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logWithdrawSuccess() {
        Bundle bundle = new Bundle();
        // No page key here, unlike the other events, so this event is identified by its event
        // value alone.
        bundle.putString("event", "receiver_ad_withdrawal_success");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    public static void logHistoryClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_withdrawal");
        bundle.putString("btn", "history");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }
}
