/*
 * Holds an icon row's icon, optional version text, update-mark flag and click listener, filled by
 * chained with-methods and read by IconViewHolder.
 */
package com.dorvito.screen.recorder.main.settings.list.item;

import android.view.View;

public class IconSettingItem extends SettingItem {
    public int iconRes;
    /**
     * Null hides the version view in IconViewHolder.
     */
    public String version;
    public boolean showUpdateMark;
    public View.OnClickListener clickListener;

    /**
     * Fixes the span size at 2; the factory SettingItem.createIcon calls this.
     */
    protected IconSettingItem(int itemType) {
        super(itemType, 2);
    }

    /**
     * Returns the subtype so chained calls keep the icon setters.
     */
    @Override
    public IconSettingItem setTitle(String title) {
        return withTitle(title);
    }

    public IconSettingItem withTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public IconSettingItem withIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public IconSettingItem withVersion(String version) {
        this.version = version;
        return this;
    }

    public IconSettingItem withUpdateMark(boolean showUpdateMark) {
        this.showUpdateMark = showUpdateMark;
        return this;
    }

    public IconSettingItem withClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
