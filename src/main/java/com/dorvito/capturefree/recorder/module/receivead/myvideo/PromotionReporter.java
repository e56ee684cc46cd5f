/*
 * Sends analytics events for the promotion feature. Each method fills a fresh Bundle with either
 * an event key or a page key, plus extra detail, then logs the same event name and bundle to both
 * Analytics and EventLogger. The string constants at the end are the values this package passes
 * for the source and cause keys of the fill-url entrance and failure reports. Nothing is stored
 * between calls.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class PromotionReporter {

    /**
     * source is logged as given; this package passes SOURCE_MY_PROMOTION_LOCAL.
     */
    public static void reportFillUrlEntrance(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "fill_url_entrance_click");
        bundle.putString("source", source);
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Identifies the dialog by page and btn keys rather than an event key, and is logged under
     * "click" alongside the other button reports.
     */
    public static void reportFillUrlOk() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "fill_url_dialog");
        bundle.putString("btn", "ok");
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Logged under the "fail" event name rather than "click"; MyPromotionManager.addVideo passes
     * one of the CAUSE_ constants.
     */
    public static void reportFillUrlFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "fill_url_fail");
        bundle.putString("cause", cause);
        Analytics.logEvent("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    public static void reportAddVideoClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_my_promotion");
        bundle.putString("btn", "add_video");
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * The promotion guide shown on the home screen, and a click on its button.
     */
    public static void reportGuideShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "promotion_guide_dialog");
        Analytics.logEvent("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    /**
     * btn is logged unchanged, so each caller chooses the button label.
     */
    public static void reportGuideClick(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "promotion_guide_dialog");
        bundle.putString("btn", btn);
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * A show-type event, so it carries a page key but no btn.
     */
    public static void reportGuideFillUrlShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "guide_fill_url_dialog");
        Analytics.logEvent("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    /**
     * Sent when the delete confirmation dialog opens, before the user makes a choice.
     */
    public static void reportDeleteVideoClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_my_promotion");
        bundle.putString("btn", "delete_video");
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Sent only when the confirm button is pressed, just before the delete request starts.
     */
    public static void reportDeleteVideoOk() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_my_promotion");
        bundle.putString("btn", "delete_video_ok");
        Analytics.logEvent("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static final String SOURCE_MY_PROMOTION_LOCAL = "my_promotion_local";

    /**
     * Each CAUSE_ value matches one error-substring branch in MyPromotionManager.addVideo, with
     * CAUSE_OTHER used for any error that matches none of them.
     */
    public static final String CAUSE_CHANNEL_NOT_BELONG_TO_USER = "channel_not_belong_to_user";
    public static final String CAUSE_DUPLICATE_UPLOAD = "duplicate_upload";
    public static final String CAUSE_AD_OFFLINE = "ad_offline";
    public static final String CAUSE_VIDEO_NOTFOUND = "video_notfound";
    public static final String CAUSE_NO_PROMOTION_LINK = "no_promotion_link";
    public static final String CAUSE_VIDEO_INVALID = "video_invalid";
    public static final String CAUSE_OTHER = "other_error";
}
