/*
 * Turns each user action on the trim and edit screens into one analytics event, all under the
 * category "trim_details". Every method is static and keeps no state, so callers can use them in
 * any order from wherever the action happens. Most methods send a fixed key through
 * Analytics.logKeyValue, with either no value or a string from the caller. Save success and save
 * failure go through logKeyValueFlag instead. The save duration and the subtitle and speed segment
 * lengths go through logTimed, and reportSaveVideo also fires a second event in ReportEvents.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.report.Analytics;

public class TrimDetailsReport {
    public static void reportVolumePreview() {
        Analytics.logKeyValue("trim_details", "volume_preview", null);
    }

    public static void reportVolumeSave() {
        Analytics.logKeyValue("trim_details", "volume_save", null);
    }

    public static void reportSlider() {
        Analytics.logKeyValue("trim_details", "slider", null);
    }

    public static void reportTrimCancel() {
        Analytics.logKeyValue("trim_details", "trim_cancel", null);
    }

    /**
     * The caller's action becomes the value under the fixed key "preview_video".
     */
    public static void reportPreviewVideo(String action) {
        Analytics.logKeyValue("trim_details", "preview_video", action);
    }

    /**
     * Here the caller's string is the key itself and no value is sent, so each distinct action
     * string shows up as its own key within "trim_details".
     */
    public static void reportTrimAction(String action) {
        Analytics.logKeyValue("trim_details", action, null);
    }

    /**
     * One save click produces two events: this keyed event, which carries vtMode as its value, and
     * the separate ReportEvents.clickVideoSave.
     */
    public static void reportSaveVideo(String vtMode) {
        Analytics.logKeyValue("trim_details", "save_video", vtMode);
        ReportEvents.clickVideoSave();
    }

    public static void reportSaveVideoCancel() {
        Analytics.logKeyValue("trim_details", "save_video_cancel", null);
    }

    /**
     * Uses the flagged form with true, unlike reportSaveGifSuccess, which goes through plain
     * logKeyValue. VideoEditFlow calls this from the cut listener's onFailure callback, after the
     * output has been saved.
     */
    public static void reportSaveVideoSuccess() {
        Analytics.logKeyValueFlag("trim_details", "save_video_suc",
                null, true);
    }

    /**
     * VideoEditFlow calls this from two places: when the cut listener reports an error, and when
     * exporter.start returns a nonzero code that is not retried.
     */
    public static void reportSaveVideoFail() {
        Analytics.logKeyValueFlag("trim_details", "save_video_fail",
                null, true);
    }

    /**
     * millis is the timed amount and vtMode is the value. VideoEditFlow passes "success", "cancel"
     * or "fail" with the milliseconds since the cut listener's onSuccess ran.
     */
    public static void reportTrimSaveTime(long millis, String vtMode) {
        Analytics.logTimed("trim_details", "trim_save_time", vtMode, millis);
    }

    public static void reportAddMusic() {
        Analytics.logKeyValue("trim_details", "add_music", null);
    }

    public static void reportMusicMove() {
        Analytics.logKeyValue("trim_details", "music_move", null);
    }

    public static void reportVolumeMove(String value) {
        Analytics.logKeyValue("trim_details", "volume_move", value);
    }

    /**
     * Maps the toggle to "on" or "off", so this event never carries a null value.
     */
    public static void reportLoopMusic(boolean selected) {
        Analytics.logKeyValue("trim_details", "loop_music", selected ? "on" : "off");
    }

    public static void reportMusicPreview() {
        Analytics.logKeyValue("trim_details", "music_preview", null);
    }

    public static void reportMusicDelete() {
        Analytics.logKeyValue("trim_details", "music_delete", null);
    }

    /**
     * Like reportTrimAction, the caller's from string becomes the key, with no value.
     */
    public static void reportEditAction(String from) {
        Analytics.logKeyValue("trim_details", from, null);
    }

    public static void reportImageRecommendClick(String type) {
        Analytics.logKeyValue("trim_details", "image_recommend_click", type);
    }

    public static void reportImageLocalAdd(String from) {
        Analytics.logKeyValue("trim_details", "image_local_add", from);
    }

    public static void reportImageAdjustOk() {
        Analytics.logKeyValue("trim_details", "image_adjust_ok", null);
    }

    public static void reportBgImageDelete() {
        Analytics.logKeyValue("trim_details", "bg_image_delete", null);
    }

    public static void reportAddSubtitle() {
        Analytics.logKeyValue("trim_details", "add_subtitle", null);
    }

    public static void reportSubtitleOk() {
        Analytics.logKeyValue("trim_details", "subtitle_ok", null);
    }

    public static void reportSubtitleTime() {
        Analytics.logKeyValue("trim_details", "subtitle_time", null);
    }

    /**
     * Shares the key "subtitle_change" with reportSubtitleChange; the two differ only in the
     * value, "edit" here and "subtitle" there.
     */
    public static void reportSubtitleEdit() {
        Analytics.logKeyValue("trim_details", "subtitle_change", "edit");
    }

    public static void reportSubtitleChange() {
        Analytics.logKeyValue("trim_details", "subtitle_change", "subtitle");
    }

    public static void reportSubtitleSlider() {
        Analytics.logKeyValue("trim_details", "subtitle_slider", null);
    }

    public static void reportSubtitleDelete() {
        Analytics.logKeyValue("trim_details", "subtitle_delete", null);
    }

    public static void reportSubtitleAdjust() {
        Analytics.logKeyValue("trim_details", "subtitle_adjust", null);
    }

    public static void reportSubtitleColor() {
        Analytics.logKeyValue("trim_details", "subtitle_color", null);
    }

    public static void reportSubtitleMove() {
        Analytics.logKeyValue("trim_details", "subtitle_move", null);
    }

    public static void reportSubtitleNumber(String type) {
        Analytics.logKeyValue("trim_details", "subtitle_number", type);
    }

    /**
     * The length is endTs - startTs, for example 4000 - 1500 = 2500. The order is not checked, so
     * a start after the end yields a negative amount.
     */
    public static void reportSubtitleLength(long startTs, long endTs) {
        Analytics.logTimed("trim_details", "subtitle_length", null, endTs - startTs);
    }

    public static void reportVideoSlide(String slide) {
        Analytics.logKeyValue("trim_details", "video_slide", slide);
    }

    public static void reportRotateClick() {
        Analytics.logKeyValue("trim_details", "rotate_click", null);
    }

    public static void reportWatermarkDelete() {
        Analytics.logKeyValue("trim_details", "watermark_delete", null);
    }

    public static void reportMusicVideoSlider() {
        Analytics.logKeyValue("trim_details", "music_video_slider", null);
    }

    public static void reportMusicVideoNumber(String time) {
        Analytics.logKeyValue("trim_details", "music_video_number", time);
    }

    public static void reportCropAdjust() {
        Analytics.logKeyValue("trim_details", "crop_adjust", null);
    }

    public static void reportCropMove() {
        Analytics.logKeyValue("trim_details", "crop_move", null);
    }

    public static void reportSliderClick() {
        Analytics.logKeyValue("trim_details", "slider_click", null);
    }

    public static void reportGifSlider() {
        Analytics.logKeyValue("trim_details", "gif_slider", null);
    }

    public static void reportGifSliderClick() {
        Analytics.logKeyValue("trim_details", "gif_slider_click", null);
    }

    public static void reportSaveGifCancel() {
        Analytics.logKeyValue("trim_details", "save_gif_cancel", null);
    }

    /**
     * Sent through plain logKeyValue, not the flagged form that reportSaveVideoSuccess uses.
     */
    public static void reportSaveGifSuccess() {
        Analytics.logKeyValue("trim_details", "save_gif_suc", null);
    }

    public static void reportFullPlayer() {
        Analytics.logKeyValue("trim_details", "full_player", null);
    }

    public static void reportConfirmVideo(String type) {
        Analytics.logKeyValue("trim_details", "confirm_video", type);
    }

    public static void reportEditPage() {
        Analytics.logKeyValue("trim_details", "edit_page", null);
    }

    /**
     * Like the other intro/outro methods below, this passes the caller's type string through
     * unchanged as the value.
     */
    public static void reportIntroOutroEdit(String type) {
        Analytics.logKeyValue("trim_details", "introoutro_edit", type);
    }

    public static void reportIntroOutroDelete(String type) {
        Analytics.logKeyValue("trim_details", "introoutro_delete", type);
    }

    public static void reportIntroTabShow() {
        Analytics.logKeyValue("trim_details", "intro_tab_show", null);
    }

    public static void reportOutroTabShow() {
        Analytics.logKeyValue("trim_details", "outro_tab_show", null);
    }

    public static void reportIntroOutroLocalAdd(String type) {
        Analytics.logKeyValue("trim_details", "introoutro_local_add", type);
    }

    public static void reportIntroOutroAdjustOk(String type) {
        Analytics.logKeyValue("trim_details", "introoutro_adjust_ok", type);
    }

    public static void reportIntroOutroImageDelete(String type) {
        Analytics.logKeyValue("trim_details", "introoutro_image_delete", type);
    }

    public static void reportIntroChoose(String id) {
        Analytics.logKeyValue("trim_details", "intro_choose", id);
    }

    public static void reportOutroChoose(String id) {
        Analytics.logKeyValue("trim_details", "outro_choose", id);
    }

    public static void reportIntroOutroPreview() {
        Analytics.logKeyValue("trim_details", "introoutro_preview", null);
    }

    public static void reportSpeedVideoSlider() {
        Analytics.logKeyValue("trim_details", "speed_video_slider", null);
    }

    public static void reportSpeedClick() {
        Analytics.logKeyValue("trim_details", "speed_click", null);
    }

    public static void reportSpeedSlide() {
        Analytics.logKeyValue("trim_details", "speed_slide", null);
    }

    public static void reportSpeedTime() {
        Analytics.logKeyValue("trim_details", "speed_time", null);
    }

    public static void reportSpeedOk() {
        Analytics.logKeyValue("trim_details", "speed_ok", null);
    }

    public static void reportSpeedNumber(String type) {
        Analytics.logKeyValue("trim_details", "speed_number", type);
    }

    public static void reportSpeedDelete() {
        Analytics.logKeyValue("trim_details", "speed_delete", null);
    }

    /**
     * Same subtraction as reportSubtitleLength, under the key "speed_length"; for example startTs
     * 200 and endTs 950 give 750.
     */
    public static void reportSpeedLength(long startTs, long endTs) {
        Analytics.logTimed("trim_details", "speed_length", null, endTs - startTs);
    }
}
