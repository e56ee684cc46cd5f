/*
 * Makes a floating window movable by touch: setContent wraps the given view in a fresh ChildView
 * and hangs the drag listener on the inner view, so the listener can be set before or after the
 * content. The DragListener turns finger travel into new positions in the shared params, then
 * either confirms the drop spot or asks settleToEdge to slide the window to its nearest left or
 * right edge. A slide is a ValueAnimator that writes params.x/y and refreshes on every frame; only
 * one runs at a time, and its end callback is kept in pendingSettle so runWhenSettled can queue
 * work behind it. Side, rotation and edge offsets all come from the window's centre point.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dorvito.screen.recorder.main.recorder.floatingwindow.close.CloseWindowView;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;

/**
 * A floating window that can be dragged: its content sits in a ChildView (windowView), a
 * DragListener moves it with the finger and settles it at the nearest screen edge. Edges are
 * numbered as in WindowGeometry: 0 top, 1 left, 2 right, 3 bottom.
 */
public abstract class FloatingWindow extends com.dorvito.screen.recorder.ui.FloatingWindow {
    /**
     * Length of every slide started by settleTo, whatever the distance.
     */
    private static final long SETTLE_DURATION_MS = 200;

    /**
     * Same object as the inherited params, so writes through either name reach the window.
     */
    protected final WindowManager.LayoutParams windowParams;
    /**
     * Rebuilt on every setContent and null before the first one, which is why the view helpers
     * check it first.
     */
    protected ChildView windowView;
    /**
     * The caller's own view: it gets the touch listener, and a tap ends in its performClick.
     */
    protected View rootView;
    private DragListener dragListener;
    /**
     * Zero until set, so setWidth and setHeight clamp nothing by default.
     */
    private int minSize;
    /**
     * Read only by updateLayout, so a new offset shows once updateLayout or refreshLayout runs.
     */
    private int offset;
    /**
     * Non-null only while a slide runs; runWhenSettled relies on that to choose between running at
     * once and waiting.
     */
    private ValueAnimator settleAnimator;
    /**
     * Callback for the running slide; cleared before it is invoked, and runWhenSettled wraps it to
     * add more work.
     */
    private SettleCallback pendingSettle;

    public FloatingWindow(Context context) {
        super(context);
        windowParams = params;
    }

    /** The root view of the window's content. */
    public static class ChildView extends FrameLayout {
        public ChildView(Context context) {
            super(context);
        }
    }

    /** Told when a settle movement has ended. */
    public interface SettleCallback {
        /**
         * Overriding onSettleEnd replaces the call to onSettled, so an implementor overrides one
         * or the other.
         */
        default void onSettleEnd() {
            onSettled();
        }

        default void onSettled() {
        }
    }

    protected ChildView createChildView(Context context) {
        return new ChildView(context);
    }

    /** Puts view inside the window's ChildView. */
    @Override
    public void setContent(View view) {
        // Every call builds a new wrapper, so content set twice never ends up nested in an old
        // ChildView.
        rootView = view;
        windowView = createChildView(context);
        windowView.addView(view);
        super.setContent(windowView);
        // The listener goes on the inner view rather than the wrapper; if none is set yet,
        // setDragListener wires it later.
        if (dragListener != null) {
            view.setOnTouchListener(dragListener);
        }
    }

    public void setContentView(View view) {
        setContent(view);
    }

    protected String getWindowName() {
        return getClass().getSimpleName();
    }

    protected String getTitle() {
        return getWindowName();
    }

    @Override
    protected String getTag() {
        return getTitle();
    }

    @Override
    protected void onShown() {
        super.onShown();
        onWindowShown();
    }

    protected void onWindowShown() {
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // The subclass hook runs before the listener's onDetach, so the listener is still bound
        // while the window cleans up.
        onRemoved();
        if (dragListener != null) {
            dragListener.onDetach();
        }
    }

    protected void onRemoved() {
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
        // A listener already bound to another window keeps that binding; passing null clears the
        // touch listener on the content.
        if (listener != null && listener.window == null) {
            listener.setWindow(this);
        }
        if (rootView != null) {
            rootView.setOnTouchListener(listener);
        }
    }

