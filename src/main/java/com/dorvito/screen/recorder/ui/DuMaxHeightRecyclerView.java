/*
 * A RecyclerView whose measured height is capped at a maximum taken from its layout attribute.
 * When that attribute is missing or zero, the cap comes from a dimension resource instead.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.Styleables;

/**
 * 高度不超过设定最大值的 RecyclerView
 */

public class DuMaxHeightRecyclerView extends RecyclerView {

    private int maxHeight;

    public DuMaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public DuMaxHeightRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuMaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.StyleableAttrs.DuMaxHeightRecyclerView);
        // Index 0 of the styleable holds the max-height dimension; 0 means it is unset.
        maxHeight = typedArray.getDimensionPixelOffset(0, 0);
        typedArray.recycle();

        if (maxHeight == 0) {
            maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_recycler_view_default_max_height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A maxHeight that is not positive leaves measuring to RecyclerView unchanged.
        if (maxHeight > 0) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // With maxHeight 300px: AT_MOST 500 becomes AT_MOST 300, EXACTLY 200 stays EXACTLY
            // 200, and UNSPECIFIED becomes AT_MOST 300, so content shorter than the cap can still
            // wrap.
            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
