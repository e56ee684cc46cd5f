/*
 * Groups references to generated R.styleable arrays in one nested class. Each field is the same
 * array object as its R counterpart, so indexes from R.styleable apply to it unchanged.
 */
package com.dorvito.screen.recorder;

import com.dorvito.capturefree.recorder.R;

/**
 * The attribute arrays of the app's custom views (res/values/attrs_a.xml), read by index.
 */
public class Styleables {

    public static class StyleableAttrs {
        public static final int[] FontTextView = R.styleable.FontTextView;
        public static final int[] StrokeTextView = R.styleable.StrokeTextView;
        public static final int[] DuMaxHeightRecyclerView = R.styleable.DuMaxHeightRecyclerView;
        public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;
        public static final int[] SpringIndicator = R.styleable.SpringIndicator;
    }
}
