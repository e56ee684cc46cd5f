/*
 * Per-media hooks that MediaLoader calls while walking a cursor: classifyItem filters rows,
 * getGroupKey gives the bucket id and name, bindItem builds the typed item, and the rest set ranks
 * and the all bucket.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.database.Cursor;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.util.MediaLoader.MediaLoadCallback;

public interface MediaLoaderDelegate<R extends MediaItem> {
    R bindItem(MediaItem mediaItem, Cursor cursor);

    String getAllTitle();

    boolean isGroupingEnabled();

    MediaItem.MediaType classifyItem(String filePath, String mimeType);

    void loadItems(Cursor cursor,
                   MediaLoadCallback callback);

    boolean shouldShowAllGroup(int page);

    android.support.v4.util.Pair<String, String> getGroupKey(Cursor cursor);

    int getGroupIndex(String dir);
}
