/*
 * Sends a one-time "show" analytics event for each live video id, passing the same video fields to
 * both Analytics and ReportEvents. A static map remembers which ids were already reported. The map
 * is created on the first report and dropped by clearReported, so after a clear every id can be
 * reported again.
 */
package com.dorvito.screen.recorder.main.videos.live;

import android.os.Bundle;

import appstacks.message.R;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.report.Analytics;

import java.util.HashMap;
import java.util.Map;

public class LiveExposureTracker {
    /**
     * Maps each reported video id to true. It is null before the first report and again after
     * clearReported; reportExposure checks only whether a key exists.
     */
    private static Map<String, Boolean> reportedItems;

    public static void reportExposure(LiveVideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }

        if (reportedItems == null) {
            reportedItems = new HashMap<>();
        }
        String videoId = videoInfo.videoId;
        // An id that is already present ends the call, so repeated exposures of the same item
        // between clears send nothing.
        if (reportedItems.get(videoId) != null) {
            return;
        }

        String language = DuRecorderApplication.getAppContext().getString(R.string.Theme_AppCompat_Light_Dialog_Alert);
        Bundle params = new Bundle();
        params.putString("page", "live_feed_page");
        params.putString("item", "liveitem");
        params.putString("videoid", videoInfo.videoId);
        params.putString("language", language);
        params.putLong("gameid", videoInfo.channel.gameId);
        params.putInt("isliving", videoInfo.isLiving ? 1 : 0);
        params.putString("channelname", videoInfo.channel.name);

        Analytics.logBundle("show", params);
        // The id is recorded only after logBundle returns, so the map never holds an id whose
        // Analytics event was not attempted.
        reportedItems.put(videoId, true);

        ReportEvents.showLiveItem(videoInfo.videoId, language, videoInfo.channel.gameId, videoInfo.isLiving,
                videoInfo.channel.name);
    }

    public static void clearReported() {
        if (reportedItems != null) {
            reportedItems.clear();
            // Setting the field to null, not just clearing it, makes reportExposure rebuild the
            // map on its next call.
            reportedItems = null;
        }
    }
}
