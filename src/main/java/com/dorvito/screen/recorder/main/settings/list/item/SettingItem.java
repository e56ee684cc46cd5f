/*
 * Base record for a settings row: a caller-chosen type number, a fixed span size and a title, with
 * factories for the plain, switch, icon and card kinds.
 */
package com.dorvito.screen.recorder.main.settings.list.item;

public class SettingItem {
    public final int itemType;
    public final int spanSize;
    public String title;

    /**
     * Plain items, made only through createPlain, get span size 4; subclasses pass their own:
     * switch 1, icon 2, card 3.
     */
    private SettingItem(int itemType) {
        this.itemType = itemType;

        this.spanSize = 4;
    }

    protected SettingItem(int itemType, int spanSize) {
        this.itemType = itemType;
        this.spanSize = spanSize;
    }

    public SettingItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public static SettingItem createPlain(int itemType) {
        return new SettingItem(itemType);
    }

    public static SwitchSettingItem createSwitch(int itemType) {
        return new SwitchSettingItem(itemType);
    }

    public static IconSettingItem createIcon(int itemType) {
        return new IconSettingItem(itemType);
    }

    public static CardSettingItem createCard(int itemType) {
        return new CardSettingItem(itemType);
    }
}
