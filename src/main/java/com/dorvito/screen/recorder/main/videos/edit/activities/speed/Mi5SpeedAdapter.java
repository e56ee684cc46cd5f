/*
 * Starts a separate VideoDecoder on the given video only on device models whose lowercase model
 * string contains both "mi" and "5". It does so only while the project holds speed entries and the
 * player reports flag 8. Callers pass fresh state to applySpeedAdaptation on each change and call
 * releaseAdaptation to stop the decoder.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.speed;

import android.os.Build;

import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.media.decoder.video.VideoDecoder;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Runs a separate decoder on MI 5 devices while speed edits are present.
 */
public class Mi5SpeedAdapter {

    /**
     * Stays null on every other model, which makes both public methods no-ops there.
     */
    private VideoDecoder speedRenderer;

    public Mi5SpeedAdapter() {
        if (isMi5Device()) {
            speedRenderer = new VideoDecoder();
        }
    }

    public void applySpeedAdaptation(String videoPath, EditProject project, VideoRenderPlayer player) {
        if (speedRenderer != null) {
            // Stopped first on each call, so a decoder started earlier keeps running only if the
            // new state starts it again.
            speedRenderer.stop();
            if (project == null || project.speedSettings == null || project.speedSettings.entries == null || project.speedSettings.entries.isEmpty() || player == null
                    || !player.hasFlag(8)) {
                //not set the decoder
            } else {
                Logger.d("mi5a", "start MI5 speed adaption");
                speedRenderer.setDataSource(videoPath);
                speedRenderer.prepare();
                speedRenderer.start();
            }
        }
    }

    public void releaseAdaptation() {
        if (speedRenderer != null) {
            speedRenderer.stop();
        }
    }

    private static boolean isMi5Device() {
        String model = Build.MODEL.toLowerCase();
        // Plain substring checks: any model string holding both pieces anywhere matches.
        return model.contains("mi") && model.contains("5");
    }
}
