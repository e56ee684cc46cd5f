/*
 * Feeds the multicast settings list to a RecyclerView. The constructor has SettingsBuilder fill
 * the ordered items list and the entriesById lookup. getItemViewType picks the holder kind, and
 * createHolder inflates the matching layout. Each update method finds an item by id in
 * entriesById, changes it and notifies only that position, found with items.indexOf. Removals drop
 * the item from both collections so the two stay consistent.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.common.ui.setting.holder.PlaceholderViewHolder;
import com.dorvito.screen.recorder.main.live.common.ui.setting.holder.SettingItemViewHolder;
import com.dorvito.screen.recorder.main.live.common.ui.setting.holder.SettingViewHolder;
import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItem;
import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItemBuilder;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings.LogoutItem.LogoutEntry;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

    /**
     * Lookup from id to item, filled by SettingsBuilder.buildItems; the update methods read it
     * with the ids passed to them.
     */
    private SparseArray<SettingItem> entriesById = new SparseArray<SettingItem>();
    private List<SettingItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private SettingsBuilder builder;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SettingViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Items are built here, before the adapter is attached, so getItemCount is correct from the
     * first layout pass.
     */
    public SettingsAdapter(Context context, SettingsBuilder builder, SettingsBuilder.ItemActionListener actionListener) {
        inflater = LayoutInflater.from(context);
        this.builder = builder;
        builder.buildItems(items, entriesById, actionListener);
    }

    /**
     * Each view type needs a matching branch; any other value throws rather than returning a
     * holder that cannot bind.
     */
    public SettingViewHolder createHolder(ViewGroup parent, int viewType) {
        // 1: setting item, 2: divider, 1001: logout item
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.durec_live_setting_item_layout, parent, false);
            return new SettingItemViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.durec_live_setting_divider_layout, parent, false);
            return new PlaceholderViewHolder(view);
        }
        else if (viewType == 1001) {
            View view = inflater.inflate(R.layout.durec_multicast_live_setting_item_logout_layout, parent, false);
            // The second layout is for the per-account rows that LogoutItemHolder inflates itself.
            return new LogoutItemHolder(view, R.layout.durec_multicast_live_setting_item_logout_platform_layout);
        }
        else {
            throw new IllegalArgumentException("Unknown type: " + viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value must be 1, 2 or 1001, or createHolder throws.
        return items.get(position).spanSize;
    }

    public void bindHolder(SettingViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemSubtitle(int id, String subtitle) {
        // Precondition: the id is in entriesById and maps to a SettingItemBuilder. Unlike
        // removeItem, there is no null guard here.
        SettingItemBuilder settingItem = (SettingItemBuilder) entriesById.get(id);
        settingItem.summary = subtitle;
        notifyItemChanged(items.indexOf(settingItem));
    }

    public void removeLogoutEntry(LogoutEntry entry) {
        // The logout row is found by its fixed id. If it has already been dropped, there is
        // nothing to update.
        LogoutItem item = (LogoutItem) entriesById.get(R.id.multicast_live_setting_logout);
        if (item == null) {
            return;
        }
        item.removeEntry(entry);
        int position = items.indexOf(item);
        if (position < 0) {
            return;
        }
        // Removing the last entry removes the whole row, so an empty logout section is never
        // shown. With 2 entries, removing one only redraws the row.
        if (item.entries.isEmpty()) {
            items.remove(item);
            entriesById.remove(R.id.multicast_live_setting_logout);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    /**
     * The checked flag is passed to setLoading. The same preconditions as setItemSubtitle apply.
     */
    public void setItemChecked(int id, boolean checked) {
        SettingItemBuilder item = (SettingItemBuilder) entriesById.get(id);
        item.setLoading(checked);
        notifyItemChanged(items.indexOf(item));
    }

    public void removeItem(int id) {
        SettingItemBuilder settingItem = (SettingItemBuilder) entriesById.get(id);
        if (settingItem == null) {
            return;
        }
        // The position is taken before the removal, because notifyItemRemoved needs the index the
        // row had.
        int i = items.indexOf(settingItem);
        if (i < 0) {
            return;
        }
        items.remove(settingItem);
        entriesById.remove(id);
        notifyItemRemoved(i);
    }
}
