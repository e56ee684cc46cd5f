package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.util.List;

/**
 * List whose entries each carry an id, a snippet with a title, thumbnails and description, and
 * the channel's statistics.
 */
public class ItemList {

    public List<Item> items;

    public static final class Item {
        public String id;
        public ItemSnippet snippet;
        public Statistics statistics;

        public static final class ItemSnippet {
            public String title;
            public Thumbnails thumbnails;
            public String description;
        }

        public static final class Statistics {
            public long subscriberCount;
            public boolean hiddenSubscriberCount;
        }
    }
}
