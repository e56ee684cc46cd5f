package com.dorvito.screen.recorder.main.live.platforms.youtube;

import com.dorvito.screen.recorder.main.videos.live.model.LiveBroadcastInfo;

public class YouTubeStreamStore {
    public static StreamConfig getStreamConfig(String key) {
        return null;
    }

    public static LiveBroadcastInfo getBroadcastInfo(String key) {
        return null;
    }

    /**
     * Defaults: startedAt is 0 and isPublic is true. The string fields stay null until set.
     */
    public static class StreamConfig {
        public long startedAt = 0L;
        public boolean isPublic = true;
        public String title;
        public String streamName;
        public String address;
        public String key;
    }
}
