/*
 * Builds analytics events for the recorder, live-streaming and live-feed screens and passes each
 * one to the shared EventLogger singleton. Each method except dragRecordWindow creates a new
 * Bundle, fills in fixed keys and any caller values, then calls logEvent once. The first argument
 * of logEvent is a category name: alive, click, show, success, fail or other. Screen interactions
 * carry a page key and usually a btn key. Outcome events carry an event key and, for failures, a
 * cause. Booleans are stored as the numbers 1 or 0, and the class keeps no state between calls.
 */
package com.dorvito.screen.recorder.main.report;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.EventLogger;

public class ReportEvents {

    /**
     * Logged under its own category alive instead of one of the shared categories, and the extras
     * repeat the same value under event.
     */
    public static void reportAlive() {
        Bundle extras = new Bundle();
        extras.putString("event", "alive");
        EventLogger.getInstance().logEvent("alive", extras);
    }

    /**
     * The page is fixed to record_window here, while the start and stop methods below take the
     * page from the caller.
     */
    public static void clickRecordOpen() {
        Bundle extras = new Bundle();
        extras.putString("page", "record_window");
        extras.putString("btn", "open");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickRecordMove() {
        Bundle extras = new Bundle();
        extras.putString("page", "record_window");
        extras.putString("btn", "move");
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Delegates to clickRecordMove, so a drag and a move click produce identical events and cannot
     * be told apart downstream.
     */
    public static void dragRecordWindow() {
        clickRecordMove();
    }

    /**
     * Same shape as clickRecordStop except for btn. The caller supplies page, so one button label
     * can be counted separately for each screen it appears on.
     */
    public static void clickRecordStart(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "record_start");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickRecordStop(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "record_stop");
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * The event value record_start matches the btn value of clickRecordStart, so click and success
     * counts for starting a recording line up by the same string.
     */
    public static void recordStartSuccess() {
        Bundle extras = new Bundle();
        extras.putString("event", "record_start");
        EventLogger.getInstance().logEvent("success", extras);
    }

    /**
     * Pairs with clickRecordStop in the same way, through the shared string record_stop.
     */
    public static void recordStopSuccess() {
        Bundle extras = new Bundle();
        extras.putString("event", "record_stop");
        EventLogger.getInstance().logEvent("success", extras);
    }

    public static void clickVideoPlay(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "video_play");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickEnterHome(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "enter_home");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickVideoEdit(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "video_edit");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickRecordTools(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "record_tools");
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Unlike the other video buttons, the page is fixed to video_edit_result instead of being
     * passed in.
     */
    public static void clickVideoSave() {
        Bundle extras = new Bundle();
        extras.putString("page", "video_edit_result");
        extras.putString("btn", "video_save");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickVideoShare(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "video_share");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickScreenshot(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "screenshot");
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * The extras are identical to clickImageBanner, so banner impressions and banner clicks differ
     * only by the show and click categories.
     */
    public static void showImageBanner() {
        Bundle extras = new Bundle();
        extras.putString("page", "home_page_local_video");
        extras.putString("btn", "image_banner");
        EventLogger.getInstance().logEvent("show", extras);
    }

    public static void clickImageBanner() {
        Bundle extras = new Bundle();
        extras.putString("page", "home_page_local_video");
        extras.putString("btn", "image_banner");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickLive(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "live");
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * The page is fixed to live_select_dialog, and the pressed button's name comes from the caller
     * as btn.
     */
    public static void clickLiveDialogButton(String btn) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_select_dialog");
        extras.putString("btn", btn);
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Logged as a click but shaped like an outcome event, with an event key and platform instead
     * of page and btn.
     */
    public static void accountLoginClick(String platform) {
        Bundle extras = new Bundle();
        extras.putString("event", "account_login");
        extras.putString("platform", platform);
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void accountLoginSuccess(String platform) {
        Bundle extras = new Bundle();
        extras.putString("event", "account_login_success");
        extras.putString("platform", platform);
        EventLogger.getInstance().logEvent("success", extras);
    }

    /**
     * The cause is stored exactly as given. Bundle.putString accepts null, so a null cause is
     * stored as a null value.
     */
    public static void accountLoginFail(String platform, String cause) {
        Bundle extras = new Bundle();
        extras.putString("event", "account_login_fail");
        extras.putString("platform", platform);
        extras.putString("cause", cause);
        EventLogger.getInstance().logEvent("fail", extras);
    }

    public static void clickStartLive(String page) {
        Bundle extras = new Bundle();
        extras.putString("page", page);
        extras.putString("btn", "start_live");
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Generic form of the fixed success methods. The caller picks the event string, and the
     * resulting event has the same shape as recordStartSuccess.
     */
    public static void reportSuccess(String event) {
        Bundle extras = new Bundle();
        extras.putString("event", event);
        EventLogger.getInstance().logEvent("success", extras);
    }

    /**
     * Generic failure event. Both event and cause come from the caller and are logged under fail.
     */
    public static void reportFail(String event, String cause) {
        Bundle extras = new Bundle();
        extras.putString("event", event);
        extras.putString("cause", cause);
        EventLogger.getInstance().logEvent("fail", extras);
    }

    /**
     * Each platform flag becomes an int 1 or 0. For example, selecting YouTube and Twitch gives
     * youtube=1, facebook=0, twitch=1.
     */
    public static void clickMulticast(boolean haveYoutube, boolean haveFacebook, boolean haveTwitch) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_select_dialog");
        extras.putString("btn", "multicast");
        extras.putInt("youtube", haveYoutube ? 1 : 0);
        extras.putInt("facebook", haveFacebook ? 1 : 0);
        extras.putInt("twitch", haveTwitch ? 1 : 0);
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickLinkChannel(String platform) {
        Bundle extras = new Bundle();
        extras.putString("page", "multicast_main");
        extras.putString("btn", "link_channel");
        extras.putString("platform", platform);
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Same platform encoding as clickMulticast, but the page is multicast_main and btn is start.
     */
    public static void clickMulticastStart(boolean haveYoutube, boolean haveFacebook, boolean haveTwitch) {
        Bundle extras = new Bundle();
        extras.putString("page", "multicast_main");
        extras.putString("btn", "start");
        extras.putInt("youtube", haveYoutube ? 1 : 0);
        extras.putInt("facebook", haveFacebook ? 1 : 0);
        extras.putInt("twitch", haveTwitch ? 1 : 0);
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Records which platforms went live, using the same 1 or 0 keys as the multicast click events.
     */
    public static void multicastStartLiveSuccess(boolean youtube, boolean facebook, boolean twitch) {
        Bundle extras = new Bundle();
        extras.putString("event", "multicast_start_live_success");
        extras.putInt("youtube", youtube ? 1 : 0);
        extras.putInt("facebook", facebook ? 1 : 0);
        extras.putInt("twitch", twitch ? 1 : 0);
        EventLogger.getInstance().logEvent("success", extras);
    }

    /**
     * Identifies the target under a server key, where the other multicast failures use platform.
     */
    public static void multicastLiveFail(String server, String cause) {
        Bundle extras = new Bundle();
        extras.putString("event", "multicast_live_fail");
        extras.putString("server", server);
        extras.putString("cause", cause);
        EventLogger.getInstance().logEvent("fail", extras);
    }

    public static void multicastFetchPlatformInfoFail(String platform, String cause) {
        Bundle extras = new Bundle();
        extras.putString("event", "multicast_fetch_platform_info_fail");
        extras.putString("platform", platform);
        extras.putString("cause", cause);
        EventLogger.getInstance().logEvent("fail", extras);
    }

    /**
     * The duration is stored as an int exactly as passed, so its unit is whatever the caller
     * measured. It is logged under other.
     */
    public static void multicastCheckingTime(int duration) {
        Bundle extras = new Bundle();
        extras.putString("event", "multicast_checking_time");
        extras.putInt("duration", duration);
        EventLogger.getInstance().logEvent("other", extras);
    }

    /**
     * Same shape as multicastCheckingTime with a different event name. The int duration is passed
     * through unchanged.
     */
    public static void multicastLiveDuration(int duration) {
        Bundle extras = new Bundle();
        extras.putString("event", "multicast_live_duration");
        extras.putInt("duration", duration);
        EventLogger.getInstance().logEvent("other", extras);
    }

    /**
     * The stop button on live_float_window is also tagged with the platform being stopped.
     */
    public static void clickStopLiveFloat(String platform) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_float_window");
        extras.putString("btn", "stop_live");
        extras.putString("platform", platform);
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void multicastStopLiveFail(String cause) {
        Bundle extras = new Bundle();
        extras.putString("event", "multicast_live_stop_live_sth_fail");
        extras.putString("cause", cause);
        EventLogger.getInstance().logEvent("fail", extras);
    }

    /**
     * Carries only page, with no btn, marking that the feed page was shown.
     */
    public static void showLiveFeed() {
        Bundle extras = new Bundle();
        extras.putString("page", "live_feed_page");
        EventLogger.getInstance().logEvent("show", extras);
    }

    /**
     * Logged under show, not click. The language and the long gameid identify which tab was
     * chosen.
     */
    public static void clickGameTab(String language, long gameId) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_feed_page");
        extras.putString("btn", "gameTab");
        extras.putString("language", language);
        extras.putLong("gameid", gameId);
        EventLogger.getInstance().logEvent("show", extras);
    }

    /**
     * The extras are identical to clickLiveItem, so item impressions and item clicks differ only
     * by category. isliving is an int 1 or 0.
     */
    public static void showLiveItem(String videoId, String language, long gameId, boolean isLiving, String channelName) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_feed_page");
        extras.putString("item", "liveitem");
        extras.putString("videoid", videoId);
        extras.putString("language", language);
        extras.putLong("gameid", gameId);
        extras.putInt("isliving", isLiving ? 1 : 0);
        extras.putString("channelname", channelName);
        EventLogger.getInstance().logEvent("show", extras);
    }

    public static void clickLiveItem(String videoId, String language, long gameId, boolean isLiving, String channelName) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_feed_page");
        extras.putString("item", "liveitem");
        extras.putString("videoid", videoId);
        extras.putString("language", language);
        extras.putLong("gameid", gameId);
        extras.putInt("isliving", isLiving ? 1 : 0);
        extras.putString("channelname", channelName);
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void clickLiveDetailShare() {
        Bundle extras = new Bundle();
        extras.putString("page", "live_detail");
        extras.putString("btn", "share");
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void liveDetailVideoLoadSuccess() {
        Bundle extras = new Bundle();
        extras.putString("event", "live_detail_video_load_success");
        EventLogger.getInstance().logEvent("success", extras);
    }

    public static void liveDetailVideoLoadFail(String cause) {
        Bundle extras = new Bundle();
        extras.putString("event", "live_detail_video_load_fail");
        extras.putString("cause", cause);
        EventLogger.getInstance().logEvent("fail", extras);
    }

    /**
     * The button name comes from the caller, and the live state of the video is added as isliving
     * 1 or 0.
     */
    public static void clickLiveDetailButton(String btn, boolean isLiving) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_detail");
        extras.putString("btn", btn);
        extras.putInt("isliving", isLiving ? 1 : 0);
        EventLogger.getInstance().logEvent("click", extras);
    }

    public static void liveDetailPublishCommentSuccess(String btn, boolean isLiving) {
        Bundle extras = new Bundle();
        extras.putString("event", "live_detail_publish_comment_success");
        extras.putString("btn", btn);
        extras.putInt("isliving", isLiving ? 1 : 0);
        EventLogger.getInstance().logEvent("success", extras);
    }

    /**
     * state records the boolean passed as clickState, as 1 or 0.
     */
    public static void clickLiveDetailState(String btn, boolean clickState) {
        Bundle extras = new Bundle();
        extras.putString("page", "live_detail");
        extras.putString("btn", btn);
        extras.putInt("state", clickState ? 1 : 0);
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Has page and state but no btn, and is logged under the click category.
     */
    public static void showStreamerVideoList(boolean state) {
        Bundle extras = new Bundle();
        extras.putString("page", "streamer_video_list");
        extras.putInt("state", state ? 1 : 0);
        EventLogger.getInstance().logEvent("click", extras);
    }

    /**
     * Records a subscription result with the button, video, channel, a broadcaster flag and the
     * new state, each flag as 1 or 0.
     */
    public static void liveDetailSubscribeSuccess(String btn, String videoId, String channelId, boolean isBroadcaster, boolean state) {
        Bundle extras = new Bundle();
        extras.putString("event", "live_detail_subscribe_success");
        extras.putString("btn", btn);
        extras.putString("videoid", videoId);
        extras.putString("channelid", channelId);
        extras.putInt("isBroadcaster", isBroadcaster ? 1 : 0);
        extras.putInt("state", state ? 1 : 0);
        EventLogger.getInstance().logEvent("success", extras);
    }

    public static void streamerVideoListSubscribeSuccess(String videoId, String channelId, boolean isBroadcaster, boolean state) {
        Bundle extras = new Bundle();
        extras.putString("event", "streamer_video_list_subscribe_success");
        extras.putString("videoid", videoId);
        extras.putString("channelid", channelId);
        extras.putInt("isBroadcaster", isBroadcaster ? 1 : 0);
        extras.putInt("state", state ? 1 : 0);
        EventLogger.getInstance().logEvent("success", extras);
    }

    /**
     * Here isliving is written with putLong, so it arrives as a long 1 or 0, while the other
     * isliving values are ints. The duration is a long passed through unchanged.
     */
    public static void liveDetailVideoPlayDuration(String videoId, boolean isLiving, String channelName, long duration) {
        Bundle extras = new Bundle();
        extras.putString("event", "live_detail_video_play_duration");
        extras.putString("videoid", videoId);
        extras.putLong("isliving", isLiving ? 1 : 0);
        extras.putString("channelname", channelName);
        extras.putLong("duration", duration);
        EventLogger.getInstance().logEvent("other", extras);
    }

    /**
     * The duration is stored as a long, unlike the int durations of the multicast events.
     */
    public static void liveFeedDuration(long duration) {
        Bundle extras = new Bundle();
        extras.putString("event", "live_feed_duration");
        extras.putLong("duration", duration);
        EventLogger.getInstance().logEvent("other", extras);
    }
}
