/*
 * A TabLayout that, once linked to a ViewPager, walks its own view tree and gives every TextView
 * font type 2 from FontLoader with fake bold turned off.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.screen.recorder.ui.font.FontLoader;

public class DuTabLayout extends TabLayout {

    public DuTabLayout(Context context) {
        super(context);
    }

    public DuTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        // Posted, so the walk runs later on the UI thread rather than inside setupWithViewPager.
        post(new Runnable() {
            @Override
            public void run() {
                applyTypeface(DuTabLayout.this);
            }
        });
    }

    protected void applyTypeface(View view) {
        if (view == null) {
            return;
        }

        // Recurses through ViewGroups and leaves alone any view that is neither a ViewGroup nor a
        // TextView. Tabs added after this single pass are not restyled.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applyTypeface(group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            Typeface font = FontLoader.getTypeface(getContext(), 2);
            TextView textView = (TextView) view;
            textView.setTypeface(font);
            TextPaint paint = textView.getPaint();
            paint.setFakeBoldText(false);
        }
    }

}
