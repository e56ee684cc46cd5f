/*
 * Static helpers, each of which builds a fresh Bundle and sends the same event name and bundle to
 * both Analytics and EventLogger. Button and screen events are logged as "click" or "show" and
 * carry a "page" key, plus a "btn" key for clicks. Outcome events are logged as "success", "fail"
 * or "other" and carry an "event" key instead. Boolean arguments are stored as int 1 or 0, and
 * free-text arguments are passed through unchanged.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class TamagoLiveEvents {

    /**
     * Logged as "show" with only the page, so it counts views of the create page rather than taps.
     */
    public static void logCreatePageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_create");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void logSettingClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_create");
        bundle.putString("btn", "setting");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_create");
        bundle.putString("btn", "title");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logGameCategoryClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_create");
        bundle.putString("btn", "game_category");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Outcome events carry "event" in place of "page" and "btn", and the outcome itself is the
     * logged event name.
     */
    public static void logGameCategoryLoadFail() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_game_category_load_fail");
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    public static void logGameCategorySuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_select_game_category_success");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * The caller's from string is stored unchanged under "source", and a null value is passed on
     * as it is.
     */
    public static void logCloseClick(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_create");
        bundle.putString("btn", "close");
        bundle.putString("source", from);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logStartLiveClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_create");
        bundle.putString("btn", "start_live");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logStartLiveSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_start_live_success");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * Same as the success event, but sent as "fail" and with the caller's cause text under
     * "cause".
     */
    public static void logStartLiveFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_start_live_fail");
        bundle.putString("cause", cause);
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    /**
     * The mobile dialog has its own page value, separate from the create page.
     */
    public static void logMobileDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_start_mobile_dialog");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void logMobileDialogOk() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_start_mobile_dialog");
        bundle.putString("btn", "ok");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logMobileDialogCancel() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_start_mobile_dialog");
        bundle.putString("btn", "cancel");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * This page value differs from the create page. The setting activity in this document always
     * passes false, which logs state 0, and true would log 1.
     */
    public static void logShareClick(boolean pending) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_setting");
        bundle.putString("btn", "share");
        bundle.putInt("state", pending ? 1 : 0);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void logLogoutClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_setting");
        bundle.putString("btn", "logout");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * The confirmation is logged under the logout dialog's page, while the first tap is logged by
     * logLogoutClick under the setting page.
     */
    public static void logLogoutOk() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_logout_dialog");
        bundle.putString("btn", "ok");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Abnormal live states and passive stops are sent under the generic "other" event name and
     * told apart by the "event" value.
     */
    public static void logLiveException(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_live_exception_state");
        bundle.putString("cause", cause);
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    public static void logLiveStoppedPassive() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_live_stop_by_passive");
        Analytics.logBundle("other", bundle);
        EventLogger.getInstance().logEvent("other", bundle);
    }

    /**
     * The new toggle state is logged under "enable", for example true as 1, under the tools dialog
     * page.
     */
    public static void logCameraToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_tools_dialog");
        bundle.putString("btn", "camera");
        bundle.putInt("enable", enable ? 1 : 0);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * The audio toggle uses the same layout as the camera one, differing only in the "btn" value.
     */
    public static void logAudioToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "tamago_live_tools_dialog");
        bundle.putString("btn", "audio");
        bundle.putInt("enable", enable ? 1 : 0);
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }
}
