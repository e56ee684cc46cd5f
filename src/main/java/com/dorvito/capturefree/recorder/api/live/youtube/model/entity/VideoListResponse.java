/*
 * Models a video list response in which each Video has an id, a snippet, live streaming details
 * with concurrent viewers, and like statistics. The toString methods chain down the tree, so
 * printing the response prints every video's id, snippet and live details as one line of text.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.util.Arrays;
import java.util.List;

public final class VideoListResponse {
    public List<Video> items;

    @Override
    public String toString() {
        return "Videos{" +
                "items=" + items +
                '}';
    }

    public static final class Video {
        public String id;

        public Snippet snippet;

        public LiveStreamingDetails liveStreamingDetails;

        public Statistics statistics;

        /**
         * Leaves statistics out, so likeCount never appears in this text.
         */
        @Override
        public String toString() {
            return "Video{" +
                    "id='" + id + '\'' +
                    ", snippet=" + snippet +
                    ", liveStreamingDetails=" + liveStreamingDetails +
                    '}';
        }

        public static final class Snippet {

            public String channelId;
            public String title;
            public String description;
            public String channelTitle;
            public String[] tags;
            public String categoryId;
            public Thumbnails thumbnails;

            /**
             * thumbnails is not printed. Tags go through Arrays.toString, which gives null for a
             * missing array and [a, b] for two tags.
             */
            @Override
            public String toString() {
                return "Snippet{" +
                        "channelId='" + channelId + '\'' +
                        ", title='" + title + '\'' +
                        ", description='" + description + '\'' +
                        ", channelTitle='" + channelTitle + '\'' +
                        ", tags=" + Arrays.toString(tags) +
                        ", categoryId='" + categoryId + '\'' +
                        '}';
            }
        }

        public static final class LiveStreamingDetails {

            /**
             * Kept as a string, so the viewer count stays as the text received.
             */
            public String concurrentViewers;

            @Override
            public String toString() {
                return "LiveStreamingDetails{" +
                        "concurrentViewers='" + concurrentViewers + '\'' +
                        '}';
            }
        }

        public static final class Statistics {
            /**
             * A boxed Long, so an absent count can stay null instead of defaulting to 0.
             */
            public Long likeCount;
        }

    }
}
