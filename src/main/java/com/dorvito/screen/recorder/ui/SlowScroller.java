/*
 * While normal speed is off, every scroll the host starts takes a fixed duration: 250 ms unless
 * setDuration changes it. Once setEnabled(true) is called, both startScroll forms pass through the
 * pager's own requested duration or Scroller's default. The flag and the duration are read on each
 * startScroll, so any change applies from the next scroll on.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the set duration, to slow a pager's page changes, until
 * setEnabled(true) gives back the normal durations.
 */
public class SlowScroller extends Scroller {
    /**
     * Milliseconds used for every scroll while slowing is on.
     */
    private int duration = 250;
    /**
     * False by default, so a new scroller slows scrolls from the start.
     */
    private boolean normalSpeed;

    public SlowScroller(Context context) {
        super(context);
    }

    public void setDuration(int durationMillis) {
        duration = durationMillis;
    }

    /** True: scrolls take the duration the pager asks for again. */
    public void setEnabled(boolean normalSpeed) {
        this.normalSpeed = normalSpeed;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int requested) {
        // For example, a pager asking for 600 ms gets 250 ms with the default duration, or its own
        // 600 ms once normal speed is on.
        super.startScroll(startX, startY, dx, dy, normalSpeed ? requested : duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // At normal speed the four-argument form keeps Scroller's own default duration.
        if (normalSpeed) {
            super.startScroll(startX, startY, dx, dy);
        } else {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }
}
