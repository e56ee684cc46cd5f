/*
 * Holds the data for one settings row listing the platform accounts that can be logged out. The
 * row keeps an ordered list of entries, each with a platform, icon, label and click listener, plus
 * a flag that LogoutItemHolder reads to show or hide the row's divider.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings;

import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class LogoutItem extends SettingItem {

    /**
     * Read by LogoutItemHolder.bind. False gives the divider INVISIBLE, which hides it but keeps
     * its space.
     */
    public boolean visible;
    /**
     * The list order is the display order. SettingsAdapter.removeLogoutEntry takes entries out and
     * drops the whole row once the list is empty.
     */
    public final List<LogoutEntry> entries = new ArrayList<>(5);

    public LogoutItem(int id) {
        // 1001 is the view type of the logout item
        super(id, 1001);
    }

    public LogoutItem addEntry(LogoutEntry entry) {
        entries.add(entry);
        return this;
    }

    /**
     * LogoutEntry does not override equals, so only the same entry instance is removed.
     */
    public LogoutItem removeEntry(LogoutEntry entry) {
        entries.remove(entry);
        return this;
    }

    public LogoutItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Called by the row's click handler with whichever entry is bound at click time.
     */
    interface LogoutClickListener {
        void onClick(LogoutEntry entry);
    }

    static public class LogoutEntry {

        public enum LogoutPlatform {
            YOUTUBE, FACEBOOK, TWITCH
        }

        public final LogoutPlatform platform;

        public LogoutEntry(LogoutPlatform platform) {
            this.platform = platform;
        }

        int iconRes;

        public LogoutEntry setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public String label;

        public LogoutEntry setLabel(String label) {
            this.label = label;
            return this;
        }

        LogoutClickListener listener;

        public LogoutEntry setListener(LogoutClickListener listener) {
            this.listener = listener;
            return this;
        }

    }
}
