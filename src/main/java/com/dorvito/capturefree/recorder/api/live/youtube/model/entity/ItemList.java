package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.util.List;

/**
 * List whose entries each carry an id and a snippet with a title and thumbnails.
 */
public class ItemList {

    public List<Item> items;

    public static final class Item {
        public String id;
        public ItemSnippet snippet;

        public static final class ItemSnippet {
            public String title;
            public Thumbnails thumbnails;

        }
    }
}
