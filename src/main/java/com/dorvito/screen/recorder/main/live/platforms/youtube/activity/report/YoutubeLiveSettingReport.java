/*
 * Builds analytics events for the YouTube live settings screen: the pause-image picker and dialog,
 * the gift value and withdraw entries, and Rush Gaming download and sync failures. Each static
 * method creates a new Bundle, fills in fixed page, btn, item or event strings plus the caller's
 * arguments, and logs it through Analytics.logBundle. The gift, withdraw, sync-fail and download
 * methods also pass that same bundle to EventLogger. Nothing is stored, so calls are independent
 * of each other.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class YoutubeLiveSettingReport {


    public static void reportPauseImageSettingClick(String enter, boolean copyrightEnable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("platform", enter);
        bundle.putString("btn", "pause_image");
        // The flag is stored inverted as an int: true logs state 0 and false logs state 1. The
        // other two pause-image methods that take the flag use the same mapping.
        bundle.putInt("state", copyrightEnable ? 0 : 1);
        Analytics.logBundle("click", bundle);
    }

    public static void reportPauseImageSelectClick(String enter, boolean copyrightEnable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpick");
        bundle.putString("platform", enter);
        bundle.putString("btn", "live_pause_select");
        bundle.putInt("state", copyrightEnable ? 0 : 1);
        Analytics.logBundle("click", bundle);
    }

    public static void reportPauseImageSetSuccess(String enter, boolean copyrightEnable) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_live_pause_image_set_success");
        bundle.putString("platform", enter);
        bundle.putInt("state", copyrightEnable ? 0 : 1);
        Analytics.logBundle("success", bundle);
    }

    public static void reportPauseImageChangeClick(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pause_image_dialog");
        bundle.putString("platform", enter);
        bundle.putString("btn", "change");
        Analytics.logBundle("click", bundle);
    }

    public static void reportPauseImageResetClick(String enter) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pause_image_dialog");
        bundle.putString("platform", enter);
        bundle.putString("btn", "reset");
        Analytics.logBundle("click", bundle);
    }

    /**
     * Here the caller's string goes under the message key rather than platform, and the float is
     * stored with putFloat, so its fractional part is kept.
     */
    public static void reportGiftValueShow(String enter, float value) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("item", "gitf");
        bundle.putString("message", enter);
        bundle.putFloat("value", value);
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportWithdrawClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", "withdraw");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * A fail event with no arguments, sent to both sinks under the same action name.
     */
    public static void reportGiftValueSyncFail() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "rush_gaming_gift_value_sync_fail");
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    /**
     * Uses the action name other; source is logged as whatever string the caller passes, without
     * any check.
     */
    public static void reportRushGamingDownload(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "download_rush_gaming");
        bundle.putString("source", source);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }
}
