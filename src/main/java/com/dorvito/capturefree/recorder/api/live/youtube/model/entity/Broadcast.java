/*
 * Holds a broadcast-style record: an id plus a snippet of text, channel and category fields. The
 * fields are public and filled from outside; the only logic turns the snippet's publishedAt text
 * into epoch milliseconds.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Broadcast {
    public String id;

    public BroadcastSnippet snippet;

    public static final class BroadcastSnippet {
        public String categoryId;
        public String channelId;
        public String publishedAt;
        public String title;
        public String description;
        public String channelTitle;
        public String defaultLanguage;
        public CategoryRef category;
        public String videoId;
        public String textOriginal;
        public String parentId;

        public static final class CategoryRef {

            public String id;

        }

        /**
         * Parses publishedAt as UTC and requires a three-digit fraction and a literal Z. Text
         * without the fraction, a null value or any other parse failure yields 0 instead of an
         * exception. A new formatter is built on each call, so calls share no state.
         */
        public long getPublishedAtMillis() {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis = 0L;

            try {
                Date commentPublishTime = simpleDateFormat.parse(publishedAt);
                millis = commentPublishTime.getTime();
            } catch (Exception e) {
                // unparsable or missing dates count as 0
            }

            return millis;
        }
    }
}
