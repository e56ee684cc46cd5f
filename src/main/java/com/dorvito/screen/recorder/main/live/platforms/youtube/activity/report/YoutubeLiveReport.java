/*
 * Builds analytics events for the YouTube live creation screen, its game search dialog, the
 * time-fix dialog and the Rush Gaming sync prompt. Each static method fills a fresh Bundle with
 * fixed string keys such as page, btn or event, plus the caller's value under platform where one
 * is taken. It then hands the bundle to Analytics.logBundle under an action name like click, show,
 * success or fail. The two Rush Gaming methods also send the same bundle to EventLogger. No state
 * is kept between calls, so they can be made in any order.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class YoutubeLiveReport {

    /**
     * The caller's enter value is logged under the platform key; the page and btn values stay
     * fixed.
     */
    public static void reportGameCategoryClick(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create");
        bundle.putString("btn", "game_category");
        bundle.putString("platform", enter);
        Analytics.logBundle("click", bundle);
    }

    public static void reportGameSearchClick(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "game_search");
        bundle.putString("platform", enter);
        Analytics.logBundle("click", bundle);
    }

    public static void reportSearchResultClick(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "search_result");
        bundle.putString("platform", enter);
        Analytics.logBundle("click", bundle);
    }

    public static void reportHotResultClick(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "hot_result");
        bundle.putString("platform", enter);
        Analytics.logBundle("click", bundle);
    }

    /**
     * Logged as a show action, not a click, even though the result state sits under the btn key.
     */
    public static void reportNoResultShow(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "no_result");
        bundle.putString("platform", enter);
        Analytics.logBundle("show", bundle);
    }

    /**
     * Success events carry an event key in place of page and btn.
     */
    public static void reportGameSelectSuccess(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_selected_game_success");
        bundle.putString("platform", enter);
        Analytics.logBundle("success", bundle);
    }

    public static void reportFixConfusionTimeShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_fix_confusion_time_dialog");
        Analytics.logBundle("show", bundle);
    }

    public static void reportFixConfusionTimeClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_fix_confusion_time_dialog");
        bundle.putString("btn", "fix");
        Analytics.logBundle("click", bundle);
    }

    /**
     * Paired with reportFixConfusionTimeFail: the bundle has the same shape, and only the event
     * string and action name differ.
     */
    public static void reportFixConfusionTimeSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "after_youtube_fix_confusion_time_success_start_live_success");
        Analytics.logBundle("success", bundle);
    }

    public static void reportFixConfusionTimeFail() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "after_youtube_fix_confusion_time_success_start_live_fail");
        Analytics.logBundle("fail", bundle);
    }

    /**
     * Along with reportRushGamingClick, these are the only methods here that also pass the bundle
     * to EventLogger; both sinks get the same bundle and action name.
     */
    public static void reportRushGamingShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "sync_stream_to_rush_gaming");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportRushGamingClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "sync_stream_to_rush_gaming");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }
}
