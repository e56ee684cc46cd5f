/*
 * Shows a list of setting items as RecyclerView rows. Each item's viewType picks one of three row
 * holders, inflated from its own layout, and the holder's bind call fills it with the item at that
 * position. RecyclerView drives the adapter through getItemViewType, onCreateViewHolder and
 * onBindViewHolder, which hand off to the typed helper methods.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.ButtonSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.ProgressSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.SettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.ShareVideoSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<SettingItem> items;
    private LayoutInflater inflater;

    public SettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Type 1 gives a button row, 2 a progress row and 3 a row with subtext; any other value, for
     * example 0, throws IllegalArgumentException. Inflating with attachToRoot false lets
     * RecyclerView attach the row itself.
     */
    public SettingViewHolder createSettingViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new ButtonSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_item,
                        parent, false));
            case 2:
                return new ProgressSettingViewHolder(inflater.inflate(
                        R.layout.durec_live_ytb_setting_progress_item, parent, false));
            case 3:
                return new ShareVideoSettingViewHolder(inflater.inflate(
                        R.layout.durec_live_setting_with_subtext_item, parent, false));
        }

        throw new IllegalArgumentException("View type is unknown!");
    }

    public void bindViewHolder(SettingViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView asks for no positions and the unguarded
        // items.get calls below are not reached.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSettingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createSettingViewHolder, whose return
        // type is SettingViewHolder.
        bindViewHolder((SettingViewHolder) holder, position);
    }
}
