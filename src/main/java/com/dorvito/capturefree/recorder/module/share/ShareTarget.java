/*
 * One app activity in the share grid, or the more tile when isMore is set, ordered by rank and
 * then by recency.
 */
package com.dorvito.capturefree.recorder.module.share;

import android.graphics.drawable.Drawable;

// ShareTarget：分享目标
public class ShareTarget implements Comparable {
    public String packageName;
    public String activityName;
    public String label;
    public String appName;  // 包名对应的应用名称
    public Drawable icon;
    public int rank;
    public long lastUseTime;
    public boolean isMore;

    @Override
    public int compareTo(Object o) {
        return compareByRank((ShareTarget) o);
    }

    public int compareByRank(ShareTarget o) {
        // Equal rank: the later lastUseTime sorts first; otherwise the lower rank sorts first,
        // e.g. rank 2 before 5.
        if (this.rank == o.rank) {
            if (this.lastUseTime == o.lastUseTime) {
                return 0;
            } else {
                return this.lastUseTime > o.lastUseTime ? -1 : 1;
            }
        }
        return this.rank <= o.rank ? -1 : 1;
    }
}
