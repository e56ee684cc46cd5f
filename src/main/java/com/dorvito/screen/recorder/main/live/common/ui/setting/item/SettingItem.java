/*
 * Immutable base for a settings row, carrying a view type and a grid span; createBuilder returns
 * the mutable builder row type.
 */
package com.dorvito.screen.recorder.main.live.common.ui.setting.item;

public class SettingItem {

    public final int viewType;
    public final int spanSize;

    protected SettingItem(int viewType, int spanSize) {
        this.viewType = viewType;
        this.spanSize = spanSize;
    }

    public static SettingItemBuilder createBuilder(int viewType) {
        return new SettingItemBuilder(viewType);
    }
}
