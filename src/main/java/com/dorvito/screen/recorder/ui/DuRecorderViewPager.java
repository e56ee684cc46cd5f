/*
 * A ViewPager that can turn off swiping and can size its height to its tallest page. Both
 * behaviors are flags that callers set and that are read on each measure or touch event.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DuRecorderViewPager extends ViewPager {

    private boolean scrollable = true;
    private boolean wrapContent = false;

    public DuRecorderViewPager(Context context) {
        super(context);
    }

    public DuRecorderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setWrapContent(boolean wrap) {
        this.wrapContent = wrap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 通过约束宽度，获取合适的高度，来适配WrapContent
        if (wrapContent) {
            // Each child is measured at the pager's width with an unconstrained height, and the
            // pager then takes exactly the largest result. With pages 120px and 200px tall the
            // height becomes EXACTLY 200; with no children it becomes 0.
            int maxChildHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childHeight = child.getMeasuredHeight();
                if (childHeight > maxChildHeight) {
                    maxChildHeight = childHeight;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Allows to stop scrolling on touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // When scrolling is off, the pager neither consumes touches nor, in
            // onInterceptTouchEvent, takes them from its children, so taps still reach page
            // content.
            if (!scrollable) {
                return false;
            }
            if (super.onTouchEvent(event)) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (!scrollable) {
                return false;
            }
            if (super.onInterceptTouchEvent(event)) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
