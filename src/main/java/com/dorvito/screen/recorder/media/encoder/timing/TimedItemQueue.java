/*
 * Holds timed items sorted by start time and hands out the one due at a given time. The
 * constructor copies and sorts the input list. pollDue discards items whose range has ended and
 * returns the first item whose range contains the time. A null or empty input leaves no list, so
 * every method returns null or false, or does nothing.
 */
package com.dorvito.screen.recorder.media.encoder.timing;

import android.util.Pair;

import com.dorvito.screen.recorder.media.util.RangeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimedItemQueue {
    private final List<TimedItem> items;

    public TimedItemQueue(List<TimedItem> items) {
        if (items == null || items.isEmpty()) {
            this.items = null;
        } else {
            this.items = new ArrayList<TimedItem>(items.size());
            this.items.addAll(items);
            // The start difference is clamped to -1..1 before the int cast so large long
            // differences cannot overflow, e.g. 5,000,000,000 becomes 1. Collections.sort is
            // stable, so items with equal starts keep their input order.
            Collections.sort(this.items, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    TimedItem li = (TimedItem) lhs;
                    TimedItem ri = (TimedItem) rhs;
                    return compareStart(li, ri);
                }

                public int compareStart(TimedItem lhs, TimedItem rhs) {
                    return (int) Math.max(Math.min(RangeUtil.getStart(lhs.timeRange) - RangeUtil.getStart(rhs.timeRange), 1), -1);
                }
            });
        }
    }

    /**
     * Items that have not started yet are kept. Expired items are collected and removed after the
     * loop to avoid modifying the list while iterating it. Items after the returned one are not
     * checked for expiry on this call.
     */
    public TimedItem pollDue(long time) {
        if (items == null) {
            return null;
        }
        List<TimedItem> itemsToRemove = new ArrayList<TimedItem>();
        TimedItem dueItem = null;
        for (TimedItem item : items) {
            if (RangeUtil.isAfterEnd(time, item.timeRange)) {
                itemsToRemove.add(item);
            } else if (RangeUtil.isInRange(time, item.timeRange)) {
                dueItem = item;
                break;
            }
        }
        items.removeAll(itemsToRemove);
        return dueItem;
    }

    /**
     * True if the given range overlaps the range of any held item.
     */
    public boolean containsTimeRange(Pair<Long, Long> timeRange) {
        if (items == null) {
            return false;
        }
        for (TimedItem item : items) {
            if (RangeUtil.overlaps(timeRange, item.timeRange)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        if (items == null) {
            return;
        }
        items.clear();
    }
}
