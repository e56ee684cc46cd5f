/*
 * Extends the raw Bucket type, so its item list accepts any T and can be reordered in place by
 * sort().
 */
package com.dorvito.screen.recorder.main.picture.picker.model;

import com.dorvito.screen.recorder.main.picture.picker.util.DescendingKeyComparator;

import java.util.Collections;

public class SortedBucket<T> extends Bucket {
    public void addItem(T mediaItem) {
        items.add(mediaItem);
    }

    /**
     * Sorts the items in place with DescendingKeyComparator.
     */
    public void sort() {
        Collections.sort(items, new DescendingKeyComparator());
    }
}
