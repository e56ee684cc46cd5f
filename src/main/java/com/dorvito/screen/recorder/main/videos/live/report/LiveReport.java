/*
 * Static helpers that send live-watching analytics events. Most methods pass a fixed action and an
 * optional label to logWatchEvent, which sends them under the "live_watch" category with a force
 * flag. Result events such as load success or failure mostly pass true, while user actions go
 * through logWatchEventDefault with false. A few methods also notify ReportEvents, send numbers
 * through Analytics.reportValue or build a Bundle for Analytics.reportBundle. The banner methods
 * also send their Bundle to EventLogger.
 */
package com.dorvito.screen.recorder.main.videos.live.report;

import android.os.Bundle;

import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.report.Analytics;

public class LiveReport {

    /**
     * Also notifies ReportEvents, so a feed show is recorded through both paths.
     */
    public static void reportFeedShow() {
        logWatchEventDefault("live_feed_show", null);
        ReportEvents.showLiveFeed();
    }

    /**
     * The game name is the label; this event is not forced.
     */
    public static void reportGameShow(String gameName){
        logWatchEventDefault("live_game_show", gameName);
    }


    public static void reportVideoClick(String channelId) {
        logWatchEventDefault("live_video_click", channelId);
    }

    public static void reportFeedLoadSuccess() {
        logWatchEvent("live_feed_load_suc", null, true);
    }

    /**
     * The error text becomes the label of a forced event.
     */
    public static void reportFeedLoadFail(String error) {
        logWatchEvent("live_feed_load_fail", error, true);
    }


    public static void reportFeedLoadMore() {
        logWatchEventDefault("live_feed_load_more", null);
    }


    public static void reportFeedRefresh() {
        logWatchEventDefault("live_feed_refresh", null);
    }


    public static void reportFeedRetry() {
        logWatchEventDefault("live_feed_retry", null);
    }


    /**
     * Sent both as a forced live_watch event and through ReportEvents.
     */
    public static void reportVideoLoadSuccess() {
        logWatchEvent("live_video_load_suc", null, true);
        ReportEvents.liveDetailVideoLoadSuccess();
    }


    /**
     * The same error string is both the event label and the ReportEvents argument.
     */
    public static void reportVideoLoadFail(String error) {
        logWatchEvent("live_video_load_fail", error, true);
        ReportEvents.liveDetailVideoLoadFail(error);
    }


    public static void reportPageLoadSuccess() {
        logWatchEvent("live_page_load_suc", null, true);
    }


    public static void reportPageLoadFail(String error) {
        logWatchEvent("live_page_load_fail", error, true);
    }


    /**
     * Unlike reportVideoLoadFail, this is not forced and goes only to Analytics.
     */
    public static void reportVideoRetry(String error) {
        logWatchEventDefault("live_video_retry", error);
    }


    public static void reportPageRetry() {
        logWatchEventDefault("live_page_retry", null);
    }


    public static void reportVideoShareClick() {
        logWatchEventDefault("live_video_share_click", null);
        ReportEvents.clickLiveDetailShare();
    }


    public static void reportVideoShare(String platform) {
        logWatchEventDefault("live_video_share", platform);
    }


    /**
     * Logged when a subscribe is attempted; success and failure are reported separately as forced
     * events.
     */
    public static void reportSubscribe(String channelId) {
        logWatchEventDefault("live_subscribe", channelId);
    }


    public static void reportSubscribeSuccess() {
        logWatchEvent("live_subscribe_suc", null, true);
    }


    /**
     * The label joins four parts with underscores. For example, ("c1", "v9", "Game", true) gives
     * "c1_v9_Game_0". The last part is "0" for a YouTube video and "1" otherwise.
     */
    public static void reportSubscribeSuccessNew(String channelId, String videoId, String videoName, boolean isYouTubeVideo) {
        // A null channel id is replaced by a fixed placeholder so the label still starts with a
        // channel field; a null videoId or videoName is appended as "null".
        if (null == channelId) {
            channelId = "00000000000";
        }
        logWatchEvent("live_subscribe_suc_new",
                new StringBuilder()
                        .append("")
                        .append(channelId).append("_")
                        .append(videoId).append("_")
                        .append(videoName).append("_")
                        .append(isYouTubeVideo ? "0" : "1").toString(),
                true);
    }


    public static void reportSubscribeFail() {
        logWatchEvent("live_subscribe_fail", null, true);
    }



    public static void reportUnsubscribe(String channelId) {
        logWatchEventDefault("live_unsubscribe", channelId);
    }



    public static void reportUnsubscribeSuccess() {
        logWatchEvent("live_unsubscribe_suc", null, true);
    }



    public static void reportUnsubscribeFail() {
        logWatchEvent("live_unsubscribe_fail", null, true);
    }



    public static void reportCommentEnter(String channelId) {
        logWatchEventDefault("live_comment_enter", channelId);
    }



    public static void reportCommentSend(String channelId) {
        logWatchEventDefault("live_comment_send", channelId);
    }



