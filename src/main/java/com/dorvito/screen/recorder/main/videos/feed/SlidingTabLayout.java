/*
 * Tab strip with no state of its own; setViewPager only forwards the pager to the support
 * library's setupWithViewPager, and both constructors defer to TabLayout.
 */
package com.dorvito.screen.recorder.main.videos.feed;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The feed's tab strip: one tab per page title of the pager, kept in step with it.
 */
public class SlidingTabLayout extends TabLayout {

    public SlidingTabLayout(Context context) {
        super(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        setupWithViewPager(viewPager);
    }
}
