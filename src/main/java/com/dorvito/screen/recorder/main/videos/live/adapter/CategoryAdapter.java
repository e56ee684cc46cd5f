/*
 * Shows a list of RankedItem categories as name rows, one of which is marked as selected. Every
 * holder shares one click listener. A click records the position, passes the item to the outside
 * listener, and redraws all rows so the highlight follows the new selection.
 */
package com.dorvito.screen.recorder.main.videos.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.live.holder.CategoryViewHolder;
import com.dorvito.screen.recorder.main.videos.live.model.RankedItem;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    /**
     * Held by reference, so its size and contents are read again on every count and bind.
     */
    private List<RankedItem> categories;
    private Context context;

    public CategoryAdapter(Context context, List<RankedItem> categories) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.durec_live_video_head_category_name_item, parent, false);
        CategoryViewHolder categoryViewHolder = new CategoryViewHolder(itemView, parent);
        categoryViewHolder.setOnCategoryClickListener(itemClickListener);
        return categoryViewHolder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        RankedItem category = categories.get(position);
        // A null entry leaves the recycled holder showing whatever it last displayed.
        if (category != null) {
            holder.bindCategory(category.getName(), selectedPosition == position);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    private CategoryViewHolder.OnCategoryClickListener itemClickListener = new CategoryViewHolder.OnCategoryClickListener() {
        @Override
        public void onCategoryClick(int position) {
            // The selection changes only when an outside listener is set, but all rows are redrawn
            // either way.
            if (listener != null) {
                selectedPosition = position;
                listener.onCategoryClick(categories.get(position));
            }
            notifyDataSetChanged();
        }
    };

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(RankedItem category);
    }

    /**
     * Starts at 0, so the first row is highlighted before any click.
     */
    private int selectedPosition;
    private OnCategoryClickListener listener;

}
