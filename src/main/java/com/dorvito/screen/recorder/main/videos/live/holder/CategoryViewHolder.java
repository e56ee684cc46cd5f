/*
 * Shows one category chip in a horizontal list and styles it as selected or not. On a tap it
 * passes the position to the listener and smoothly scrolls the parent list so the chip sits
 * centered. The constructor captures the parent list, its LinearLayoutManager and its adapter
 * once. If the parent is not a RecyclerView those stay null and taps are ignored. A tap refreshes
 * the whole adapter before notifying the listener, then animates the scroll.
 */
package com.dorvito.screen.recorder.main.videos.live.holder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    private TextView categoryText;
    private RecyclerView.Adapter adapter;

    private LinearLayoutManager layoutManager;
    /**
     * Adapter position of the chip last tapped in this holder; only the click handler sets it.
     */
    private int selectedPosition;
    private RecyclerView recyclerView;
    private OnCategoryClickListener listener;
    private Context context;

    public CategoryViewHolder(final View itemView, ViewGroup parent) {
        super(itemView);
        this.context = itemView.getContext();
        if (parent instanceof RecyclerView) {
            recyclerView = (RecyclerView) parent;
            // The cast throws ClassCastException if the list uses any other kind of layout
            // manager.
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            adapter = recyclerView.getAdapter();
        }
        categoryText = (TextView) itemView.findViewById(R.id.category_name_item);
        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerView == null)
                    return;

                CategoryViewHolder.this.selectedPosition = layoutManager.getPosition(itemView);
                Logger.d("gatecamehory", "position = " + selectedPosition);

                int first = layoutManager.findFirstVisibleItemPosition();
                int halfScreenWidth = DeviceRomUtils.getRealScreenWidth(context) / 2;
                // getChildAt counts from the first visible child, so the adapter position is
                // shifted by the first visible position; for example, position 7 with first
                // visible 5 reads child 2.
                int itemLeftDistance = recyclerView.getChildAt(selectedPosition - first).getLeft();
                int viewHalfWidth = view.getWidth() / 2;

                // Example: a screen 1080 wide gives halfScreenWidth 540, and a chip whose left
                // edge is at 700 with width 200 gives 700 + 100 - 540 = 260 pixels to the right; a
                // negative result scrolls left.
                Logger.d("gatecamehory", "halfScreenWidth= " + halfScreenWidth + ", itemLeftDistance = " + itemLeftDistance + " , viewHalfWidth = " + viewHalfWidth);
                // Scroll so that the clicked item ends up centered on screen
                int pixelsToScroll = itemLeftDistance + viewHalfWidth - halfScreenWidth;
                // Every item is bound again, so each chip's selected styling is redrawn.
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onCategoryClick(selectedPosition);
                }
                double duration = 300;
                ValueAnimator animation = ObjectAnimator.ofInt(new int[]{0, pixelsToScroll}).setDuration((long) duration);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // scrollBy takes a relative distance, so each frame scrolls only the change
                    // since the previous frame, and the steps add up to exactly pixelsToScroll
                    // over the 300 ms.
                    int lastDy = 0;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int dy = (int) animation.getAnimatedValue();
                        recyclerView.scrollBy(dy - lastDy, 0);
                        lastDy = dy;
                    }
                });
                animation.start();
            }
        });
    }

    public void bindCategory(String name, boolean selected) {
        if (categoryText != null) {
            categoryText.setText(name);
            // The chip's background must be a GradientDrawable or the cast fails; a null
            // background leaves only the text updated.
            GradientDrawable categoryBackground = (GradientDrawable) categoryText.getBackground();
            int strokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_video_feed_category_stroke_width);
            if (categoryBackground != null) {
                // Both states keep the same stroke width and change the text and stroke color
                // together.
                if (selected) {
                    categoryText.setTextColor(context.getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
                    categoryBackground.setStroke(strokeWidth, context.getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
                } else {
                    categoryText.setTextColor(context.getResources().getColor(appstacks.message.R.color.fastscroll_margin));
                    categoryBackground.setStroke(strokeWidth, context.getResources().getColor(appstacks.message.R.color.fastscroll_margin));
                }
            }
        }
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(int position);
    }

}
