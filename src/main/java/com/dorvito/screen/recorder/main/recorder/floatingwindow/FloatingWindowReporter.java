/*
 * Sends floating-window recording events to Analytics. Most events are key/value pairs under the
 * "record_details" category, and many of them carry "window" as the value to mark where they came
 * from. Three outcome events about 4 GB limits and error saves go as bundles under "other" with a
 * single "event" key. The context is used only by reportRecordQuality, which reads the current
 * media profile. The two static methods can be called without an instance, which
 * RecordWindowLauncher does. A few methods also forward a success or home-entry event to
 * ReportEvents.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;

import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.FormatUtils;

public class FloatingWindowReporter {
    /**
     * Used only by reportRecordQuality to reach MediaProfiles.
     */
    private final Context context;

    public FloatingWindowReporter(Context context) {
        this.context = context;
    }

    /**
     * Logs the click first and then starts an analytics session.
     */
    void reportMainClick() {
        Analytics.logKeyValue("record_details", "fw_mainc", null);
        Analytics.startSession();
    }

    void reportOpen() {
        Analytics.logKeyValue("record_details", "open", "");
    }

    /**
     * Static so that RecordWindowLauncher can report a start without holding a reporter.
     */
    public static void reportRecordStart() {
        Analytics.logKeyValue("record_details", "record_start", "window");
    }

    void reportScreenshotClick() {
        Analytics.logKeyValue("record_details", "fw_psc", null);
    }

    void reportRecordPause() {
        Analytics.logKeyValue("record_details", "record_pause", "window");
    }

    void reportRucClick() {
        Analytics.logKeyValue("record_details", "fw_ruc", null);
    }

    void reportRecordContinue() {
        Analytics.logKeyValue("record_details", "record_continue", "window");
    }

    void reportRecordStop() {
        Analytics.logKeyValue("record_details", "record_stop", "window");
    }

    /**
     * Static and called from a background thread by RecordWindowLauncher with the package it
     * detected.
     */
    public static void reportAppStart(String packageName) {
        Analytics.logKeyValue("record_details", "record_app_start", packageName);
    }

    void reportAppUsed(String packageName) {
        Analytics.logKeyValue("record_details", "record_app", packageName);
    }

    /**
     * packageNames is one preformatted string and is logged unchanged.
     */
    void reportAppsInRecording(String packageNames) {
        Analytics.logKeyValue("record_details", "record_apps_in_recording", packageNames);
    }

    /**
     * Besides the key/value event, it reports entering the home screen with source
     * "record_window".
     */
    void reportLocalVideos() {
        Analytics.logKeyValue("record_details", "local_videos", "window");
        ReportEvents.clickEnterHome("record_window");
    }

    void reportExit() {
        // The only event here that goes through logKeyValueFlag, passing true as the flag.
        Analytics.logKeyValueFlag("record_details", "exit", "window", true);
    }

    void reportRecordMove() {
        Analytics.logKeyValue("record_details", "record_move", null);
    }

    void reportHide() {
        Analytics.logKeyValue("record_details", "hide", null);
    }

    void reportRecordTime(long time) {
        // The only timed event. The time is passed unchanged as its measure.
        Analytics.logTimed("record_details", "record_time", null, time);
    }

    void reportRecordQuality() {
        Pair<Integer, Integer> p = MediaProfiles.getInstance(context).getVideoResolution();
        int f = MediaProfiles.getInstance(context).getSavedFrameRate();
        int b = MediaProfiles.getInstance(context).getSavedBitrate();
        int a = MediaProfiles.getInstance(context).getAudioSampleRate();
        int vf = MediaProfiles.getInstance(context).getVideoFrameRate();
        int vb = MediaProfiles.getInstance(context).getVideoBitrate();
        // The value is width X height, then saved frame rate, saved bitrate, video frame rate, video
        // bitrate, and audio sample rate last, e.g. "1280X720_30_8000000_30_8000000_44100".
        Analytics.logKeyValue("record_details", "record_quality", p.first + "X" + p.second
                + "_" + f + "_" + b + "_" + vf + "_" + vb
                + "_" + a);
        // After the quality event, the start is also counted as successful through ReportEvents.
        ReportEvents.recordStartSuccess();
    }

    void reportFileNull(int videoUid) {
        // The value reads "reason = " plus the uid, e.g. "reason = 42".
        Analytics.logKeyValue("record_details", "record_file_null", "reason" + " = " + videoUid);
    }

    void reportRecordFinish(int videoId, long duration, long size) {
        // The value joins id, duration and formatted size with underscores and appends "MB" to
        // whatever FormatUtils.formatSize returns, e.g. "7_60000_" + formatted size + "MB".
        Analytics.logKeyValue("record_details", "record_finish", videoId + "_" + duration + "_" +
                FormatUtils.formatSize(size) + "MB");
        ReportEvents.recordStopSuccess();
    }

    void reportSaveOver4g() {
        // Bundle events carry only an "event" string key and are logged under the "other"
        // category.
        Bundle bundle = new Bundle();
        bundle.putString("event", "save_video_success_bt_exceed_4g");
        Analytics.logBundle("other", bundle);
    }

    void reportStopByExceed4g() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "stop_record_by_exceed_4g");
        Analytics.logBundle("other", bundle);
    }

    void reportErrorVideoSaved() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "error_video_save_success");
        Analytics.logBundle("other", bundle);
    }
}
