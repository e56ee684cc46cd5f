/*
 * Sends user actions from the local videos list to Analytics, all under the "local_details" key
 * with an event name and an optional value. Most methods log one fixed event. The card-source pair
 * keeps state: putCardSource stores a source string for each CardItem when the loaders build cloud
 * cards, and reportCardSource emits it once later. A repair failure is logged both as a key-value
 * event and through Analytics.logError as a RepairException.
 */
package com.dorvito.screen.recorder.main.videos.local;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.loader.CardItem;
import com.dorvito.screen.recorder.media.mp4repair.util.RepairException;
import com.dorvito.screen.recorder.report.Analytics;

import java.util.HashMap;
import java.util.Map;

public class LocalReporter {

    /**
     * Keyed by CardItem identity, because CardItem does not override equals or hashCode. An entry
     * stays until reportCardSource consumes it.
     */
    private static Map<CardItem, String> cardSources = new HashMap<>();

    /**
     * The caller's value becomes the event name, and no extra value is sent.
     */
    public static void reportEvent(String value) {
        Analytics.logKeyValue("local_details", value, null);
    }

    public static void reportVideoClick() {
        Analytics.logKeyValue("local_details", "video_click", "local");
    }

    public static void reportShareClick() {
        Analytics.logKeyValue("local_details", "share_click", "local");
    }

    public static void reportShare(String shareTo) {
        Analytics.logKeyValue("local_details", "share", shareTo);
    }

    public static void reportLocalDelete() {
        Analytics.logKeyValue("local_details", "local_delete", "local");
    }

    public static void reportDeleteSuccess() {
        Analytics.logKeyValue("local_details", "local_delete_success", "local");
    }

    public static void reportDeleteFail() {
        Analytics.logKeyValue("local_details", "local_delete_fail", "local");
    }

    public static void reportRename() {
        Analytics.logKeyValue("local_details", "rename", null);
    }

    public static void reportRenameConfirm() {
        Analytics.logKeyValue("local_details", "rename_confirm", null);
    }

    public static void reportVideoBannerClick(String from) {
        Analytics.logKeyValue("local_details", "vid_banner_click", from);
    }

    public static void reportVideoBannerShareClick() {
        Analytics.logKeyValue("local_details", "vid_banner_shareclick", "homepage");
    }

    public static void reportVideoBannerShare(String value) {
        Analytics.logKeyValue("local_details", "vid_banner_share", value);
    }

    /**
     * Also calls ReportEvents.clickImageBanner, so one image banner click is reported through two
     * paths.
     */
    public static void reportPicBannerClick(String value) {
        Analytics.logKeyValue("local_details", "pic_banner_click", value);
        ReportEvents.clickImageBanner();
    }

    public static void reportVideoPress() {
        Analytics.logKeyValue("local_details", "video_press", null);
    }

    public static void reportDeleteMulti() {
        Analytics.logKeyValue("local_details", "local_delete_multi", null);
    }

    public static void reportCheckboxNumber(String value) {
        Analytics.logKeyValue("local_details", "video_checkbox_number", value);
    }

    /**
     * Called by the cloud card loaders on the loading thread. A later put for the same item
     * replaces its earlier source.
     */
    public static void putCardSource(CardItem item, String source) {
        cardSources.put(item, source);
    }

    /**
     * Reports at most once per item: the entry is removed after logging, so a second call logs
     * nothing. A missing or empty source logs nothing and leaves any stored entry in place; e.g.
     * an image card with only a send action.
     */
    public static void reportCardSource(CardItem item, String action) {
        String source = cardSources.get(item);
        if (!TextUtils.isEmpty(source)) {
            Analytics.logKeyValue("local_details", action, source);
            cardSources.remove(item);
        }
    }

    public static void reportRepairClick() {
        Analytics.logKeyValue("local_details", "repair_click", null);
    }

    public static void reportRepairHorizontal() {
        Analytics.logKeyValue("local_details", "repair_horizontal", null);
    }

    public static void reportRepairVertical() {
        Analytics.logKeyValue("local_details", "repair_vertical", null);
    }

    public static void reportRepairDelete() {
        Analytics.logKeyValue("local_details", "repair_delete", null);
    }

    public static void reportCorruptedDelete() {
        Analytics.logKeyValue("local_details", "corrupted_delete", null);
    }

    public static void reportRepairCancel() {
        Analytics.logKeyValue("local_details", "repair_cancel", null);
    }

    public static void reportRepairAgain() {
        Analytics.logKeyValue("local_details", "repair_again", null);
    }

    public static void reportRepairFinish() {
        Analytics.logKeyValue("local_details", "repair_finish", null);
    }

    /**
     * A null exception logs nothing. The value joins the video name, the message and the cause's
     * message with underscores, using the class name wherever a message is null; e.g. name clip,
     * message bad box and no cause give clip_bad box.
     */
    public static void reportRepairFail(String videoName, Exception e) {
        if (e == null) {
            return;
        }
        Throwable cause = e.getCause();
        Analytics.logKeyValue("local_details", "repair_fail", videoName + "_" +
                (e.getMessage() == null ? e.getClass().getName() : e.getMessage()) +
                (cause == null ? "" : "_" + (cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage())));

        // Any other exception type is wrapped with the message Repair error, so every error logged
        // here has the RepairException type.
        if (e instanceof RepairException) {
            Analytics.logError(e);
        } else {
            Analytics.logError(new RepairException("Repair error", e));
        }
    }


    public static void reportMenuClick() {
        Analytics.logKeyValue("local_details", "menu_click", null);
    }

}
