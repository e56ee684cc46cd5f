package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the set duration, to slow a pager's page changes.
 */
public class SlowScroller extends Scroller {
    private int duration = 250;

    public SlowScroller(Context context) {
        super(context);
    }

    public void setDuration(int durationMillis) {
        duration = durationMillis;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
