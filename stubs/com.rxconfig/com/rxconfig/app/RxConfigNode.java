/* Stand-in for the remote-config SDK com.rxconfig (not served by any registry). */
package com.rxconfig.app;

import android.content.SharedPreferences;

/**
 * Stand-in for the remote-config SDK's node (not served by any registry): one named group of
 * config values, kept in preferences; a value never fetched reads as the default.
 */
public class RxConfigNode {
    private final SharedPreferences prefs;

    RxConfigNode(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /** The value, or "" when absent. */
    public String getEString(String key) {
        return prefs.getString(key, "");
    }

    public boolean getBool(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }
}
