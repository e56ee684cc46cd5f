/*
 * Adds a fixed pixel gap to the right of every item and to the left of the first one. A horizontal
 * row of n items therefore gets n+1 equal gaps, each the given spacing.
 */
package com.dorvito.screen.recorder.main.videos.live;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Uses the layout position, so only the item at adapter position 0 gets the leading gap.
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.left = spacing;
        }
        outRect.right = spacing;
    }
}
