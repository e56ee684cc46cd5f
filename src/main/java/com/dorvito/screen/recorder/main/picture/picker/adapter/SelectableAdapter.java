/*
 * Keeps the folder list, which folder is current and the selected items for a RecyclerView
 * adapter; subclasses read folders and folderIndex to lay out their items. Selection relies on the
 * items' equals through contains, indexOf and remove.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Index into folders, not range-checked here, so getCurrentImages throws once it passes the
     * end of the list.
     */
    public int folderIndex;

    protected List<Bucket> folders;
    protected List<MediaItem> selectedItems;

    public SelectableAdapter() {
        folderIndex = 0;
        folders = new ArrayList<>();
        selectedItems = new ArrayList<>();
    }

    public boolean isSelected(MediaItem image) {
        return getSelectedItems().contains(image);
    }

    public int indexOfSelected(MediaItem image) {
        return getSelectedItems().indexOf(image);
    }

    public void toggleSelection(MediaItem image) {
        // Removes the first equal item if present and otherwise appends, so the selection keeps
        // the order in which items were picked.
        if (selectedItems.contains(image)) {
            selectedItems.remove(image);
        } else {
            selectedItems.add(image);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void setFolderIndex(int index) {
        this.folderIndex = index;
    }

    public List<MediaItem> getCurrentImages() {
        return folders.get(folderIndex).getItems();
    }

    public List<String> getCurrentPaths() {
        // One name per item of the current folder, in the same order.
        List<String> paths = new ArrayList<>(getCurrentImages().size());
        for (MediaItem image : getCurrentImages()) {
            paths.add(image.getName());
        }
        return paths;
    }

    public List<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    // Searches the first folder, which holds all items
    public MediaItem findImageByPath(String path) {
        for (MediaItem image : (List<MediaItem>) folders.get(0).getItems()) {
            if (TextUtils.equals(path, image.getName())) {
                return image;
            }
        }

        // Returns null when no item's name equals the path; TextUtils.equals also matches a null
        // path to a null name.
        return null;
    }

}
