/*
 * Lays out media items in a vertical staggered grid and puts equal spacing around every cell. The
 * picker base class calls these two hooks and does the loading and binding. The span count comes
 * from whoever calls createLayoutManager.
 */
package com.dorvito.screen.recorder.main.picture.picker.music;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

public abstract class GridFragment<T extends MediaItem> extends MediaPickerFragment<T> {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int count) {
        StaggeredGridLayoutManager sm = new StaggeredGridLayoutManager(count, StaggeredGridLayoutManager.VERTICAL);
        // Lets the manager move items between spans to close gaps left by cells of different
        // heights.
        sm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        return sm;
    }

    @Override
    protected void setupRecyclerView(RecyclerView mRecyclerView) {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int margin = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
                // Each side of every cell gets the same margin, so neighbouring cells sit twice
                // the margin apart.
                outRect.set(margin, margin, margin, margin);
            }
        });
    }

}
