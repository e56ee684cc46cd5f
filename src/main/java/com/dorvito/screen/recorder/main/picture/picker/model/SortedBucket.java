package com.dorvito.screen.recorder.main.picture.picker.model;

import com.dorvito.screen.recorder.main.picture.picker.util.DescendingOrderComparator;

import java.util.Collections;

public class SortedBucket<T> extends Bucket {
    public void addItem(T mediaItem) {
        items.add(mediaItem);
    }

    /**
     * Sorts the items in place with DescendingOrderComparator.
     */
    public void sort() {
        Collections.sort(items, new DescendingOrderComparator());
    }
}
