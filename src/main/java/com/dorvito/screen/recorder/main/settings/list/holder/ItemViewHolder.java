/*
 * Base RecyclerView holder for settings rows: it finds the setting_item_title view and, unless a
 * subclass overrides bind, shows only the item's title in it.
 */
package com.dorvito.screen.recorder.main.settings.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    protected TextView titleView;

    public ItemViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.setting_item_title);
    }

    public void bind(SettingItem item) {
        titleView.setText(item.title);
    }
}
