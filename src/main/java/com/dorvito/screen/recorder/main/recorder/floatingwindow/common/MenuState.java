/*
 * Menu lifecycle; FloatingActionMenu starts CLOSED and moves between states only through its
 * notify methods.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.common;

enum MenuState {
    OPENING,
    OPENED,
    CLOSING,
    CLOSED
}
