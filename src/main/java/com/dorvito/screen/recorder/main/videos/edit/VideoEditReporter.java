/*
 * Turns editor interactions into analytics events: each static method builds a fresh Bundle of
 * fixed key/value strings, plus any arguments, and hands it to Analytics.logBundle under one event
 * name such as "click", "show", "success", "other" or "media_info". The methods share no state and
 * need no call order, so each call stands alone and logs exactly one event.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import android.os.Bundle;
import com.dorvito.screen.recorder.report.Analytics;

public class VideoEditReporter {
    /**
     * Groups a music-format failure under the "media_info" event, tagged by the
     * "add_music_format_error" trigger point; all four arguments go into the Bundle unchanged, and
     * a null argument is simply stored as a null value.
     */
    public static void reportAddMusicFormatError(String name, String mimeType, String errorType, String error) {
        Bundle b = new Bundle();
        b.putString("trigger_point", "add_music_format_error");
        b.putString("name", name);
        b.putString("mime", mimeType);
        b.putString("type", errorType);
        b.putString("error_msg", error);
        Analytics.logBundle("media_info", b);
    }

    public static void reportAddImageEntranceClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit");
        b.putString("btn", "add_image_entrance");
        Analytics.logBundle("click", b);
    }

    /**
     * The add-image page methods below differ only in their "btn" value, so a new button needs
     * just a new method with its own button string.
     */
    public static void reportAddImageClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "add_image");
        Analytics.logBundle("click", b);
    }

    public static void reportSelectImageClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "select_image");
        Analytics.logBundle("click", b);
    }

    public static void reportDeleteImageClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "delete_image");
        Analytics.logBundle("click", b);
    }

    public static void reportAdjustSizeClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "adjust_size");
        Analytics.logBundle("click", b);
    }

    public static void reportAdjustLocationClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "adjust_location");
        Analytics.logBundle("click", b);
    }

    public static void reportAdjustDurationClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "adjust_duration");
        Analytics.logBundle("click", b);
    }

    /**
     * Uses its own page value because this click comes from the adjust dialog rather than the
     * add-image page.
     */
    public static void reportAdjustOkClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image_adjust_dialog");
        b.putString("btn", "adjust_ok");
        Analytics.logBundle("click", b);
    }

    public static void reportTimeSliderClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "time_slider");
        Analytics.logBundle("click", b);
    }

    public static void reportAddedImageClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_image");
        b.putString("btn", "added_image");
        Analytics.logBundle("click", b);
    }

    /**
     * Unlike the other clicks, this one carries an int "value", so a call with size 3 logs value 3
     * next to item "add_image".
     */
    public static void reportSaveAddImageClick(int size) {
        Bundle b = new Bundle();
        b.putString("page", "video_edit");
        b.putString("btn", "save");
        b.putString("item", "add_image");
        b.putInt("value", size);
        Analytics.logBundle("click", b);
    }

    /**
     * This and the next method log the same page and button keys; only the event name ("show"
     * versus "click") tells the two apart.
     */
    public static void reportNotFindMessageShow() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_music");
        b.putString("btn", "not_find_message");
        Analytics.logBundle("show", b);
    }

    public static void reportNotFindMessageClick() {
        Bundle b = new Bundle();
        b.putString("page", "video_edit_add_music");
        b.putString("btn", "not_find_message");
        Analytics.logBundle("click", b);
    }

    /**
     * Sends no page or button, only an "event" key, under the "success" event name.
     */
    public static void reportSelectMusicByNotFindMsgSuccess() {
        Bundle b = new Bundle();
        b.putString("event", "select_music_by_click_not_find_msg");
        Analytics.logBundle("success", b);
    }

    /**
     * Stores the path string unchanged under "value" for the "other" event.
     */
    public static void reportUserSelectedMusicPath(String musicPath) {
        Bundle b = new Bundle();
        b.putString("event", "user_selected_music_path");
        b.putString("value", musicPath);
        Analytics.logBundle("other", b);
    }
}
