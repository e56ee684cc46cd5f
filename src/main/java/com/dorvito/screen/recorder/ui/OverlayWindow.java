package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.view.KeyEvent;

/**
 * A floating window that takes the back key when its subclass gives a listener for it: the
 * window is then focusable and a back press goes to the listener instead of the app below.
 */
public abstract class OverlayWindow extends FloatingWindow {

    public interface OnBackKeyListener {
        void onBack();
    }

    public OverlayWindow(Context context) {
        super(context);
    }

    /** The back key's listener, or null to leave the back key to the app below. */
    protected OnBackKeyListener getBackKeyListener() {
        return null;
    }

    @Override
    public void show() {
        final OnBackKeyListener listener = getBackKeyListener();
        if (listener != null) {
            setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            contentView.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    listener.onBack();
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
        }
        super.show();
        if (listener != null) {
            contentView.requestFocus();
        }
    }
}
