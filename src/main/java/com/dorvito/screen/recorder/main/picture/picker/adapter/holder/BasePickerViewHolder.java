/*
 * Base row for the media picker grid. It holds the bound MediaItem, its position, and the settings
 * a builder pushes in through chained setters. A click on the whole row is handled in priority
 * order: preview mode reports the position to the preview listener; hidden-selection mode reports
 * the item to the select listener; otherwise the adapter toggles selection only when an
 * interceptor exists and approves. setupView is an empty hook that subclasses override to act on
 * the settings once they are all set.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.dorvito.screen.recorder.main.picture.picker.adapter.ImageGridAdapter;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

public class BasePickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected MediaItem item;
    protected int position;
    protected ImageGridAdapter adapter;

    protected boolean hideSelection;
    protected boolean previewMode;
    protected int columnCount;
    protected ImageGridAdapter.OnItemClickListener previewListener;
    protected ImageGridAdapter.OnItemSelectListener selectListener;
    protected RequestManager imageLoader;

    protected ImageGridAdapter.OnFolderCheckListener selectionInterceptor;

    /**
     * Each setter returns this so calls can be chained, as ViewHolderFactory.Builder does before
     * it calls setupView.
     */
    public BasePickerViewHolder setAdapter(ImageGridAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public BasePickerViewHolder setHideSelection(boolean hide) {
        hideSelection = hide;
        return this;
    }

    public BasePickerViewHolder setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
        return this;
    }

    public BasePickerViewHolder setColumnCount(int count) {
        columnCount = count;
        return this;
    }

    public BasePickerViewHolder setPreviewListener(ImageGridAdapter.OnItemClickListener previewListener) {
        this.previewListener = previewListener;
        return this;
    }

    public BasePickerViewHolder setSelectListener(ImageGridAdapter.OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public BasePickerViewHolder setSelectionInterceptor(ImageGridAdapter.OnFolderCheckListener selectionInterceptor) {
        this.selectionInterceptor = selectionInterceptor;
        return this;
    }

    public BasePickerViewHolder setImageLoader(RequestManager imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public BasePickerViewHolder(View itemView) {
        super(itemView);
        // Registers the holder for row clicks. Subclasses register their badge views on the same
        // listener, but the code here acts only on itemView.
        itemView.setOnClickListener(this);
    }

    /**
     * Only records the item and position; subclasses call this first and then fill in their own
     * views.
     */
    public void bind(MediaItem item, int position) {
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            if (previewMode) {
                if (previewListener != null) {
                    previewListener.onItemClick(v, position);
                }
            } else if (hideSelection) {
                if (selectListener != null) {
                    selectListener.onItemSelect(position, item);
                }
            } else {
                // Selection from the item itself only happens when an interceptor approves it
                boolean sure = false;
                if (selectionInterceptor != null) {
                    boolean isSelected = adapter.isSelected(item);
                    // With no interceptor, sure stays false, so a row tap never selects anything.
                    // The interceptor receives the item name, its current selection state and the
                    // adapter's selected items.
                    sure = selectionInterceptor.onFolderCheck(item.getName(), isSelected, adapter.getSelectedItems());
                }
                if (sure) {
                    adapter.toggleSelection(item);
                    // A full data-set refresh rebinds every visible row, so each badge number is
                    // recomputed from indexOfSelected.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Empty by default. ViewHolderFactory.Builder.build calls it once, after all setters, so
     * overrides can rely on hideSelection and columnCount being set.
     */
    public void setupView() {
    }


}
