/*
 * View holder whose bind does nothing, so the row shows its inflated layout unchanged whatever
 * item it is given.
 */
package com.dorvito.screen.recorder.main.live.common.ui.setting.holder;

import android.view.View;

import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItem;

public class PlaceholderViewHolder extends SettingViewHolder {


    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(SettingItem item) {

    }
}
