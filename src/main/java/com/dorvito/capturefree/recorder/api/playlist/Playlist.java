/*
 * Response holding playlist items, each an id, a title and a description, plus a null-tolerant
 * comparison of two items by id.
 */
package com.dorvito.capturefree.recorder.api.playlist;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;

import java.util.List;

public class Playlist extends ApiResponse {

    public List<PlaylistItem> items;

    public static class PlaylistItem extends ApiResponse.Payload {

        public String id;
        public String title;
        public String description;

        public PlaylistItem() {
        }

        public PlaylistItem(String id, String title, String description) {
            this.id = id;
            this.title = title;
            this.description = description;
        }

        /**
         * True for the same reference, including both null, and false if only one is null.
         * Otherwise the ids are compared with TextUtils.equals, so two items with null ids also
         * match; titles and descriptions are ignored.
         */
        public static boolean isSameItem(PlaylistItem item1, PlaylistItem item2) {
            return item1 == item2
                    || item1 != null &&
                       item2 != null &&
                       TextUtils.equals(item1.id, item2.id);
        }

    }

}
