/*
 * Groups up to four Thumbnail sizes and formats them as labelled multi-line text. Each size is a
 * url with width and height held as strings, and any size may be null.
 */
package com.dorvito.capturefree.recorder.api.live.youtube.model.entity;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

public class Thumbnails extends ApiResponse.Payload {

    public Thumbnail defaultThumbnail;
    public Thumbnail mediumThumbnail;
    public Thumbnail highThumbnail;
    public Thumbnail standardThumbnail;

    /**
     * Every label is printed even when its thumbnail is null, leaving that line empty after the
     * colon. The output therefore always has four labelled entries.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[Thumbnails]")
                .append("\n").append("default : ");
        if (defaultThumbnail != null) {
            result.append(defaultThumbnail.toString());
        }
        result.append("\n").append("medium : ");
        if (mediumThumbnail != null) {
            result.append(mediumThumbnail.toString());
        }
        result.append("\n").append("high : ");
        if (highThumbnail != null) {
            result.append(highThumbnail.toString());
        }
        result.append('\n').append("standard : ");
        if (standardThumbnail != null) {
            result.append(standardThumbnail.toString());
        }
        return result.toString();
    }

    public static class Thumbnail {
        public String url;
        public String width;
        public String height;

        /**
         * Uses the header [Thumbnails] rather than a per-size name. A null width, height or url
         * prints as the text null.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("[Thumbnails]")
                    .append("\n").append("width : ")
                    .append(width).append("\n")
                    .append("height : ")
                    .append(height).append("\n")
                    .append("url : ").append(url);
            return result.toString();
        }
    }
}
