/*
 * Adapts a list of SettingItem rows to a RecyclerView: each row's viewType picks a holder class
 * and a layout, and binding hands the row to that holder's bind method. The list is kept by
 * reference rather than copied, so edits made to it by the caller show up on the next bind.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.settings;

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
    private LayoutInflater inflater;
    /**
     * May be null. getItemCount then reports zero, so the RecyclerView never asks for a row's type
     * or a binding.
     */
    private List<SettingItem> items;

    public SettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items  = items;

        inflater = LayoutInflater.from(context);
    }

    public SettingViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        SettingViewHolder vh;
        // Type 1 uses the plain button layout, 2 the progress layout and 3 the layout with
        // subtext. Any other viewType throws, so every SettingItem must carry one of these three
        // values.
        switch (viewType) {
            case 1:
                vh = new ButtonSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false));
                break;
            case 2:
                vh = new ProgressSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false));
                break;
            case 3:
                vh = new ShareVideoSettingViewHolder(inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false));
                break;
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }
        return vh;
    }

    public void bindItem(SettingViewHolder holder, int position) {
        SettingItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        SettingItem item = items.get(position);
        return item.viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns holders from
        // createItemViewHolder, and each of those is a SettingViewHolder subclass.
        bindItem((SettingViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
