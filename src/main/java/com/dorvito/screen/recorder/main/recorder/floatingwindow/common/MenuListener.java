/*
 * Callbacks for the four menu state changes that FloatingActionMenu forwards to its caller.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.common;

public interface MenuListener {
    void onOpened();

    void onOpening();

    void onClosed();

    void onClosing();
}
