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

        public String liveChatId;
        public String type;
        public VideoThumbnails textMessageDetails;

        public static final class Localized {
            public String localizedTitle;
        }

        public static final class VideoThumbnails {
            public String url;
            public String messageText;
        }

    }

    /**
     * As a chat message's author: privacyStatus is the display name, uploadStatus the channel id,
     * and publicStatsViewable, madeForKids and embeddable the moderator, owner and sponsor flags.
     */
    public static final class VideoStatus {
        public String privacyStatus;
        public String uploadStatus;
        public boolean publicStatsViewable;
        public boolean madeForKids;
        public boolean embeddable;
    }
}
