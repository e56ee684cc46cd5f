/*
 * Creates picker grid view holders through a Builder that collects the adapter, parent, view type
 * and display settings. build chooses the holder class from the view type and inflates its layout
 * with the parent's context. It then copies every collected setting into the holder and calls
 * setupView last, so the holder's one-time layout work sees the final settings. Any view type
 * other than VIDEO or IMAGE raises IllegalArgumentException.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calrevel.R;
import com.bumptech.glide.RequestManager;
import com.dorvito.screen.recorder.main.picture.picker.adapter.ImageGridAdapter;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

public class ViewHolderFactory {

    public static class Builder {
        private ImageGridAdapter adapter;
        private ViewGroup parent;
        /**
         * Compared against MediaItem.MediaType values in build; as an int it is 0 if never set.
         */
        private int viewType;
        private int columnCount;

        private boolean hideSelection;
        private boolean previewMode;
        private ImageGridAdapter.OnItemClickListener previewListener;
        private ImageGridAdapter.OnItemSelectListener selectListener;
        private RequestManager imageLoader;

        private ImageGridAdapter.OnFolderCheckListener selectionInterceptor;

        public Builder setAdapter(ImageGridAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Only the parent's context is used. parent must be set before build, otherwise the
         * getContext call throws NullPointerException.
         */
        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public Builder setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public Builder setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        public Builder setHideSelection(boolean hideSelection) {
            this.hideSelection = hideSelection;
            return this;
        }

        public Builder setPreviewMode(boolean previewMode) {
            this.previewMode = previewMode;
            return this;
        }

        public Builder setPreviewListener(ImageGridAdapter.OnItemClickListener previewListener) {
            this.previewListener = previewListener;
            return this;
        }

        public Builder setSelectionInterceptor(ImageGridAdapter.OnFolderCheckListener selectionInterceptor) {
            this.selectionInterceptor = selectionInterceptor;
            return this;
        }

        public Builder setSelectListener(ImageGridAdapter.OnItemSelectListener selectListener) {
            this.selectListener = selectListener;
            return this;
        }

        public Builder setImageLoader(RequestManager imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public BasePickerViewHolder build() {
            // VIDEO maps to VideoItemViewHolder and IMAGE to ImageItemViewHolder; any other type
            // leaves the holder null.
            BasePickerViewHolder viewHolder = null;
            if (viewType == MediaItem.MediaType.VIDEO.value) {
                viewHolder = new VideoItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.abc_font_family_body_1_material, null));
            } else if (viewType == MediaItem.MediaType.IMAGE.value) {
                viewHolder = new ImageItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.abc_activity_chooser_view_see_all, null));
            }

            // Checked before any configuration, so an unknown type fails here with an explicit
            // message instead of a NullPointerException in the setter chain.
            if (viewHolder == null) {
                throw new IllegalArgumentException("viewType is invalid!");
            }
            // setupView must come last, because VideoItemViewHolder reads columnCount there and
            // both subclasses read hideSelection there.
            viewHolder.setAdapter(adapter)
                    .setImageLoader(imageLoader)
                    .setHideSelection(hideSelection)
                    .setPreviewMode(previewMode)
                    .setColumnCount(columnCount)
                    .setPreviewListener(previewListener)
                    .setSelectListener(selectListener)
                    .setSelectionInterceptor(selectionInterceptor)
                    .setupView();
            return viewHolder;
        }
    }

}
