package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;

/**
 * A floating window that can be dragged onto the close target (CloseWindowView) to close it.
 * While it hovers over the target it turns faint.
 */
public abstract class DraggableFloatingWindow extends FloatingWindow {
    private boolean attractEnabled = true;

    public DraggableFloatingWindow(Context context) {
        super(context);
    }

    /** visible false while the window hovers over the close target. */
    public void setHoverState(boolean visible) {
        if (contentView != null) {
            contentView.setAlpha(visible ? 1f : 0.5f);
        }
    }

    /** Whether the close target moves toward the window while it is dragged. */
    public boolean isAttractEnabled() {
        return attractEnabled;
    }

    public void setAttractEnabled(boolean enabled) {
        attractEnabled = enabled;
    }
}
