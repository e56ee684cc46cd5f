/*
 * Picker grid cell for an image: it shows a thumbnail and a badge that numbers the item's place in
 * the adapter's selection. bind reads the selection state from the adapter and loads the thumbnail
 * through the injected Glide RequestManager. Tapping the badge toggles selection directly, asking
 * the selection interceptor first when one is set.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

class ImageItemViewHolder extends BasePickerViewHolder {

    protected ImageView thumbView;
    protected TextView selectedBadge;

    public ImageItemViewHolder(View itemView) {
        super(itemView);
        thumbView = (ImageView) itemView.findViewById(R.id.iv_photo);
        selectedBadge = (TextView) itemView.findViewById(R.id.v_selected);
        // The badge shares the row's onClick, so onClick checks which view was tapped.
        selectedBadge.setOnClickListener(this);
    }

    @Override
    public void setupView() {
        if (hideSelection) {
            selectedBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Cached by bind, so a badge tap passes the selection state as it was when the row was last
     * bound.
     */
    private boolean selected;

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);

        selected = adapter.isSelected(this.item);
        if (selected) {
            int index = adapter.indexOfSelected(this.item);
            // indexOfSelected is zero-based, so the first selected item shows 1.
            selectedBadge.setText(String.valueOf(index + 1));
        } else {
            selectedBadge.setText("");
        }
        selectedBadge.setSelected(selected);
        thumbView.setSelected(selected);

        String url = item.getName();
        // TextUtils.isEmpty is true for null as well as for an empty string, so either one skips
        // the thumbnail load.
        if (!TextUtils.isEmpty(url)) {
            // Requests a center-cropped image using __picker_video_item_width for both sides, with
            // the same drawable shown while loading and on error.
            final RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.__picker_video_item_width),
                            itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.__picker_video_item_width))
                    .placeholder(appstacks.message.R.drawable.action_menu_presenter)
                    .error(appstacks.message.R.drawable.action_menu_presenter);
            imageLoader.load(url).apply(options)
                    .into(thumbView);
        }
    }

    @Override
    public void onClick(View v) {
        // The base onClick acts only on itemView, so a badge tap reaches only the branch below.
        super.onClick(v);
        if (v == selectedBadge) {

            // Unlike a row tap, a badge tap toggles selection by default when no interceptor is
            // set.
            boolean sure = true;
            if (selectionInterceptor != null) {
                sure = selectionInterceptor.onFolderCheck(item.getName(), selected, adapter.getSelectedItems());
            }
            if(sure) {
                adapter.toggleSelection(item);
                adapter.notifyDataSetChanged();
            }

        }
    }
}
