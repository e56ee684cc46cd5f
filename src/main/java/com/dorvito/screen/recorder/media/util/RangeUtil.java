/*
 * Tests on closed ranges stored as Pair(first, second) of longs. A null range counts as unbounded
 * for isInRange and overlaps, yields 0 from getStart and false from isAfterEnd, but is invalid for
 * isInvalid.
 */
package com.dorvito.screen.recorder.media.util;

import android.util.Pair;

public class RangeUtil {

    public static boolean isAfterEnd(long value, Pair<Long, Long> range) {
        return range != null && value > range.second;
    }

    public static boolean isInRange(long value, Pair<Long, Long> range) {
        if (range == null) {
            return true;
        }
        // Both ends are inclusive: for (10, 20), the values 10 and 20 are in range and 21 is not.
        return !(value < range.first) && !(value > range.second);
    }

    /**
     * Example: (0, 5) against (6, 9). Both ends of range1 fall below 6 and range1 does not span
     * range2, so the result is false.
     */
    public static boolean overlaps(Pair<Long, Long> range1, Pair<Long, Long> range2) {
        if (range1 == null || range2 == null) {
            return true;
        }

        // Disjoint only when both ends of range1 lie outside range2 and range1 does not cover range2
        return !((range1.first < range2.first || range1.first > range2.second)
                && (range1.second < range2.first || range1.second > range2.second)
                && (range1.first > range2.first || range1.second < range2.second));
    }

    public static long getStart(Pair<Long, Long> range) {
        if (range == null) {
            return 0;
        }
        return range.first;
    }

    public static boolean isInvalid(Pair<Long, Long> range) {
        // An inverted range such as (5, 3) is invalid, while a zero-length range such as (4, 4) is
        // valid.
        return range == null || range.first < 0 || range.second < 0 || range.first > range.second;
    }

    public static boolean isBetween(long value, long start, long end) {
        return value >= start && value <= end;
    }
}
