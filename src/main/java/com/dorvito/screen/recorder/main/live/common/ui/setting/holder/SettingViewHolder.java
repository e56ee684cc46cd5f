/*
 * Common base for settings row holders, so an adapter can call bind with any SettingItem and each
 * subclass decides how to show it.
 */
package com.dorvito.screen.recorder.main.live.common.ui.setting.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItem;

public abstract class SettingViewHolder extends RecyclerView.ViewHolder {
    public SettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(SettingItem item);
}
