/*
 * Sends watermark personalization analytics events, each as one Analytics.reportEvent call. Each
 * call uses the fixed category settings_details, an action name starting with per_watermark_, and
 * the caller's tag as the label. The methods keep no state and differ only in the action name, so
 * they can be called from any screen in any order. The image edit screen passes live or record as
 * the tag, chosen from the current WatermarkSettings mode.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize;

import com.dorvito.screen.recorder.report.Analytics;

public class WatermarkReporter {

    /**
     * Every method below has this shape; a new event needs only a new action string, and renaming
     * one changes the event that Analytics receives.
     */
    public static void reportClick(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_click", tag);
    }

    public static void reportRecordOn(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_record_on", tag);
    }

    public static void reportRecordOff(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_record_off", tag);
    }

    public static void reportAddText(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_add_text", tag);
    }

    public static void reportAddImage(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_add_image", tag);
    }

    public static void reportPreviewSwitch(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_preview_switch", tag);
    }

    public static void reportFullscreen(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_fullscreen", tag);
    }

    public static void reportMove(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_move", tag);
    }

    public static void reportTextEnter(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_text_enter", tag);
    }

    public static void reportTextOk(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_text_ok", tag);
    }

    public static void reportTextEdit(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_text_edit", tag);
    }

    public static void reportTextColor(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_text_color", tag);
    }

    public static void reportTextSize(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_text_size", tag);
    }

    /**
     * Sent by the image edit screen when a picked image replaces the current one, after the picker
     * returns.
     */
    public static void reportImageChoose(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_image_choose", tag);
    }

    public static void reportImageEdit(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_image_edit", tag);
    }

    /**
     * Sent once when a drag on the size seek bar begins, not for each progress step.
     */
    public static void reportImageSize(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_image_size", tag);
    }

    public static void reportDelete(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_delete", tag);
    }

    public static void reportDeleteOk(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_delete_ok", tag);
    }

    /**
     * These two carry live or record in the action name itself, yet still take a tag.
     */
    public static void reportNumberLive(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_number_live", tag);
    }

    public static void reportNumberRecord(String tag) {
        Analytics.reportEvent("settings_details", "per_watermark_number_record", tag);
    }

}
