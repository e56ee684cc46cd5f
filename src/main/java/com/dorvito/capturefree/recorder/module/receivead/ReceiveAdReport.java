/*
 * Sends the receive-ad module's analytics events. Each method builds a fresh Bundle and passes it,
 * under the same category name, first to Analytics.logBundle and then to EventLogger, so both
 * sinks get identical data. Categories used are click, other, success, fail and show. Bundles take
 * one of two shapes: an event name with details, or the page name receiver_ad_detail with the
 * button pressed. Booleans go out as 1 or 0, apart from reportPromotionClick, which sends the text
 * active or inactive.
 */
package com.dorvito.capturefree.recorder.module.receivead;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class ReceiveAdReport {
    public static void reportEntranceClick(boolean isSuccess, String from) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "receiver_ad_entrance_click");
        // state carries 1 for success and 0 otherwise; source names where the click came from.
        bundle.putInt("state", isSuccess ? 1 : 0);
        bundle.putString("source", from);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportGenerateClick(String from, String category) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "generate_receiver_video_click");
        bundle.putString("source", from);
        bundle.putString("type", category);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportGenerateComplete(String id, String category, boolean
                                              hasBgm, boolean hasLogo, boolean hasVoice) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "generate_receiver_video_complete");
        bundle.putString("message", id);
        bundle.putString("type", category);
        // Each media option is sent as 1 when present and 0 when absent, under the keys FBE, LOGE
        // and VOV.
        bundle.putInt("FBE", hasBgm ? 1 : 0);
        bundle.putInt("LOGE", hasLogo ? 1 : 0);
        bundle.putInt("VOV", hasVoice ? 1 : 0);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportGenerateFail(String cause, String category) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "generate_receiver_video_fail");
        bundle.putString("type", category);
        bundle.putString("cause", cause);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    public static void reportDownloadStart(String category) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "start_download_receiver_resource");
        bundle.putString("type", category);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportDownloadSuccess(String category) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "download_receiver_resource_success");
        bundle.putString("type", category);
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    public static void reportDownloadFail(String id, long duration, String category, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "download_receiver_resource_fail");
        // The id goes under state and the duration under value, so these keys carry different data
        // than in the other events.
        bundle.putString("state", id);
        bundle.putLong("value", duration);
        bundle.putString("type", category);
        bundle.putString("cause", cause);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    public static void reportLiveStart(long start, String adId, String category) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "start_live_with_receiver_ad");
        // The start value travels under value, with the ad id under message.
        bundle.putLong("value", start);
        bundle.putString("message", adId);
        bundle.putString("type", category);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void reportLivePause(long start, String adId, String category) {
        Bundle bundle = new Bundle();
        // Shares the live-start event name; the btn key and the click category mark it as a pause.
        bundle.putString("event", "start_live_with_receiver_ad");
        bundle.putString("btn", "live_pause");
        bundle.putLong("value", start);
        bundle.putString("message", adId);
        bundle.putString("type", category);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportLiveSuccess(long start, String adId, String category) {
        Bundle bundle = new Bundle();
        // Same event name as reportLiveStart; only the success category tells the two apart.
        bundle.putString("event", "start_live_with_receiver_ad");
        bundle.putLong("value", start);
        bundle.putString("message", adId);
        bundle.putString("type", category);
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * A click on the promotion entry outside the detail page; active tells whether a promotion is
     * running.
     */
    public static void reportPromotionClick(boolean active, String from) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "promotion_click");
        // Sent as the text active or inactive, not as 1 or 0 as in reportEntranceClick.
        bundle.putString("state", active ? "active" : "inactive");
        bundle.putString("from", from);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportRevenueClick() {
        Bundle bundle = new Bundle();
        // Detail-page button clicks send page and btn only, with no event key; btn names the
        // button.
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "revenue");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportWithdrawalClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "withdrawal");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportPromotionContentClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "promotion_content");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportMyPromotionClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "my_promotion");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportRuleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "rule");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportFaqClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "faq");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportDetailShow() {
        Bundle bundle = new Bundle();
        // A page view: page only, under the show category.
        bundle.putString("page", "receiver_ad_detail");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportLoginClick(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "login");
        // Unlike the other detail-page clicks, this one also sends where the login was started
        // from.
        bundle.putString("source", from);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportRefreshLoginSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "receiver_refresh_login_success");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    public static void reportRefreshLoginFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "receiver_refresh_login_fail");
        // The failure reason travels under cause, as in the other fail events.
        bundle.putString("cause", cause);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    public static void reportLogoutClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "logout");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportLogoutConfirmClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "logout_confirm");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportChangeChannelClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "receiver_ad_detail");
        bundle.putString("btn", "change_channel");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportChangeChannelSuccess() {
        Bundle bundle = new Bundle();
        // A success event with no details beyond its name.
        bundle.putString("event", "receiver_change_channel_success");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    public static void reportInvalidGenerateAd(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "receiver_invalid_generate_ad");
        // The path of the rejected ad is reported under cause.
        bundle.putString("cause", path);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }
}
