/*
 * Sends analytics events for the RTMP screens: the edit page, the launch page, the settings page,
 * server management and a support dialog. Each method builds a new Bundle with a "page" name, an
 * optional "btn" and context fields, then logs it under an event name ("show", "click", "success"
 * or "fail"). Most methods send the same event name and bundle to both Analytics and EventLogger.
 * The support dialog, help and shortcut events go only to Analytics, and the drawing toggles use
 * Analytics.logValue without a bundle.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.settings;

import android.os.Bundle;

import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;

public class RtmpReporter {

    /**
     * The caller's source string is passed through unchanged, so a null source is logged as given.
     */
    public static void reportEditPageShow(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_edit");
        bundle.putString("source", source);
        // Every method that also logs to EventLogger tags its bundle with the same "region" value;
        // the Analytics-only bundle methods further down omit it.
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    /**
     * Logged as "success" with btn "server_edit_save", so the save button is told apart from the
     * plain page show event, which has no btn.
     */
    public static void reportEditSaveSuccess(String source, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_edit");
        bundle.putString("btn", "server_edit_save");
        bundle.putString("source", source);
        bundle.putString("message", msg);
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);

    }

    public static void reportLaunchPageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_launch");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportStartClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_launch");
        bundle.putString("btn", "rtmp_start");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportStartCancelClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_launch");
        bundle.putString("btn", "rtmp_start_cancel");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Uses the same page and btn as reportStartClick, so start click, success and fail line up by
     * their event name alone.
     */
    public static void reportStartSuccess(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_launch");
        bundle.putString("btn", "rtmp_start");
        bundle.putString("message", msg);
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * The failure reason goes under the key "cause", next to the caller's message, so one failed
     * start carries both strings.
     */
    public static void reportStartFail(String msg, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_launch");
        bundle.putString("btn", "rtmp_start");
        bundle.putString("message", msg);
        bundle.putString("cause", reason);
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("fail", bundle);
        EventLogger.getInstance().logEvent("fail", bundle);
    }

    public static void reportSettingPageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_setting");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportServerManageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_server_manage");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("show", bundle);
        EventLogger.getInstance().logEvent("show", bundle);
    }

    public static void reportAddServerClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_server_manage");
        bundle.putString("btn", "add_server");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportSwitchServerClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_server_manage");
        bundle.putString("btn", "switch_server");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportEditServerClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_server_manage");
        bundle.putString("btn", "edit_server");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Shares its btn with reportDeleteServerSuccess below; only the event name ("click" or
     * "success") tells a tap apart from a completed delete.
     */
    public static void reportDeleteServerClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_server_manage");
        bundle.putString("btn", "delete_server");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    public static void reportDeleteServerSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_server_manage");
        bundle.putString("btn", "delete_server");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("success", bundle);
        EventLogger.getInstance().logEvent("success", bundle);
    }

    /**
     * Uses its own btn value, so deleting the last remaining server is counted apart from ordinary
     * deletes.
     */
    public static void reportDeleteLastServerClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_server_manage");
        bundle.putString("btn", "delete_last_server");
        bundle.putString("region", "gpspecial");
        Analytics.logBundle("click", bundle);
        EventLogger.getInstance().logEvent("click", bundle);
    }

    /**
     * Both drawing toggles pass three fixed strings to Analytics.logValue, differing only in
     * "draw_open" or "draw_close", and send nothing to EventLogger.
     */
    public static void reportDrawOpen() {
        Analytics.logValue("live_details", "draw_open", "Rtmp");
    }

    public static void reportDrawClose() {
        Analytics.logValue("live_details", "draw_close", "Rtmp");
    }

    /**
     * Support dialog bundles record "rtmp_edit" as their source and carry no region field.
     */
    public static void reportSupportDialogShow(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_support_dialog");
        bundle.putString("source", "rtmp_edit");
        bundle.putString("platform", platform);
        Analytics.logBundle("show", bundle);
    }

    public static void reportUseRtmpClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_support_dialog");
        bundle.putString("source", "rtmp_edit");
        bundle.putString("btn", "use_rtmp");
        Analytics.logBundle("click", bundle);
    }

    public static void reportLoginClick(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_support_dialog");
        bundle.putString("source", "rtmp_edit");
        bundle.putString("platform", platform);
        bundle.putString("btn", "login");
        Analytics.logBundle("click", bundle);
    }

    /**
     * Logs only page and btn, with no source or region.
     */
    public static void reportLiveHelpClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_edit");
        bundle.putString("btn", "rtmp_live_help");
        Analytics.logBundle("click", bundle);
    }

    /**
     * The two shortcut paste methods share the btn "shortcut_paste" and differ only in the event
     * name, "click" or "show"; shortcut_delete is logged as a click.
     */
    public static void reportShortcutDelete(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_edit");
        bundle.putString("btn", "shortcut_delete");
        bundle.putString("source", source);
        Analytics.logBundle("click", bundle);
    }

    public static void reportShortcutPasteClick(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_edit");
        bundle.putString("btn", "shortcut_paste");
        bundle.putString("source", source);
        Analytics.logBundle("click", bundle);
    }

    public static void reportShortcutPasteShow(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "rtmp_edit");
        bundle.putString("btn", "shortcut_paste");
        bundle.putString("source", source);
        Analytics.logBundle("show", bundle);

    }
}
