package com.dorvito.screen.recorder.main.live.platforms.settings.model;

/**
 * A SettingItem that adds the share-progress and arrow flags ShareVideoSettingViewHolder reads;
 * both start false, and the one-argument constructor uses view type 3.
 */
public class ShareVideoSettingItem extends SettingItem {

    private boolean shareProgressVisible;
    private boolean showArrow;

    public ShareVideoSettingItem(int id) {
        this(id, 3);
    }

    /**
     * Lets a caller choose a different view type while keeping the share flags.
     */
    public ShareVideoSettingItem(int id, int viewType) {
        super(id, viewType);
    }

    public SettingItem setShareProgressVisible(boolean shareProgressVisible) {
        this.shareProgressVisible = shareProgressVisible;
        return this;
    }

    public boolean isShareProgressVisible() {
        return this.shareProgressVisible;
    }

    public SettingItem setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        return this;
    }

    public boolean isShowArrow() {
        return showArrow;
    }
}
