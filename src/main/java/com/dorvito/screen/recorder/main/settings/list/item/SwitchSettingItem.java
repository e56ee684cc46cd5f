/*
 * Holds the state of a switch-style settings row, filled by chained with-methods and read by
 * SwitchViewHolder: whether the switch shows, its checked flag, icon, texts, line alignment and
 * listeners. The wrapped toggle listener writes each new checked value back into the item, so a
 * later bind shows the switch in its last state.
 */
package com.dorvito.screen.recorder.main.settings.list.item;

import android.view.View;

import com.dorvito.screen.recorder.ui.DuSwitchButton;

public class SwitchSettingItem extends SettingItem {
    public boolean showSwitch;
    public boolean checked;
    public int iconRes;
    public String subtitle;
    public String summary;
    public boolean alignTitle;
    public View.OnClickListener clickListener;
    public DuSwitchButton.OnCheckedChangeListener checkedListener;
    public DuSwitchButton.ClickInterceptor clickInterceptor;
    public boolean highlighted;

    /**
     * Span size is fixed at 1; instances come from SettingItem.createSwitch.
     */
    SwitchSettingItem(int itemType) {
        super(itemType, 1);
    }

    @Override
    public SwitchSettingItem setTitle(String title) {
        return withTitle(title);
    }

    /**
     * Sets showSwitch; when false, the holder hides the switch and attaches clickListener to the
     * row directly.
     */
    public SwitchSettingItem withDotVisible(boolean showSwitch) {
        this.showSwitch = showSwitch;
        return this;
    }

    public SwitchSettingItem withChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SwitchSettingItem withPromptEnabled(boolean highlighted) {
        this.highlighted = highlighted;
        return this;
    }

    public SwitchSettingItem withIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public SwitchSettingItem withTitle(String title) {
        super.setTitle(title);
        return this;
    }

    /**
     * Sets subtitle, which is shown in setting_item_subtitle; withOperation below sets summary.
     */
    public SwitchSettingItem withSummary(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public SwitchSettingItem withOperation(String summary) {
        this.summary = summary;
        return this;
    }

    /**
     * Sets alignTitle; true drops the divider's left alignment to the title.
     */
    public SwitchSettingItem withSpanFull(boolean alignTitle) {
        this.alignTitle = alignTitle;
        return this;
    }

    public SwitchSettingItem withClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public SwitchSettingItem withToggleListener(final DuSwitchButton.OnCheckedChangeListener checkedListener) {
        // The caller's listener, which may be null, runs first; the new state is then stored in
        // checked, so rebinding a recycled row restores it.
        this.checkedListener = new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton buttonView, boolean isChecked) {
                if (checkedListener != null) {
                    checkedListener.onCheckedChanged(buttonView, isChecked);
                }
                SwitchSettingItem.this.checked = isChecked;
            }
        };
        return this;
    }

    public SwitchSettingItem withToggleInterceptor(DuSwitchButton.ClickInterceptor interceptor) {
        this.clickInterceptor = interceptor;
        return this;
    }
}
