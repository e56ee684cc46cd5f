/*
 * Mutable settings row data read directly by SettingItemViewHolder.bind. The chained setters
 * return this, while the subtitle, switch, arrow and listener fields have no setter and are
 * assigned directly.
 */
package com.dorvito.screen.recorder.main.live.common.ui.setting.item;

import android.view.View;

import com.dorvito.screen.recorder.ui.DuSwitchButton;

public class SettingItemBuilder extends SettingItem {
    public int iconRes;
    public String title;
    public String subtitle;
    public String summary;
    public boolean hasSwitch;
    public boolean showArrow;
    public boolean loading;
    /**
     * False by default, so a row hides its divider unless setShowLine(true) is called.
     */
    public boolean showLine = false;
    public View.OnClickListener clickListener;
    public boolean switchChecked;
    public DuSwitchButton.OnCheckedChangeListener checkedListener;
    public DuSwitchButton.ClickInterceptor clickInterceptor;

    /**
     * Package-private, so rows are created through SettingItem.createBuilder, and the span size is
     * always 1.
     */
    SettingItemBuilder(int viewType) {
        super(viewType, 1);
    }

    public SettingItemBuilder setIconRes(int res) {
        iconRes = res;
        return this;
    }

    public SettingItemBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public SettingItemBuilder setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public SettingItemBuilder setShowLine(boolean showLine) {
        this.showLine = showLine;
        return this;
    }

    public SettingItemBuilder setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public SettingItemBuilder setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }

}
