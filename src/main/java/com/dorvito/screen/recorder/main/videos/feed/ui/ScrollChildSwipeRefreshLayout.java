/*
 * Lets a SwipeRefreshLayout ask a chosen child view whether a pull-down may refresh, instead of
 * using the default check. A flag can also block refresh, as if that child could still scroll up.
 * Both are set from outside, and with no child set the base behaviour applies.
 */
package com.dorvito.screen.recorder.main.videos.feed.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link android.support.v4.widget.SwipeRefreshLayout} which will prevent pull down refresh if the specified scroll child
 * can scroll up.
 */
public class ScrollChildSwipeRefreshLayout extends SwipeRefreshLayout {
    private View scrollUpChild;
    private boolean validDataCount;

    public ScrollChildSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollChildSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollUpChild != null) {
            // Direction -1 asks whether the child can scroll toward its top. Returning true makes
            // the layout treat the gesture as a scroll, not a refresh.
            return ViewCompat.canScrollVertically(scrollUpChild, -1) || validDataCount;
        }
        return super.canChildScrollUp();
    }

    public void setScrollUpChild(View scrollUpChild) {
        this.scrollUpChild = scrollUpChild;
    }

    public void setValidDataCount(boolean validDataCount) {
        this.validDataCount = validDataCount;
    }
}
