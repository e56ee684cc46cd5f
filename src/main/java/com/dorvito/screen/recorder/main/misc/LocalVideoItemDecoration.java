/*
 * Adds a fixed gap in pixels below every item of a RecyclerView list, taken either from a
 * dimension resource or given directly.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvito.capturefree.recorder.R;

public class LocalVideoItemDecoration extends RecyclerView.ItemDecoration {
    private int margin;

    public LocalVideoItemDecoration(Context context) {
        margin = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_item_margin);
    }

    /**
     * The margin is used as given, in pixels, with no resource lookup.
     */
    public LocalVideoItemDecoration(Context context, int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Only the bottom offset is set. RecyclerView clears the rect before calling, so this
        // decoration adds no side or top spacing.
        outRect.bottom = margin;
    }
}
