package com.dorvito.screen.recorder.main.live.platforms.youtube;

import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ItemList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Thumbnails;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.VideoListResponse;
import com.dorvito.capturefree.recorder.base.api.YoutubeClient;
import com.dorvito.screen.recorder.main.videos.live.model.LiveBroadcastInfo;

import retrofit2.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Blocking lookups of a channel and of a video over the YouTube Data API. Each returns null when
 * the call fails or YouTube knows no such id, so callers run them off the main thread.
 */
public class YouTubeStreamStore {
    /**
     * The channel's fields as the callers read them: address is its id, streamName its title, key
     * its avatar url, title its description, startedAt its subscriber count and isPublic whether
     * that count is hidden.
     */
    public static StreamConfig getStreamConfig(String key) {
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("id", key);
        try {
            Response<ItemList> response = YoutubeClient.getApi().listChannels("snippet,statistics", headers).execute();
            ItemList list = response.body();
            if (response.code() != HttpURLConnection.HTTP_OK || list == null || list.items == null || list.items.isEmpty()) {
                return null;
            }
            ItemList.Item channel = list.items.get(0);
            StreamConfig config = new StreamConfig();
            config.address = channel.id;
            if (channel.snippet != null) {
                config.streamName = channel.snippet.title;
                config.key = mediumUrl(channel.snippet.thumbnails);
                config.title = channel.snippet.description;
            }
            if (channel.statistics != null) {
                config.startedAt = channel.statistics.subscriberCount;
                config.isPublic = channel.statistics.hiddenSubscriberCount;
            }
            return config;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The video's title, thumbnail and channel, and its live counts. A live whose owner hides the
     * viewer count has no concurrentViewers, and hideViewers is then 1.
     */
    public static LiveBroadcastInfo getBroadcastInfo(String key) {
        try {
            Response<VideoListResponse> response = YoutubeClient.getApi().listVideos(key, "snippet,statistics,liveStreamingDetails", null).execute();
            VideoListResponse list = response.body();
            if (response.code() != HttpURLConnection.HTTP_OK || list == null || list.items == null || list.items.isEmpty()) {
                return null;
            }
            VideoListResponse.Video video = list.items.get(0);
            LiveBroadcastInfo info = new LiveBroadcastInfo();
            if (video.snippet != null) {
                info.videoTitle = video.snippet.title;
                info.videoThumbnails = mediumUrl(video.snippet.thumbnails);
                info.channelId = video.snippet.channelId;
            }
            if (video.statistics != null) {
                info.likeCount = video.statistics.likeCount;
            }
            if (video.liveStreamingDetails != null) {
                String viewers = video.liveStreamingDetails.concurrentViewers;
                info.viewerCount = viewers == null ? null : Long.valueOf(viewers);
                info.hideViewers = viewers == null ? 1 : 0;
            }
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    private static String mediumUrl(Thumbnails thumbnails) {
        return thumbnails == null || thumbnails.mediumThumbnail == null ? null : thumbnails.mediumThumbnail.url;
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
