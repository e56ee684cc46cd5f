/*
 * Compares two ranked items by their ranks, so that sorting puts the smallest rank first.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import com.dorvito.screen.recorder.main.picture.picker.model.Ranked;

import java.util.Comparator;

/**
 * Orders items so that smaller ranks come first.
 */
public class AscendingOrderComparator
        implements Comparator<Ranked> {
    @Override
    public int compare(Ranked leftKey, Ranked rightKey) {
        return compareValues(leftKey, rightKey);
    }

    /**
     * Uses explicit comparisons: ranks 2 and 5 give -1, ranks 5 and 2 give 1, and equal ranks give
     * 0, which leaves ties to the sort's own ordering.
     */
    public int compareValues(Ranked leftKey, Ranked rightKey) {
        if (leftKey.getRank() > rightKey.getRank()) {
            return 1;
        } else if (leftKey.getRank() == rightKey.getRank()) {
            return 0;
        } else {
            return -1;
        }
    }
}
