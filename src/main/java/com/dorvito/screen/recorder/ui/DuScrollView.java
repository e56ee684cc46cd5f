/*
 * A ScrollView whose touch handlers turn an IllegalArgumentException or IllegalStateException from
 * the base class into a false return, meaning the event is neither intercepted nor consumed;
 * everything else is plain ScrollView behavior.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DuScrollView extends ScrollView {

    public DuScrollView(Context context) {
        super(context);
    }

    public DuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
