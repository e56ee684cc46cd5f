/*
 * Binds an IconSettingItem into a row with an icon, optional title, optional version text and an
 * update mark, and attaches its click listener.
 */
package com.dorvito.screen.recorder.main.settings.list.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.settings.list.item.IconSettingItem;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;

public class IconViewHolder extends ItemViewHolder {
    ImageView iconView;
    TextView titleView2;
    TextView versionView;
    View updateMarkView;

    public IconViewHolder(View view) {
        super(view);

        iconView = (ImageView) itemView.findViewById(R.id.setting_item_icon);
        // Looks up the same id as the base class's titleView, so both fields refer to one view.
        titleView2 = (TextView) itemView.findViewById(R.id.setting_item_title);
        versionView = (TextView) itemView.findViewById(R.id.setting_item_version_code);
        updateMarkView = itemView.findViewById(R.id.setting_item_update_mark);
    }

    @Override
    public void bind(final SettingItem data) {
        final IconSettingItem settingItem = (IconSettingItem) data;
        iconView.setImageResource(settingItem.iconRes);

        // Only null hides the title or the version; an empty string keeps the view visible with no
        // text.
        if (settingItem.title == null) {
            titleView2.setVisibility(View.GONE);
        } else {
            titleView2.setVisibility(View.VISIBLE);
            titleView2.setText(settingItem.title);
        }


        if (settingItem.version == null) {
            versionView.setVisibility(View.GONE);
        } else {
            versionView.setVisibility(View.VISIBLE);
            versionView.setText(settingItem.version);
        }

        updateMarkView.setVisibility(settingItem.showUpdateMark ? View.VISIBLE : View.GONE);

        // Any listener, including null, replaces the one from a previous bind.
        itemView.setOnClickListener(settingItem.clickListener);
    }
}
