/*
 * Base RecyclerView holder for settings rows; each subclass fills its own views from one kind of
 * SettingItem in bind.
 */
package com.dorvito.screen.recorder.main.live.platforms.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;

public abstract class SettingViewHolder<T extends SettingItem> extends RecyclerView.ViewHolder {

    public SettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T settingItem);
}
