/*
 * A full-width, wrap-height floating window anchored to the top, whose show arms a main-thread
 * timer that calls dismiss once the set duration has passed. dismiss cancels that timer before it
 * closes the window. Subclasses supply only a name, which also serves as the window's tag, and the
 * content view. setDuration must be called before show, because show reads the duration once, when
 * it schedules the timer.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A notice across the top of the screen over any app, closed after its duration (0 keeps it).
 */
public abstract class NoticeDialog extends FloatingWindow {
    /**
     * Bound to the main looper, so the auto-dismiss runs on the UI thread whichever thread calls
     * show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel exactly the
     * pending dismiss.
     */
    private final Runnable autoDismiss = this::dismiss;
    /**
     * Milliseconds; 0 or a negative value means no auto-dismiss.
     */
    private long duration;

    public NoticeDialog(Context context) {
        super(context);
    }

    /** The notice's name in the show report. */
    protected abstract String getName();

    @Override
    protected String getTag() {
        return getName();
    }

    @Override
    protected int getDefaultWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getDefaultHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getDefaultGravity() {
        return Gravity.TOP;
    }

    public void setDuration(long durationMillis) {
        duration = durationMillis;
    }

    public void setContentView(View view) {
        setContent(view);
    }

    public void show(int gravity) {
        // The given gravity replaces the default TOP before the window is shown.
        setGravity(gravity);
        show();
    }

    @Override
    public void show() {
        super.show();
        // Clears a dismiss left over from an earlier show, so showing again restarts the countdown
        // instead of closing early. For example, shown with 3000 ms and shown again at 2000 ms,
        // the window closes at 5000 ms, not at 3000 ms.
        handler.removeCallbacks(autoDismiss);
        if (duration > 0) {
            handler.postDelayed(autoDismiss, duration);
        }
    }

    @Override
    public void dismiss() {
        // Cancelled first, so a pending timer cannot call dismiss again on a window that is
        // already closed.
        handler.removeCallbacks(autoDismiss);
        super.dismiss();
    }
}
