/*
 * Stops the stream for one video id as a ReportingCallable task, so a failing stop call is
 * reported before its exception propagates.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;

public class EndLiveTask extends ReportingCallable {
    private String videoId;

    @Override
    public Object compute() {
        return endLive();
    }

    public EndLiveTask(String videoId) {
        this.videoId = videoId;
    }

    public Boolean endLive() {
        YouTubeApi.stopStreaming(videoId);
        return true;
    }
}