    /**
     * Not forced, unlike the matching failure events below.
     */
    public static void reportCommentSendSuccess(String channelId) {
        logWatchEventDefault("live_comment_send_suc", channelId);
    }



    public static void reportCommentSendFailDefault(String channelId) {
        // The label is the channel id plus a fixed suffix, e.g. "c1_send fail"; a null id gives
        // "null_send fail" through string concatenation.
        logWatchEvent("live_comment_send_fail", channelId + "_send fail", true);
    }



    public static void reportCommentSendFail(String channelId, String error) {
        // The label is the channel id and the error joined by an underscore, e.g. "c1_timeout".
        logWatchEvent("live_comment_send_fail", channelId + "_" + error, true);
    }



    public static void reportCommentReply() {
        logWatchEventDefault("live_comment_reply", null);
    }



    public static void reportCommentDelete() {
        logWatchEventDefault("live_comment_delete", null);
    }



    public static void reportCommentMore() {
        logWatchEventDefault("live_comment_more", null);
    }



    public static void reportPlayDuration(String channelId, long duration) {
        // Sent as a numeric value with the channel id as label, not as a plain event.
        Analytics.reportValue("live_watch", "live_play_duration", channelId, duration);
    }



    public static void reportFullscreen() {
        logWatchEventDefault("live_fullscreen", null);


    }


    /**
     * Entry point for unforced live_watch events.
     */
    public static void logWatchEventDefault(String action, String label) {
        logWatchEvent(action, label, false);
    }


    /**
     * Every logWatchEventDefault call ends here; the force flag is passed to Analytics.reportEvent
     * as given.
     */
    public static void logWatchEvent(String action, String label, boolean force) {
        Analytics.reportEvent("live_watch", action, label, force);
    }

    // donate
    public static void reportDonateWatchClick(String channelId) {
        logWatchEventDefault("donate_watch_click", channelId);
    }

    public static void reportDonatePageLoadSuccess() {
        logWatchEvent("donate_page_load_suc", null, true);
    }

    public static void reportDonatePageLoadFail(String errorMsg) {
        logWatchEvent("donate_page_load_fail", errorMsg, true);
    }

    public static void reportDonationPaySuccess() {
        // The label is the fixed string "recorder", not a value from the caller.
        logWatchEvent("donation_pay_suc", "recorder", true);
    }

    public static void reportFeedWindowClick() {
        // Uses the live_details category rather than live_watch, and also tells ReportEvents which
        // page the click came from.
        Analytics.reportAction("live_details", "live_window_click", "feed");
        ReportEvents.clickLive("live_feed_page");

    }


    public static void reportCommentShow(String channel) {
        // Sent with reportAction rather than logWatchEvent, so no force flag applies.
        Analytics.reportAction("live_watch", "live_comment_show", channel);
    }

    public static void reportFeedDuration(long duration, String channelId) {
        Analytics.reportValue("live_watch", "live_feed_duration", channelId, duration);
    }

    public static void reportFeedPicDuration(long duration) {
        // No label is attached, unlike reportFeedDuration.
        Analytics.reportValue("live_watch", "live_feed_pic_duration", null, duration);
    }

    public static void reportFeedLoadDuration(long duration) {
        // The duration goes into a Bundle under "timing", and the event name carries its meaning;
        // reportVideoLoadDuration has the same shape.
        Bundle param = new Bundle();
        param.putLong("timing", duration);
        Analytics.reportBundle("live_feed_load_duration", param);

    }

    public static void reportVideoLoadDuration(long duration) {
        Bundle param = new Bundle();
        param.putLong("timing", duration);
        Analytics.reportBundle("live_video_load_duration", param);

    }

    public static void reportFeedLoadCard(String gameName, int gameId, int broadcasterCount) {
        // Each field gets its own key, so the values keep their types: the name as a string, and
        // the id and count as ints.
        Bundle param = new Bundle();
        param.putString("gameName", gameName);
        param.putInt("gameId", gameId);
        param.putInt("broadcasterCount", broadcasterCount);
        Analytics.reportBundle("live_feed_load_card", param);
    }

    public static void reportFeedBannerShow(String gameName) {
        // Fixed page and item keys mark the feed banner, and the game name goes under "message";
        // reportFeedBannerClick builds the same Bundle for a click.
        Bundle param = new Bundle();
        param.putString("page", "live_feed_page");
        param.putString("item", "banner");
        param.putString("message", gameName);
        Analytics.reportBundle("show", param);
        // The same Bundle is logged a second time, under the same event name, through EventLogger.
        com.dorvito.screen.recorder.report.EventLogger.getInstance().logEvent("show",param);
    }

    public static void reportFeedBannerClick(String gameName) {
        Bundle param = new Bundle();
        param.putString("page", "live_feed_page");
        param.putString("item", "banner");
        param.putString("message", gameName);
        Analytics.reportBundle("click", param);
        com.dorvito.screen.recorder.report.EventLogger.getInstance().logEvent("click",param);
    }

}
