/*
 * Plain data holder for a channel reference: an id, plus a snippet with title, live chat id and
 * two nested Thumbnail objects that each carry a url and channel id.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

public class ChannelRef {

    public String id;

    public ChannelSnippet snippet;

    public static final class ChannelSnippet {

        public Thumbnail thumbnail;
        public String channelTitle;
        public String liveChatId;
        public Thumbnail moderatorDetails;

        public static final class Thumbnail {
            public String url;
            public String channelId;
        }

    }

}
