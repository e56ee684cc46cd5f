/*
 * Lists each place an ad can appear, each with a string key and the canonical name of its activity
 * class. The activity name is empty for NULL and for the watermark placement. toString returns the
 * key, so logging or concatenating a placement prints the key. isScreenVideoAd is true only for
 * the play and record placements, not for edit.
 */
package com.dorvito.screen.recorder.main.advertisement.slot;

import com.dorvito.screen.recorder.main.player.PlayerActivity;
import com.dorvito.screen.recorder.main.scene.result.RecordResultActivity;
import com.dorvito.screen.recorder.main.videos.DuVideoEditResultActivity;

public enum AdPlacement {
    NULL("NULL", ""),
    /**
     * getKey supplies this key to AdProvider log lines.
     */
    RECORD_RESULT_NATIVE_AD("result_dialog_dap_ad", RecordResultActivity.class.getCanonicalName()),
    VIDEO_EDIT_RESULT_NATIVE_AD("video_edit_result_dap_ad", DuVideoEditResultActivity.class.getCanonicalName()),
    RECORD_WATERMARK_REMOVE_VIDEO_AD("watermark_ad", ""),
    SCREEN_VIDEO_PLAY_AD("local_player_interstitial_ads", PlayerActivity.class.getCanonicalName()),
    SCREEN_VIDEO_RECORD_AD("record_result_interstitial_ads", PlayerActivity.class.getCanonicalName()),
    SCREEN_VIDEO_EDIT_AD("video_edit_interstitial_ads", DuVideoEditResultActivity.class.getCanonicalName());

    private final String key;
    private final String activityName;

    AdPlacement(final String key, String activityName) {
        this.key = key;
        this.activityName = activityName;
    }

    public String getKey() {
        return key;
    }

    public String getActivityName() {
        return activityName;
    }

    @Override
    public String toString() {
        return getKey();
    }

    public boolean isScreenVideoAd() {
        // SCREEN_VIDEO_EDIT_AD is left out, so it returns false.
        if (this == SCREEN_VIDEO_PLAY_AD || this == SCREEN_VIDEO_RECORD_AD) {
            return true;
        }
        return false;
    }
}
