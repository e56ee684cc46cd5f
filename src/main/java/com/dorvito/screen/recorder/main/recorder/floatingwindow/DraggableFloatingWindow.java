/*
 * Adds the two hooks the close target uses while a window is dragged: a hover state that halves
 * the content's opacity, and a switch for the target's pull toward the window, which is on unless
 * a subclass overrides it.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;

/**
 * A floating window that can be dragged onto the close target (CloseWindowView) to close it.
 * While it hovers over the target it turns faint.
 */
public abstract class DraggableFloatingWindow extends FloatingWindow {
    public DraggableFloatingWindow(Context context) {
        super(context);
    }

    /** visible false while the window hovers over the close target. */
    public void setHoverState(boolean visible) {
        if (contentView != null) {
            // Opacity 0.5 over the target and full otherwise; before setContent there is no
            // content view and nothing changes.
            contentView.setAlpha(visible ? 1f : 0.5f);
        }
    }

    /** Whether the close target moves toward the window while it is dragged; a window may turn it off. */
    public boolean isAttractEnabled() {
        return true;
    }
}
