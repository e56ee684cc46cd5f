/*
 * Plain data holder for a comment: an id, an owning channel, and a snippet with a publish time and
 * two Author records giving display name, image url, kind and channel id.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

public class Comment {
    public String id;
    public CommentSnippet snippet;

    public Owner channel;

    public static final class CommentSnippet {
        public String publishedAt;

        public static final class Author {
            public String displayName;
            public String profileImageUrl;
            public String kind;
            public String channelId;
        }

        public Author author;
        public Author resourceId;
    }
}
