/*
 * Uploads the saved live cover image as the thumbnail for the given id, reporting the attempt
 * first; an API exception is reported by ReportingCallable and reaches the caller's Future.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.utils.BitmapUtils;

public class SetCoverTask extends ReportingCallable {
    private String videoId;

    @Override
    protected Object compute() {
        return setCover();
    }

    public SetCoverTask(String videoId) {
        this.videoId = videoId;
    }

    protected Boolean setCover() {
        String videoId = this.videoId;
        String filePath = RecordingPaths.RecordMasterPaths.getLiveVideoCoverFile();
        // With no cover file there is nothing to upload, so the task returns false instead of
        // throwing.
        if (filePath == null) {
            return false;
        }

        String shortFileName = BitmapUtils.getShortFileName(filePath);
        YoutubeReport.reportSet("thumbnails", "setThumbnails");
        YouTubeApi.prepareFile(videoId, shortFileName, filePath);
        // True only means that prepareFile returned without throwing.
        return true;
    }
}
