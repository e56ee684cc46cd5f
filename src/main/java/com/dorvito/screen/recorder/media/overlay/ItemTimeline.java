/*
 * Keeps overlay items sorted by start time and returns, for each frame timestamp, the items that
 * cover it in stacking order. The constructor copies the input, stamps each item's index with its
 * list position, and sorts the copy by range start. takeItemsAt walks that list and drops items
 * whose range has ended, so the list only shrinks as timestamps advance. The first item whose
 * source is an AdFrameGrabber serves as the clip for seeking and duration queries. With null or
 * empty input the list stays null, and the queries return null, false or -1.
 */
package com.dorvito.screen.recorder.media.overlay;

import android.util.Pair;

import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.AdFrameGrabber;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.util.RangeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * order by start time & top index first
 */
public class ItemTimeline {

    private final List<TimelineItem> items;
    private Comparator<TimelineItem> indexOrder;

    private AdFrameGrabber currentClip;

    public ItemTimeline(List<TimelineItem> src) {
        if (src == null || src.isEmpty()) {
            this.items = null;
            return;
        }

        // 保存Item Index
        this.items = new ArrayList<>(src.size());
        this.items.addAll(src);
        // Index follows the caller's list order and is written onto the caller's own item objects;
        // it later decides which overlapping item is drawn on top.
        for (int i = 0; i < src.size(); i++) {
            src.get(i).index = i;
        }

        // 排序
        Collections.sort(items, new Comparator<TimelineItem>() {
            public int compare(TimelineItem o1, TimelineItem o2) {
                return compareRangeStart(o1, o2);
            }

            int compareRangeStart(TimelineItem o1, TimelineItem o2) {
                long us = RangeUtil.getStart(o1.rangeUs) - RangeUtil.getStart(o2.rangeUs);
                // Clamping the long difference to -1, 0 or 1 avoids int overflow: starts of
                // 5_000_000_000 and 0 differ by more than Integer.MAX_VALUE. Collections.sort is
                // stable, so equal starts keep the input order.
                return (int) Math.max(Math.min(us, 1), -1);
            }
        });
        indexOrder = new Comparator<TimelineItem>() {
            @Override
            public int compare(TimelineItem o1, TimelineItem o2) {
                return compareIndex(o1, o2);
            }

            public int compareIndex(TimelineItem o1, TimelineItem o2) {
                return Math.max(Math.min(o1.index - o2.index, 1), -1);
            }
        };
    }

    /**
     * 获取和给定时间有交集的视频片段，按照覆盖顺序排序
     * 如果有更新，会同步更新时间轴上的信息
     *
     * @param timestampUs opengl时间戳
     */
    public List<TimelineItem> takeItemsAt(final long timestampUs) {
        if (items == null) {
            return null;
        }

        final List<TimelineItem> matches = new ArrayList<>();
        final List<TimelineItem> seen = new ArrayList<>();
        for (TimelineItem item : items) {
            if (RangeUtil.isAfterEnd(timestampUs, item.rangeUs)) {
                seen.add(item);
                continue;
            }

            if (RangeUtil.isInRange(timestampUs, item.rangeUs)) {
                matches.add(item);
                continue;
            }

            // An item that has neither ended nor covers the timestamp starts after it, and every
            // later item starts no earlier, so none of them can match.
            break;
        }

        // Ended items are removed permanently, so a later call with an earlier timestamp will not
        // return them.
        items.removeAll(seen);

        if (matches.size() > 1) {
            // Ascending index puts earlier input items first, and DecorationDrawer draws in this
            // order, so later items end up on top.
            Collections.sort(matches, indexOrder);
        }
        return matches.size() > 0 ? matches : null;
    }

    public boolean containsRange(Pair<Long, Long> rangeUs) {
        if (items == null) {
            return false;
        }

        boolean overlap = false;
        for (TimelineItem item : items) {
            if (RangeUtil.overlaps(rangeUs, item.rangeUs)) {
                overlap = true;
                break;
            }
        }
        return overlap;
    }

    /**
     * Looks the clip up only while none is cached, and returns true in every case.
     */
    public boolean seekClip(long posUs) {
        if (this.currentClip == null) {
            this.currentClip = findClip();
        }

        if (this.currentClip != null) {
            this.currentClip.shouldSkipFrame(posUs);
        }
        return true;
    }

    /**
     * Re-runs the lookup on every call, so the cached clip follows the pruned list; -1 means no
     * AdFrameGrabber item remains.
     */
    public long getClipDuration() {
        currentClip = findClip();
        if (currentClip != null) {
            return currentClip.getFrameDurationUs();
        }
        return -1;
    }

    private AdFrameGrabber findClip() {
        if (items == null) {
            return null;
        }

        AdFrameGrabber clip = null;
        for (TimelineItem item : items) {
            if (item.source instanceof AdFrameGrabber) {
                clip = (AdFrameGrabber) item.source;
                break;
            }
        }
        return clip;
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }

        currentClip = null;
    }
}
