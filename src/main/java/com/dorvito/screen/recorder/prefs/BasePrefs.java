/*
 * Wraps a subclass-supplied SharedPreferences with typed getters and setters. Each setter asks
 * editor() for the open batch editor or a fresh one, then hands it to applyUnlessBatched. That
 * method applies a fresh editor at once and leaves the batch editor for commitEdit. Reads always
 * go straight to the preferences, so values written inside an open batch are not seen until
 * commitEdit applies them.
 */
package com.dorvito.screen.recorder.prefs;

import android.content.SharedPreferences;

/**
 * Typed reads and writes on the SharedPreferences file that the subclass opens. Writes between
 * beginEdit() and commitEdit() go into one editor and are applied together.
 */
public abstract class BasePrefs {
    /**
     * The shared editor of an open batch, null outside one. Guarded by this object's lock.
     */
    private SharedPreferences.Editor batch;

    protected abstract SharedPreferences getPreferences();

    public synchronized void beginEdit() {
        if (batch == null) {
            // A second beginEdit while a batch is open keeps the same editor, so nested begins
            // share one commit.
            batch = getPreferences().edit();
        }
    }

    public synchronized void commitEdit() {
        if (batch != null) {
            // apply() updates memory at once and writes to disk in the background. Clearing the
            // field ends the batch so later writes apply alone.
            batch.apply();
            batch = null;
        }
    }

    public void clearAll() {
        // Uses its own editor, so it takes effect at once even inside a batch.
        getPreferences().edit().clear().apply();
    }

    private synchronized SharedPreferences.Editor editor() {
        return batch != null ? batch : getPreferences().edit();
    }

    private synchronized void applyUnlessBatched(SharedPreferences.Editor editor) {
        // A reference check: only the batch editor itself is held back.
        if (editor != batch) {
            editor.apply();
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return getPreferences().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        applyUnlessBatched(editor().putBoolean(key, value));
    }

    public int getInt(String key, int def) {
        return getPreferences().getInt(key, def);
    }

    public void putInt(String key, int value) {
        applyUnlessBatched(editor().putInt(key, value));
    }

    public long getLong(String key, long def) {
        return getPreferences().getLong(key, def);
    }

    public void putLong(String key, long value) {
        applyUnlessBatched(editor().putLong(key, value));
    }

    public float getFloat(String key, float def) {
        return getPreferences().getFloat(key, def);
    }

    public void putFloat(String key, float value) {
        applyUnlessBatched(editor().putFloat(key, value));
    }

    public String getString(String key, String def) {
        return getPreferences().getString(key, def);
    }

    public void putString(String key, String value) {
        applyUnlessBatched(editor().putString(key, value));
    }

    public boolean contains(String key) {
        return getPreferences().contains(key);
    }

    public void remove(String key) {
        applyUnlessBatched(editor().remove(key));
    }
}
