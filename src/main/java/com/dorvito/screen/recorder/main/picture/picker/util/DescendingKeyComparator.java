/*
 * Compares media items by timestamp in reverse order, so that sorting puts the newest item first.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.Comparator;

/**
 * Orders media items so that larger timestamps come first.
 */
public class DescendingKeyComparator
        implements Comparator<MediaItem> {
    @Override
    public int compare(MediaItem leftKey, MediaItem rightKey) {
        return compareKeys(leftKey, rightKey);
    }

    /**
     * Inverts the usual sign. Timestamps 100 and 200 give 1, which places 200 ahead. Equal
     * timestamps give 0, so a stable sort such as Collections.sort keeps their existing order.
     */
    public int compareKeys(MediaItem leftKey, MediaItem rightKey) {
        if (leftKey.getTimestamp() < rightKey.getTimestamp()) {
            return 1;
        } else if (leftKey.getTimestamp() == rightKey.getTimestamp()) {
            return 0;
        } else {
            return -1;
        }
    }
}
