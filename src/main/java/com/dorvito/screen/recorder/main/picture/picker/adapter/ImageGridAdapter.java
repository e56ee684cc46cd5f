/*
 * Drives a RecyclerView grid of the media items in one folder, the one chosen by folderIndex, with
 * an optional header cell at position 0. Positions map to items by subtracting one when the header
 * is on, view types come from each item's type value, and -1 marks the header. Item holders are
 * built by ViewHolderFactory from the adapter's flags and listeners at creation time, and binding
 * then hands each holder its item and index. Selection state lives in the SelectableAdapter
 * parent.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrevel.R;
import com.bumptech.glide.RequestManager;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.BasePickerViewHolder;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.PhotoViewHolder;
import com.dorvito.screen.recorder.main.picture.picker.adapter.holder.ViewHolderFactory;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.List;

public class ImageGridAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    private OnItemSelectListener itemSelectListener;
    private OnFolderCheckListener folderCheckListener;
    private OnItemClickListener itemClickListener;

    private RequestManager requestManager;

    /**
     * Column count passed to the factory; stays 0 unless setSpanCount is called.
     */
    private int spanCount;
    private boolean hasHeader;
    private boolean showCheckBox;
    private boolean singleChoice;
    /**
     * Only stored and read back through isShowDuration; it is not passed to the factory.
     */
    private boolean showDuration = true;

    private OnHeaderClickListener headerClickListener;

    public interface OnItemSelectListener {
        boolean onItemSelect(int position, MediaItem item);
    }

    public interface OnFolderCheckListener {
        boolean onFolderCheck(String path, boolean checked, List<MediaItem> images);
    }

    public interface OnHeaderClickListener {
        void onHeaderClick();
    }

    public interface OnItemClickListener {
        void onItemClick(View itemContainer, int position);
    }

    public ImageGridAdapter(Context context, List<Bucket> folders, RequestManager requestManager) {
        this.folders = folders;
        this.requestManager = requestManager;
    }

    /**
     * Uses the caller's selection list itself, so toggling selection through the adapter changes
     * that list.
     */
    public ImageGridAdapter(Context context, List<Bucket> folders, List<MediaItem> sImages, RequestManager requestManager) {
        this(context, folders, requestManager);
        this.selectedItems = sImages;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    public void setShowDuration(boolean showDuration) {
        this.showDuration = showDuration;
    }

    public boolean isShowDuration() {
        return showDuration;
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type -1 is the header cell shown before the media items
        if (viewType == -1) {
            // Inflated with no parent; the header holder gets whatever header listener is set at
            // this moment.
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.abc_activity_chooser_view_see_all, null),
                    headerClickListener);
        } else {
            // Flags and listeners are read here, when a holder is created, not on bind, so set
            // them before the grid is first laid out; singleChoice and showCheckBox go to
            // setHideSelection and setPreviewMode as they stand.
            return new ViewHolderFactory.Builder()
                    .setAdapter(this)
                    .setImageLoader(requestManager)
                    .setParent(parent)
                    .setViewType(viewType)
                    .setColumnCount(spanCount)
                    .setHideSelection(singleChoice)
                    .setPreviewMode(showCheckBox)
                    .setPreviewListener(itemClickListener)
                    .setSelectionInterceptor(folderCheckListener)
                    .setSelectListener(itemSelectListener)
                    .build();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has no item to bind.
        if (getItemViewType(position) == -1) {
            return;
        }
        // With a header, position 5 binds item 4 of the current folder.
        int index = hasHeader ? position - 1 : position;

        MediaItem image = (MediaItem) folders.get(folderIndex).getItems().get(index);
        ((BasePickerViewHolder) holder).bind(image, index);
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        // An absent or empty folder list gives no items, though the header still counts: with the
        // header on that makes 1, and with 10 items, 11.
        if (folders != null && folders.size() > 0) {
            itemCount = folders.get(folderIndex).getItems().size();
        }
        return hasHeader ? itemCount + 1 : itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader && position == 0) {
            return -1;
        } else {
            int index = hasHeader ? position - 1 : position;
            // Non-header positions read the current folder's items, so folders must be non-empty
            // here; the item type's value is the view type the factory builds for.
            return ((MediaItem) folders.get(folderIndex).getItems().get(index)).getType().value;
        }
    }

    public void setItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public void setFolderCheckListener(OnFolderCheckListener folderCheckListener) {
        this.folderCheckListener = folderCheckListener;
    }

    public void setHeaderClickListener(OnHeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
