/*
 * Sends analytics events for the multicast live feature. Each method builds a fresh Bundle and
 * passes it to Analytics.logBundle under a category. Click events carry a page and btn pair, while
 * other, fail, success and show events carry an event name or a page alone. Booleans are stored as
 * 1 or 0 ints, and caller strings and numbers go in unchanged; the settings-open report instead
 * goes through LiveReport.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.report;

import android.os.Bundle;

import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.report.Analytics;

public class MulticastReport {
    /**
     * Logs a click on the multicast button of the live selection dialog with one 1/0 int per
     * platform; e.g. YouTube and Twitch chosen gives youtube=1, facebook=0, twitch=1.
     */
    public static void reportLiveSelectDialog(boolean isYoutube, boolean isFb, boolean isTwitch) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_select_dialog");
        bundle.putString("btn", "multicast");
        bundle.putInt("youtube", isYoutube ? 1 : 0);
        bundle.putInt("facebook", isFb ? 1 : 0);
        bundle.putInt("twitch", isTwitch ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }
    /**
     * Settings button on the multicast main page; no values beyond page and btn.
     */
    public static void reportSettingsClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_main");
        bundle.putString("btn", "setting");
        Analytics.logBundle("click",bundle);
    }

    /**
     * The state is 1 when the platform was selected and 0 when it was deselected; the platform
     * string is stored exactly as passed.
     */
    public static void reportPlatformSelect(String platform, boolean isSelect) {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_main");
        bundle.putString("btn", "select_platform");
        bundle.putString("platform", platform);
        bundle.putInt("state", isSelect ? 1: 0);

        Analytics.logBundle("click",bundle);
    }

    /**
     * Click on the link-channel button for the given platform on the main page.
     */
    public static void reportLinkChannel(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_main");
        bundle.putString("btn", "link_channel");
        bundle.putString("platform", platform);

        Analytics.logBundle("click",bundle);
    }

    /**
     * Same three 1/0 platform ints as the dialog report, but logged under page multicast_main and
     * btn start; reportStartLiveSuccess records the same ints as a success event.
     */
    public static void reportLiveStart(boolean isYoutube, boolean isFb, boolean isTwitch) {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_main");
        bundle.putString("btn", "start");
        bundle.putInt("youtube", isYoutube ? 1 : 0);
        bundle.putInt("facebook", isFb ? 1 : 0);
        bundle.putInt("twitch", isTwitch ? 1 : 0);

        Analytics.logBundle("click", bundle);
    }

    /**
     * Click on the info-edit button for the given platform.
     */
    public static void reportInfoEdit(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_main");
        bundle.putString("btn", "info_edit");
        bundle.putString("platform", platform);

        Analytics.logBundle("click", bundle);
    }

    /**
     * Logged under the other category; the caller's seconds are stored as they are, with no unit
     * conversion.
     */
    public static void reportCheckingTime(int second) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_checking_time");
        bundle.putInt("duration", second);

        Analytics.logBundle("other", bundle);
    }

    /**
     * Failure to fetch a platform's info, with the platform and the caller's cause text, logged
     * under fail.
     */
    public static void reportFetchPlatformInfoFail(String platform, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event","multicast_fetch_platform_info_fail");
        bundle.putString("platform", platform);
        bundle.putString("cause", cause);

        Analytics.logBundle("fail", bundle);
    }

    /**
     * This event and the next differ only in event name, keeping failures reported by the recorder
     * apart from failures reported for RTMP.
     */
    public static void reportLiveFailByRecorder(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_fail_by_recorder");
        bundle.putString("cause", cause);

        Analytics.logBundle("fail", bundle);
    }

    public static void reportLiveFailByRtmp(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_fail_by_rtmp");
        bundle.putString("cause", cause);

        Analytics.logBundle("fail", bundle);
    }

    /**
     * Builds no Bundle; it delegates to LiveReport.reportShareLive with the multicast and settings
     * strings.
     */
    public static void reportSettingsOpen() {
        LiveReport.reportShareLive("multicast", "settings");
    }

    /**
     * The resolution text goes under the key value, not resolution.
     */
    public static void reportLiveResolution(String resolution) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_resolution");
        bundle.putString("value", resolution);

        Analytics.logBundle("other", bundle);
    }

    /**
     * A logout is logged under the success category with only the platform.
     */
    public static void reportLogoutAccount(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_logout_account");
        bundle.putString("platform", platform);

        Analytics.logBundle("success", bundle);
    }

    /**
     * This and the following page reports send only page and btn, one per field on the YouTube,
     * Facebook and Twitch edit pages.
     */
    public static void reportYoutubeTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_youtube");
        bundle.putString("btn","title");
        Analytics.logBundle("click",bundle);
    }

    public static void reportYoutubeDescClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_youtube");
        bundle.putString("btn","desc");
        Analytics.logBundle("click",bundle);
    }

    public static void reportYoutubePublicnessClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_youtube");
        bundle.putString("btn","publicness");
        Analytics.logBundle("click",bundle);
    }

    public static void reportFacebookTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_facebook");
        bundle.putString("btn","title");
        Analytics.logBundle("click",bundle);
    }

    public static void reportFacebookPublicnessClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_facebook");
        bundle.putString("btn","publicness");
        Analytics.logBundle("click",bundle);
    }

    public static void reportTwitchTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_twitch");
        bundle.putString("btn","title");
        Analytics.logBundle("click",bundle);
    }

    public static void reportTwitchSelectGameClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page","multicast_twitch");
        bundle.putString("btn","select_game");
        Analytics.logBundle("click",bundle);

    }

    /**
     * Logged under success with only the event name, so no game detail is recorded.
     */
    public static void reportTwitchSelectGameSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event","multicast_twitch_select_game_success");
        Analytics.logBundle("success",bundle);
    }

    /**
     * Same 1/0 platform ints as reportLiveStart, recorded as a success event instead of a click.
     */
    public static void reportStartLiveSuccess(boolean isYoutube, boolean isFb, boolean isTwitch) {
        Bundle bundle = new Bundle();
        bundle.putString("event","multicast_start_live_success");
        bundle.putInt("youtube", isYoutube ? 1 : 0);
        bundle.putInt("facebook", isFb ? 1 : 0);
        bundle.putInt("twitch", isTwitch ? 1 : 0);

        Analytics.logBundle("success", bundle);
    }

    /**
     * Click on the status info button of the floating window; state is 1 for true and 0 for false.
     */
    public static void reportStatusInfoClick(boolean b) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_float_window");
        bundle.putString("btn", "status_info");
        bundle.putInt("state", b? 1: 0);

        Analytics.logBundle("click", bundle);
    }

    /**
     * Disconnect of one platform, logged under the other category.
     */
    public static void reportPlatformDisconnect(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("event","multicast_platform_disconnect");
        bundle.putString("platform", platform);

        Analytics.logBundle("other", bundle);
    }

    /**
     * Live duration in seconds under the key value, logged under other.
     */
    public static void reportLiveDuration(int second) {
        Bundle bundle = new Bundle();
        bundle.putString("event","multicast_live_duration");
        bundle.putInt("value", second);

        Analytics.logBundle("other", bundle);
    }

    /**
     * The page comes from the caller, so the same stop_live button can be logged from different
     * pages.
     */
    public static void reportStopLiveClick(String page) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "stop_live");

        Analytics.logBundle("click", bundle);
    }

    /**
     * Failure during stopping, with the caller's cause text.
     */
    public static void reportStopLiveFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "multicast_live_stop_live_sth_fail");
        bundle.putString("cause", cause);

        Analytics.logBundle("fail", bundle);
    }

    /**
     * Comment button on the floating window; state is 1 for on and 0 for off.
     */
    public static void reportCommentClick(boolean on) {
        Bundle bundle = new Bundle();
        bundle.putString("page","live_float_window");
        bundle.putString("btn","comment");
        bundle.putInt("state", on ? 1 : 0);

        Analytics.logBundle("click",bundle);
    }

    /**
     * Comment filter toggle for one platform; state is 1 when checked.
     */
    public static void reportCommentFilterClick(String platform, boolean checked) {
        Bundle bundle = new Bundle();
        bundle.putString("page","live_comment_window");
        bundle.putString("btn","filter");
        bundle.putString("platform", platform);
        bundle.putInt("state", checked ? 1 : 0);

        Analytics.logBundle("click", bundle);
    }

    /**
     * State is 1 when the comment window is expanded and 0 when it is collapsed.
     */
    public static void reportCommentExpandClick(boolean expand) {
        Bundle bundle = new Bundle();
        bundle.putString("page","live_comment_window");
        bundle.putString("btn","expand");
        bundle.putInt("state", expand ? 1 : 0);
        Analytics.logBundle("click",bundle);
    }

    /**
     * Logged under the show category with only a page and no btn.
     */
    public static void reportFixConfusionTimeDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page","youtube_fix_confusion_time_dialog");
        Analytics.logBundle("show",bundle);
    }
}
