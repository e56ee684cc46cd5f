/*
 * Shows live-stream setting items in a RecyclerView. It picks a row layout and view holder from
 * each item's viewType and leaves all binding to the holder. The list is held by reference, so
 * changes to it appear only after the caller notifies the adapter.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.settings;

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

public class SettingsAdapter extends RecyclerView.Adapter<SettingViewHolder> {
    private List<SettingItem> items;
    private Context context;
    private LayoutInflater inflater;

    public SettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 uses the button holder, type 2 the progress holder, and type 3 the share-video
        // holder with the subtext layout. Any other viewType in the list throws here when that row
        // is first created.
        switch (viewType) {
            case 1:
                View view = this.inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false);
                return new ButtonSettingViewHolder(view);

            case 2:
                View progressView = this.inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false);
                return new ProgressSettingViewHolder(progressView);

            case 3:
                View shareItem = this.inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false);
                return new ShareVideoSettingViewHolder(shareItem);

            default:
                throw new IllegalArgumentException("View type is unknown!");
        }
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {
        final SettingItem item = this.items.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the bind and view-type methods, which assume a list,
        // are never reached.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value comes straight from the item, so it must be 1, 2 or 3 to match
        // onCreateViewHolder.
        return this.items.get(position).viewType;
    }

}
