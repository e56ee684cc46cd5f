/*
 * Maps ids to the heads-up windows currently shown, so that a click listener or another window can
 * close a window by id alone. Showing a window under an id that is already taken closes the
 * earlier window, and a dismissed window removes its own entry only if it is still the one
 * registered.
 */
package com.dorvito.screen.recorder.main.notification.headsup;

import android.util.SparseArray;

/**
 * The heads-up windows on screen, by id, so an action can close the window that offered it.
 */
public class ActionWindowRegistry {
    private static final ActionWindowRegistry INSTANCE = new ActionWindowRegistry();

    private final SparseArray<HeadsUpWindow> windows = new SparseArray<>();

    public static ActionWindowRegistry getInstance() {
        return INSTANCE;
    }

    /** A window shown under an id replaces the one shown before under it. */
    synchronized void register(int id, HeadsUpWindow window) {
        // The new window goes into the map before the old one is dismissed. When the old window's
        // dismissal unregisters, it finds a different window under the id and leaves the new entry
        // in place.
        HeadsUpWindow old = windows.get(id);
        windows.put(id, window);
        if (old != null && old != window) {
            old.dismiss();
        }
    }

    synchronized void unregister(int id, HeadsUpWindow window) {
        // The check is by identity, so a window that was already replaced cannot remove its
        // successor.
        if (windows.get(id) == window) {
            windows.remove(id);
        }
    }

    public synchronized void dismiss(int id) {
        // Does nothing when no window is registered under the id.
        HeadsUpWindow window = windows.get(id);
        if (window != null) {
            window.dismiss();
        }
    }
}
