package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

/**
 * A comment thread of the YouTube Data API: its snippet holds the top-level comment. Either may be
 * null.
 */
public class Resource {

    public ResourceDetail snippet;

    public static final class ResourceDetail {

        public Broadcast topLevelComment;

    }
}
