package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

/**
 * publishedAt stays a raw string, and the boolean status flags read false when absent.
 */
public class Video {
    public String id;
    public VideoSnippet snippet;

    public VideoStatus status;

    public static final class VideoSnippet {

        public String title;
        public String description;
        public String publishedAt;

        public VideoThumbnails thumbnails;

        public Localized localized;

        public static final class Localized {
            public String localizedTitle;
        }

        public static final class VideoThumbnails {
            public String url;
        }

    }

    public static final class VideoStatus {
        public String privacyStatus;
        public String uploadStatus;
        public boolean publicStatsViewable;
        public boolean madeForKids;
        public boolean embeddable;
    }
}
