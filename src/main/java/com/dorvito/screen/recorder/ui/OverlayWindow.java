/*
 * Maps FloatingWindow's back-key callback onto a simpler onBack, and makes the window focusable at
 * show time only when a back listener is set.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;

/**
 * A floating window that takes the back key when its subclass gives a listener for it: the
 * window is then focusable, so a back press goes to the listener instead of the app below.
 */
public abstract class OverlayWindow extends FloatingWindow {

    public interface OnBackKeyListener extends FloatingWindow.OnBackKeyListener {
        void onBack();

        @Override
        default void onBackKey() {
            onBack();
        }
    }

    public OverlayWindow(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // Checked on each show, so a listener set after show takes effect at the next show; this
        // class never clears focusability once it has been set.
        if (getBackKeyListener() != null) {
            setFocusable(true);
        }
        super.show();
    }
}
