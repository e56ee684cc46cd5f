/*
 * Base for overlays that draw onto a caller's canvas and report visibility changes through one
 * optional listener, which subclasses call after updating their view.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import android.graphics.Canvas;

public abstract class BaseOverlay {
    protected OverlayListener listener;

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    public abstract void draw(Canvas canvas);

    public abstract void release();

    public interface OverlayListener {
        void onOverlayChanged(BaseOverlay overlay, boolean visible);
    }
}
