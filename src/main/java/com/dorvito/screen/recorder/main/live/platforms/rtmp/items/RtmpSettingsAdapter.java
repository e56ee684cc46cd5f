/*
 * Shows SettingItem rows in a RecyclerView. The row layout and view holder are chosen from each
 * item's viewType, and the holder binds the item. The list is kept by reference, so changes to it
 * only show after the caller notifies the adapter.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.items;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.ButtonSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.ProgressSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.SettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.ShareVideoSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;

import java.util.List;

/**
 * Setting adapter
 */

public class RtmpSettingsAdapter extends RecyclerView.Adapter {

    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<SettingItem> items;
    private LayoutInflater inflater;
    private Context context;

    public RtmpSettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createSettingViewHolder returns only SettingViewHolder
        // subclasses.
        bindSettingViewHolder((SettingViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSettingViewHolder(parent, viewType);
    }

    /**
     * Maps view type 1 to a button row, 2 to a progress row and 3 to a subtext row; any other
     * value throws IllegalArgumentException. Each layout is inflated against parent for its layout
     * params but not attached, because RecyclerView attaches the view itself.
     */
    public SettingViewHolder createSettingViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false);
                return new ButtonSettingViewHolder(view);
            case 2:
                view = inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false);
                return new ProgressSettingViewHolder(view);
            case 3:
                view = inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false);
                return new ShareVideoSettingViewHolder(view);
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }
    }

    public void bindSettingViewHolder(SettingViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is read straight from the item's public viewType field, so every item must
        // carry 1, 2 or 3 or row creation throws.
        return items.get(position).viewType;
    }
}
