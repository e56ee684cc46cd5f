/*
 * Shows a list of SettingItem objects in a RecyclerView. The class of each row's holder and its
 * layout are chosen from the item's viewType, and drawing is handed to the holder's bind. The
 * adapter stores the caller's list reference rather than building its own, so it shows whatever
 * that list holds at the moment it binds.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.SettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.ProgressSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.ShareVideoSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.ButtonSettingViewHolder;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;

import java.util.List;

/**
 * Adapter class for the settings page.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private List<SettingItem> items;

    public SettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        // The inflater is created once here and reused for every holder the adapter creates.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty; getItemViewType and onBindViewHolder index into the list
        // without a check, which works because RecyclerView only calls them for positions below
        // this count.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item's viewType must be 1, 2 or 3 to match the cases in onCreateViewHolder.
        return items.get(position).viewType;
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SettingViewHolder holder;
        View view;

        // Type 1 maps to ButtonSettingViewHolder, 2 to ProgressSettingViewHolder and 3 to
        // ShareVideoSettingViewHolder; any other value throws IllegalArgumentException when the
        // holder is created.
        switch (viewType) {
            case 1:
                // Passing false for attachToRoot lets RecyclerView attach the view itself, while
                // the parent still supplies the layout params.
                view = inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false);
                holder = new ButtonSettingViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false);
                holder = new ProgressSettingViewHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false);
                holder = new ShareVideoSettingViewHolder(view);
                break;
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {
        // Holders are recycled across positions, so each call gets whatever item now sits at this
        // position.
        holder.bind(items.get(position));
    }
}
