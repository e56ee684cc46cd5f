/*
 * Picker grid cell for a video, showing a thumbnail, title, duration and a numbered selection
 * badge. setupView resizes the thumbnail to fit the configured column count, so columnCount must
 * be set first. bind fills the views from a VideoItem and from the adapter's selection state. A
 * badge tap toggles selection after the same interceptor check that ImageItemViewHolder uses.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.TimeUtil;

class VideoItemViewHolder extends BasePickerViewHolder {

    public ImageView thumbView;
    public TextView selectedBadge;
    public TextView nameView;
    public TextView durationView;

    public VideoItemViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.durec_video_name);
        durationView = (TextView) itemView.findViewById(R.id.durec_video_duration);
        thumbView = (ImageView) itemView.findViewById(R.id.durec_video_thumb);
        selectedBadge = (TextView) itemView.findViewById(R.id.durec_video_selected);
        selectedBadge.setOnClickListener(this);
    }

    @Override
    public void setupView() {
        // Runs once from the builder, after columnCount and hideSelection have been set.
        resizeThumb(itemView.getContext());
        if (hideSelection) {
            selectedBadge.setVisibility(View.GONE);
        }
    }

    // Fits the thumbnail to one grid column, keeping the item's aspect ratio
    private void resizeThumb(Context context) {
        int screenWidth = DeviceRomUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.__picker_video_item_width);
        int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.__picker_video_item_height);
        int space = context.getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);

        // Splits the screen width among columnCount columns after subtracting columnCount + 1
        // gaps. For example, a 1080 px screen with 3 columns and 12 px gaps gives (1080 - 48) / 3
        // = 344. columnCount must be positive, because 0 divides by zero here.
        int actualWidth = (screenWidth - (columnCount + 1) * space) / columnCount;
        // Scales the design height by the same ratio as the width, multiplying before dividing to
        // keep integer precision. For example, a 200×150 design at width 344 gives 150 * 344 / 200
        // = 258.
        int actualHeight = itemHeight * actualWidth / itemWidth;

        // Casts the thumbnail's layout params to FrameLayout.LayoutParams, so any other params
        // type throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
        params.width = actualWidth;
        params.height = actualHeight;
        thumbView.setLayoutParams(params);
    }

    private boolean selected;

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);

        selected = adapter.isSelected(this.item);
        if (selected) {
            int index = adapter.indexOfSelected(this.item);
            selectedBadge.setText(String.valueOf(index + 1));
        } else {
            selectedBadge.setText("");
        }
        selectedBadge.setSelected(selected);
        thumbView.setSelected(selected);

        // The thumbnail, title and duration below are filled only when the name is neither null
        // nor empty.
        String url = item.getName();
        if (!TextUtils.isEmpty(url)) {
            // Unlike the image cell, the override uses both the width and the height dimensions,
            // so the crop keeps the video item's proportions.
            final RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .override(itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.__picker_video_item_width),
                            itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.__picker_video_item_height))
                    .placeholder(appstacks.message.R.drawable.action_text)
                    .error(appstacks.message.R.drawable.action_text);
            imageLoader.load(url).apply(options)
                    .into(thumbView);
            // Casts to VideoItem, so a MediaItem that is not a VideoItem throws ClassCastException
            // here.
            nameView.setText(((VideoItem) item).getTitle());
            durationView.setText(TimeUtil.formatDuration(((VideoItem) item).getDuration()));
            // The duration text is always set but is shown only when the adapter's isShowDuration
            // returns true.
            durationView.setVisibility(adapter.isShowDuration() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == selectedBadge) {

            // A badge tap toggles selection by default when there is no interceptor, unlike a row
            // tap in the base class.
            boolean sure = true;
            if (selectionInterceptor != null) {
                sure = selectionInterceptor.onFolderCheck(item.getName(), selected, adapter.getSelectedItems());
            }
            if (sure) {
                adapter.toggleSelection(item);
                adapter.notifyDataSetChanged();
            }

        }
    }
}
