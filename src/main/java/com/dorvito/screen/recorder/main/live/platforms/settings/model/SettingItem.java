/*
 * The data one settings row displays: a fixed id and view type, plus a title, icon, summary,
 * button text, click listener and visibility flags. Every setter returns the same item, so a row
 * can be built in one chained expression. Plain items get view type 1 from the one-argument
 * constructor; subclasses pass their own through the two-argument one.
 */
package com.dorvito.screen.recorder.main.live.platforms.settings.model;

import android.view.View;

public class SettingItem {

    /**
     * The holders set this as the bound row's view id.
     */
    public final int id;

    /**
     * Fixed at construction; subclasses supply their own value through the two-argument
     * constructor.
     */
    public final int viewType;

    public String title;

    private int iconRes;

    private String summary;

    private String buttonText;

    /**
     * Null by default, which leaves the bound row with no click listener.
     */
    private View.OnClickListener clickListener;

    /**
     * Divider, dot and button start hidden and the row starts clickable until the matching setters
     * change them.
     */
    private boolean lineVisible = false;

    private boolean dotVisible = false;

    private boolean clickable = true;

    private boolean buttonVisible = false;

    private boolean selected = false;

    private boolean pinned = false;

    private boolean hidden;

    /**
     * Plain items always get view type 1.
     */
    public SettingItem(int id) {
        this.id = id;
        this.viewType = 1;
    }

    public SettingItem(int id, int viewType) {
        this.id = id;
        this.viewType = viewType;
    }

    public SettingItem setIconRes(int res) {
        iconRes = res;
        return this;
    }

    public int getIconRes() {
        return iconRes;
    }

    public SettingItem setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public SettingItem setClickListener(View.OnClickListener v) {
        this.clickListener = v;
        return this;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public boolean isLineVisible() {
        return lineVisible;
    }

    public SettingItem setLineVisible(boolean lineVisible) {
        this.lineVisible = lineVisible;
        return this;
    }

    public boolean isDotVisible() {
        return dotVisible;
    }

    public SettingItem setDotVisible(boolean dotVisible) {
        this.dotVisible = dotVisible;
        return this;
    }

    public boolean isClickable() {
        return clickable;
    }

    public SettingItem setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public SettingItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public SettingItem setButtonVisible(boolean buttonVisible) {
        this.buttonVisible = buttonVisible;
        return this;
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public SettingItem setButtonText(String text) {
        this.buttonText = text;
        return this;
    }

    public String getButtonText() {
        return buttonText;
    }

    public SettingItem setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    public SettingItem setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }
}
