/*
 * A SettingItem with view type 2 that also records whether its row shows a progress bar; its
 * setters return the item for chaining.
 */
package com.dorvito.screen.recorder.main.live.platforms.settings.model;

public class ProgressSettingItem extends SettingItem {

    private boolean progressVisible;

    private boolean hidden;

    public ProgressSettingItem(int id) {
        super(id, 2);
    }


    public SettingItem setProgressVisible(boolean progressVisible) {
        this.progressVisible = progressVisible;
        return this;
    }

    public boolean isProgressVisible() {
        return progressVisible;
    }

    @Override
    public SettingItem setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }
}