    public boolean isAttached() {
        return isShowing();
    }

    public void attach() {
        show();
    }

    public void attachToWindow() {
        show();
    }

    public void detach() {
        dismiss();
    }

    /** Readies the content to fade in: attach() shows it transparent. */
    public void prepare() {
        if (windowView != null) {
            windowView.setAlpha(0f);
            windowView.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the content while the window stays attached. */
    public void hide() {
        if (windowView != null) {
            windowView.setVisibility(View.INVISIBLE);
        }
    }

    /** The largest x the window's right side reaches. */
    public int getMaxX() {
        return WindowGeometry.getScreenWidth(context) - getMargin();
    }

    /** The smallest side the window keeps when it is resized. */
    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    @Override
    public void setWidth(int width) {
        // Negative values pass through unchanged; others are raised to minSize, e.g. minSize 120
        // turns setWidth(80) into 120.
        super.setWidth(width >= 0 ? Math.max(width, minSize) : width);
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height >= 0 ? Math.max(height, minSize) : height);
    }

    /** Applies a changed size or position to the shown window. */
    public void applyWindowSize() {
        refresh();
    }

    /** Shifts the content by offset pixels away from the window's edge (negative: toward it). */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void updateLayout() {
        if (windowView != null) {
            int side = getSide();
            // Moves the content inward from its edge: on the left it goes right by offset, on the
            // right it goes left, top goes down and bottom goes up. With offset 20 on the right
            // edge, translationX is -20.
            windowView.setTranslationX(side == 1 ? offset : side == 2 ? -offset : 0);
            windowView.setTranslationY(side == 0 ? offset : side == 3 ? -offset : 0);
        }
        refresh();
    }

    public void refreshLayout() {
        updateLayout();
    }

    /** Puts the window back inside the screen after the screen size changed. */
    public void reset() {
        setPosition(getX(), getY());
        refresh();
    }

    public int getViewWidth() {
        // Uses the measured width once the view is laid out; before that (width 0) it falls back
        // to the width set on the window.
        return windowView != null && windowView.getWidth() > 0 ? windowView.getWidth() : getWidth();
    }

    public int getViewHeight() {
        return windowView != null && windowView.getHeight() > 0 ? windowView.getHeight() : getHeight();
    }

    public int getCurrentWidth() {
        return getViewWidth();
    }

    public int getCurrentHeight() {
        return getViewHeight();
    }

    /** The x of the window's centre, kept across a rotation. */
    public int getSavedWidth() {
        // With x 100 and a view 60 wide this gives 130.
        return getX() + getViewWidth() / 2;
    }

    /** The y of the window's centre, kept across a rotation. */
    public int getSavedHeight() {
        return getY() + getViewHeight() / 2;
    }

    /** The screen edge nearest to the window's centre. */
    public int getSide() {
        return WindowGeometry.findNearestEdge(context, getSavedWidth(), getSavedHeight());
    }

    public int getEdge() {
        return getSide();
    }

    public int getDockedSide() {
        return getSide();
    }

    /** How far content drawn for the left edge turns to face the window's edge. */
    public float getSideRotation() {
        // Quarter turns from the left-edge layout: top 90, right 180, bottom 270, and left or any
        // other value 0.
        switch (getSide()) {
            case 0:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
            default:
                return 0;
        }
    }

    /** The display rotation in degrees. */
    public int getScreenRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Moves the window against its side edge, respecting the margin (negative: partly off). */
    public void applyMargin() {
        // Only a left or right side changes x; on top or bottom the window stays put but is still
        // refreshed.
        int side = getSide();
        if (side == 1) {
            params.x = getMargin();
        } else if (side == 2) {
            params.x = DeviceRomUtils.getScreenWidth(context) - getViewWidth() - getMargin();
        }
        refresh();
    }

    /** Tucks half of the window past its side edge. */
    public void moveAside() {
        // For a view 80 wide the margin becomes -40, so on the left edge x is -40 and half the
        // window is off screen.
        setMargin(-getViewWidth() / 2);
        applyMargin();
    }

    /**
     * Slides the window to its nearest left or right edge; the callback runs when it arrives.
     * True when it had to move.
     */
    public boolean settleToEdge(SettleCallback callback) {
        int screenWidth = DeviceRomUtils.getScreenWidth(context);
        // The centre picks the half, and y stays the same. With a screen 1080 wide, a view 100
        // wide, margin 10 and centre x 700, targetX is 1080-100-10=970.
        int targetX = getSavedWidth() < screenWidth / 2 ? getMargin() : screenWidth - getViewWidth() - getMargin();
        return settleTo(targetX, getY(), callback);
    }

    public boolean settleTo(final int x, final int y, final SettleCallback callback) {
        // Cancelling fires the old animator's end listener, so its pending callback runs now,
        // before the new one replaces it; the new slide starts from wherever the old one stopped.
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        final int startX = params.x;
        final int startY = params.y;
        // Already there: the callback runs at once on the caller's thread, no animator is made,
        // and false tells the caller nothing moved.
        if (startX == x && startY == y) {
            if (callback != null) {
                callback.onSettleEnd();
            }
            return false;
        }
        pendingSettle = callback;
        settleAnimator = ValueAnimator.ofFloat(0f, 1f);
        settleAnimator.setDuration(SETTLE_DURATION_MS);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // f is the animator's eased fraction from 0 to 1, e.g. startX 0, x 200, f 0.5
                // gives 100; casting to int drops fractions on each frame.
                params.x = (int) (startX + (x - startX) * f);
                params.y = (int) (startY + (y - startY) * f);
                refresh();
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the callback so a callback that starts another slide or calls
                // runWhenSettled sees the window at rest.
                settleAnimator = null;
                SettleCallback cb = pendingSettle;
                pendingSettle = null;
                if (cb != null) {
                    cb.onSettleEnd();
                }
            }
        });
        settleAnimator.start();
        return true;
    }

    public boolean moveToX(int x, SettleCallback callback) {
        return settleTo(x, getY(), callback);
    }

    public boolean moveToY(int y, SettleCallback callback) {
        return settleTo(getX(), y, callback);
    }

    /** Runs callback once the window is not moving. */
    public void runWhenSettled(final SettleCallback callback) {
        if (settleAnimator == null) {
            callback.onSettleEnd();
            return;
        }
        // The earlier pending callback runs first and this one after it, both when the current
        // slide ends, or when a newer settleTo cancels it.
        final SettleCallback previous = pendingSettle;
        pendingSettle = new SettleCallback() {
            @Override
            public void onSettleEnd() {
                if (previous != null) {
                    previous.onSettleEnd();
                }
                callback.onSettleEnd();
            }
        };
    }

    /**
     * Moves a floating window with the finger. A touch that does not move is a tap (onTap, which
     * clicks the view); a drag ends with the window settling at its nearest left or right edge
     * (unless auto resize is off). A DraggableFloatingWindow dropped on the close target is closed
     * (onClose).
     */
    public abstract static class DragListener implements View.OnTouchListener {
        /**
         * Shared by all listeners and built once, with the context of the first listener that
         * needs it.
         */
        private static CloseWindowView closeView;
        protected Context context;
        protected FloatingWindow window;
        /**
         * On by default; when off, settle() confirms the drop spot and no slide runs.
         */
        private boolean autoResize = true;
        /**
         * Raw screen coordinates from ACTION_DOWN, with the window's position at that moment in
         * startX and startY.
         */
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;
        /**
         * -1 means not read yet; it is read from the first touched view's context and kept.
         */
        private int touchSlop = -1;

        public void attach(Context context, FloatingWindow window) {
            this.context = context.getApplicationContext();
            setWindow(window);
        }

        public void setWindow(FloatingWindow window) {
            this.window = window;
            // A context set earlier by attach is kept; otherwise the window's application context
            // is used.
            if (context == null && window != null) {
                context = window.context.getApplicationContext();
            }
        }

        public void setTarget(FloatingWindow window) {
            setWindow(window);
        }

        /** With auto resize off the window stays where it is dropped. */
        public void setAutoResize(boolean autoResize) {
            this.autoResize = autoResize;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A listener with no window lets events pass to the view.
            if (window == null) {
                return false;
            }
            if (touchSlop < 0) {
                touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the window moves under the finger, which
                    // would shift view-relative ones.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = window.getX();
                    startY = window.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // A touch stays a tap until it leaves the slop circle: with slop 16, a move of
                    // (10, 10) is about 14 and still a tap, while (12, 12) is about 17 and starts
                    // the drag. Travel keeps counting from the down point, so the window does not
                    // jump once the drag starts.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        onDragStart(window.params);
                    }
                    if (dragging) {
                        onTouchMove(dx, dy);
                        onDragMove(window.params);
                        if (window instanceof DraggableFloatingWindow) {
                            // Only windows the close target can take report their moves to it.
                            closeView().onWindowMoved(window.params);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel without a drag is neither a tap nor a drag end, so nothing happens.
                    if (!dragging) {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            onTap();
                        }
                        return true;
                    }
                    dragging = false;
                    onDragEnd(window.params);
                    onRelease();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The drag ended: a DraggableFloatingWindow over the close target is closed, any other
         * settles at its edge.
         */
        public void onDragEnd(WindowManager.LayoutParams params) {
            // The two subclass hooks run before the close-or-settle choice, so they always see the
            // drop position.
            onDragEnd();
            onDragEnded(params);
            if (window instanceof DraggableFloatingWindow) {
                // The close target chooses which runnable runs: the first closes the target and
                // reports onClose, the second settles as for any other window.
                closeView().dismissThen(new Runnable() {
                    @Override
                    public void run() {
                        closeView.close();
                        onClose();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        settle();
                    }
                });
            } else {
                settle();
            }
        }

        private CloseWindowView closeView() {
            if (closeView == null) {
                closeView = new CloseWindowView(context);
            }
            return closeView;
        }

        private void settle() {
            // With auto resize off, onSettleStart and onSettleEnd never fire; only
            // onPositionConfirmed does.
            if (!autoResize) {
                onPositionConfirmed();
                return;
            }
            onSettleStart();
            // If the window is already at its edge, settleToEdge runs this callback at once.
            window.settleToEdge(new SettleCallback() {
                @Override
                public void onSettleEnd() {
                    DragListener.this.onSettleEnd();
                    onPositionConfirmed();
                }
            });
        }

        /** Moves the window by the finger's travel since the touch began. */
        public void onTouchMove(float dx, float dy) {
            // New position is the start plus the travel, e.g. startX 50 with dx 30.7 gives 80.
            window.setPosition(startX + (int) dx, startY + (int) dy);
            window.refresh();
        }

        public void onDragStart(WindowManager.LayoutParams params) {
            onDragStart();
            onDragStarted(params);
            if (window instanceof DraggableFloatingWindow) {
                closeView().showFor((DraggableFloatingWindow) window);
            }
        }

        public void onDragStart() {
        }

        public void onDragStarted(WindowManager.LayoutParams params) {
        }

        public void onDragMove(WindowManager.LayoutParams params) {
        }

        public void onDragEnd() {
        }

        public void onDragEnded(WindowManager.LayoutParams params) {
        }

        public void onSettleStart() {
        }

        public void onSettleEnd() {
        }

        /** The window has come to rest after a drag. */
        public void onPositionConfirmed() {
        }

        /** A touch without a drag: the content view is clicked. */
        public void onTap() {
            // A tap before setContent does nothing.
            if (window.rootView != null) {
                window.rootView.performClick();
            }
        }

        /** The window was dropped on the close target. */
        public void onClose() {
            // By default closing maps to onRemove, so a subclass can override either.
            onRemove();
        }

        public void onRemove() {
        }

        /** The finger left the window after a drag. */
        public void onRelease() {
        }

        /** The window was removed from the screen. */
        public void onDetach() {
        }
    }
}
