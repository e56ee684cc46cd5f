/*
 * Builds one Bundle per event around the disable-watermark dialog, the mobile watch dialog, the
 * watermark ad and a few settings pages, then logs it. Every method sets "page", adds at most one
 * or two of btn, source, state, cause or message, and logs under show, click, other or fail. The
 * first twelve methods send the same Bundle to both Analytics.logBundle and the EventLogger
 * singleton; the last five send it to Analytics only. No state is kept between calls.
 */
package com.dorvito.screen.recorder.main.settings.adreport;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class WatermarkAdReporter {
    /**
     * The caller's via value is stored unchanged under "source"; Bundle.putString also accepts
     * null, so a null via is passed on as a null entry.
     */
    public static void reportDisableWatermarkDialogShown(String via) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "disable_watermark_with_ad_dialog");
        bundle.putString("source", via);
        Analytics.logBundle("show", bundle);
        // The same Bundle instance built above goes to EventLogger after Analytics, so both sinks
        // get identical keys under the same event name.
        EventLogger.getInstance().logEvent("show", bundle);
    }

    /**
     * Differs from the cancel report below only in the btn value; both are click events on the
     * same page, told apart by btn.
     */
    public static void reportDisableWatermarkDialogOk(String via) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "disable_watermark_with_ad_dialog");
        bundle.putString("btn", "ok");
        bundle.putString("source", via);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportDisableWatermarkDialogCancel(String via) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "disable_watermark_with_ad_dialog");
        bundle.putString("btn", "cancel");
        bundle.putString("source", via);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Unlike the disable-watermark dialog reports, the mobile watch dialog events carry no source
     * key, only page and, for clicks, btn.
     */
    public static void reportMobileWatchAdShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "mobile_watch_watermark_ad_dialog");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportMobileWatchAdOk() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "mobile_watch_watermark_ad_dialog");
        bundle.putString("btn", "ok");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportMobileWatchAdCancel() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "mobile_watch_watermark_ad_dialog");
        bundle.putString("btn", "cancel");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }


    public static void reportWatermarkAdShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "watermark_ad");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    /**
     * Completion is logged as an "other" event rather than show or click, with the outcome carried
     * in the state key.
     */
    public static void reportWatermarkAdComplete() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "watermark_ad");
        bundle.putString("state", "complete");
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportWatermarkAdClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "watermark_ad");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * The reason goes under "cause" with the event name fail, so failures are counted apart from
     * show and click events of the same page.
     */
    public static void reportWatermarkAdFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "watermark_ad");
        bundle.putString("cause", reason);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    /**
     * messageId is kept under "message" so shows and clicks for watermark_ad_self can be matched
     * per message.
     */
    public static void reportSelfWatermarkAdShown(String messageId) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "watermark_ad_self");
        bundle.putString("message", messageId);
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportSelfWatermarkAdClick(String messageId) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "watermark_ad_self");
        bundle.putString("message", messageId);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * From here to the end, events go to Analytics only; EventLogger is not called for these
     * settings page reports.
     */
    public static void reportTouchGuideClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_page");
        bundle.putString("btn", "touch_guide");
        Analytics.logBundle("click", bundle);
    }

    public static void reportWindowCardShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_window_card_page");
        Analytics.logBundle("show", bundle);
    }

    public static void reportWindowCardEnable() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_window_card_page");
        bundle.putString("btn", "enable");
        Analytics.logBundle("click", bundle);
    }

    public static void reportNotifyCardShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_notify_card_page");
        Analytics.logBundle("show", bundle);
    }

    public static void reportNotifyCardEnable() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_notify_card_page");
        bundle.putString("btn", "enable");
        Analytics.logBundle("click", bundle);
    }

}
