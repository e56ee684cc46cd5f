/*
 * Linear layout that, while disabled, claims every touch gesture at the intercept step, so none of
 * its children receive touch events.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterceptClickEventLinearLayout extends LinearLayout {
    public InterceptClickEventLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptClickEventLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptClickEventLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // intercept the event
        if (!isEnabled()) {
            // Returning true sends the rest of the gesture to this layout's own onTouchEvent, so
            // taps never reach child views while the layout is disabled.
            return true;
        }
        return super.onInterceptHoverEvent(ev);
    }
}
