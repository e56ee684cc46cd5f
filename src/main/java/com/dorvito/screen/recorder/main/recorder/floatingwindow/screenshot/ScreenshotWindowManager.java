/*
 * Keeps one static, draggable screenshot button on screen and connects it to ScreenshotManager.
 * enableScreenshot and disableScreenshot save the enabled flag, show or release the window and
 * broadcast the change locally. showFloatingWindow creates the window on first use, placing it at
 * the stored or pending position, and registers a listener that hides the global float window 32
 * during a capture. pauseWindow hides the window but keeps that listener, so the next show does
 * not register it again. releaseWindow drops both the window and the listener.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.DraggableFloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.batch.ReportBatchHelper;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class ScreenshotWindowManager {
    /**
     * True only between pauseWindow and the next showFloatingWindow, where it stops the listener
     * from being added a second time.
     */
    private static boolean paused = false;
    /**
     * Position set in memory by setWindowPosition; it is used only when no stored position passes
     * the non-negative check.
     */
    private static Point savedPosition;
    private static ScreenshotFloatWindow window;
    private static ScreenshotManager screenshotController;

    /**
     * Package-private entry used by the drag callback to save the position after a drag.
     */
    static void saveWindowPosition(int x, int y) {
        storeWindowPosition(x, y);
    }

    private static class ScreenshotFloatWindow extends DraggableFloatingWindow {

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing before a controller is set. A takeScreenshot result of 5 returns
                // early, so no source is set and no click is reported.
                if (ScreenshotWindowManager.screenshotController != null) {
                    int res = ScreenshotWindowManager.screenshotController.takeScreenshot();
                    if (res == 5) {
                        return;
                    }
                    ScreenshotWindowManager.screenshotController.setSource("window");
                    reportWindowClick();
                    ReportBatchHelper.reportScreenshotClick();
                }
            }
        };

        private AutoHideTimer autoHideTimer = new AutoHideTimer();

        // Dims the window and tucks it partly off-screen after 5 s without interaction.
        private class AutoHideTimer {
            /**
             * Removing any pending message first means each call restarts the full 5000 ms
             * countdown rather than adding a second one.
             */
            void scheduleAutoHide() {
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 5000);
            }

            /**
             * Restores zero margin and full opacity right away, so a dimmed, tucked window comes
             * back when dragged or dismissed.
             */
            void cancelAutoHide() {
                handler.removeMessages(1);
                setMargin(0);
                if (contentView != null) {
                    contentView.setAlpha(1);
                }
            }

            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        if (contentView != null) {
                            contentView.setAlpha(0.7f);
                        }
                        // Only a window docked to a side is tucked. Its margin becomes minus 30%
                        // of its width, so a 150 px window gets -45 px and sits partly past the
                        // edge.
                        if (getDockedSide() != 0) {
                            float distance = -getWidth() * 0.3f;
                            setMargin((int) distance);
                            applyMargin();
                        }
                    }
                }
            };
        }

        /**
         * Field initializers run after the super constructor, so the inherited context is already
         * set when this view is created.
         */
        private FrameLayout dragView = new FrameLayout(context);

        public ScreenshotFloatWindow(Context context) {
            super(context);
            dragView.setId(R.id.screenshot_draggable_view);
            dragView.setOnClickListener(clickListener);
            dragView.setBackgroundResource(R.drawable.durec_float_window_screenshot_selector);
            setContent(dragView);

            ScreenshotWindowCallback callback = new ScreenshotWindowCallback();
            callback.attach(context, this);
            callback.setWindow(this);
            // The drag callback cancels auto-hide while dragging, restarts it after saving the
            // position, and disables the feature on removal.
            setDragListener(callback);
        }

        @Override
        public void show() {
            super.show();
            // Each show restarts the 5-second dim timer.
            autoHideTimer.scheduleAutoHide();
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Cancelling on dismiss clears the pending message, so a hidden window is not dimmed
            // or moved later.
            autoHideTimer.cancelAutoHide();
        }

        public void repositionOnRotate(Configuration newConfig) {
            // After 500 ms the window goes back to x 0 and the default side offset for y. The
            // auto-hide timer and layout are updated at once, without waiting.
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    params.x = 0;
                    params.y = WindowGeometry.calcSideOffset(context, 2);
                    refresh();
                }
            }, 500);
            autoHideTimer.scheduleAutoHide();
            super.updateLayout();
        }

        private void reportWindowClick() {
            Analytics.logKeyValue("record_details", "screenshot", "window");
            ReportEvents.clickScreenshot("record_window");
        }

        class ScreenshotWindowCallback extends DragListener {
            @Override
            public void onDragStart() {
                super.onDragStart();
                autoHideTimer.cancelAutoHide();
            }

            @Override
            public void onDragEnd() {
                if (ScreenshotWindowManager.window != null) {
                    // Stores the current coordinates in preferences, so a window created later
                    // starts where this one was dropped.
                    saveWindowPosition(ScreenshotWindowManager.window.getX(), ScreenshotWindowManager.window.getY());
                    autoHideTimer.scheduleAutoHide();
                }
            }

            @Override
            public void onRemove() {
                // Removing the button disables the feature entirely, which also clears the stored
                // position.
                disableScreenshot(ScreenshotFloatWindow.this.context);
            }
        }

        @Override
        protected int getDefaultWidth() {
            return context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.wrap);
        }

        @Override
        protected int getDefaultHeight() {
            return context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.wrap);
        }

        @Override
        protected int getDefaultY() {
            return WindowGeometry.calcSideOffset(context, 2);
        }

        @Override
        protected String getTag() {
            return "ScreenshotWindow";
        }
    }

    /**
     * Hides global float window 32 while a screenshot is taken and shows it again when the capture
     * ends.
     */
    private static ScreenshotManager.ScreenshotListener callbackListener = new ScreenshotManager.ScreenshotListener() {
        @Override
        public void onScreenshotStart(Context context) {
            GlobalFloatWindowManager.hide(32);
        }

        @Override
        public void onScreenshotEnd(Context context) {
            GlobalFloatWindowManager.show(context, 32, null);
        }
    };

    public static void enableScreenshot(final Context c) {
        // The preference is saved before showing, and the broadcast carries the new state as a
        // boolean extra.
        FloatingWindowPrefs.getInstance(c).setEnabled(true);
        showFloatingWindow(c);
        Intent intent = new Intent("action_screenshot_enable_change");
        intent.putExtra("extra_screenshot_enable", true);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public static void disableScreenshot(final Context c) {
        FloatingWindowPrefs.getInstance(c).setEnabled(false);
        // Storing -1,-1 makes the next loadWindowPosition fail the non-negative check, so a later
        // show falls back to the pending or default position.
        storeWindowPosition(-1, -1);
        releaseWindow(c);
        Intent intent = new Intent("action_screenshot_enable_change");
        intent.putExtra("extra_screenshot_enable", false);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }

    public static void showFloatingWindow(final Context c) {
        final Context context = c.getApplicationContext();
        if (window == null) {
            Pair<Integer, Integer> position = loadWindowPosition();
            window = new ScreenshotFloatWindow(context);

            // Both stored coordinates must be at least 0. With a stored (-1,-1) and a pending
            // position of (100,400), the window is placed at 100,400 and that position is saved.
            if (position.first >= 0 && position.second >= 0) {
                window.setPosition(position.first, position.second);
            } else if (savedPosition != null) {
                window.setPosition(savedPosition.x, savedPosition.y);
                storeWindowPosition(savedPosition.x, savedPosition.y);
            }
        }
        // show runs on every call, including when the window already exists.
        window.show();
        // A paused window kept its listener, so only the flag is cleared; otherwise the controller
        // is fetched and the listener added.
        if (paused) {
            paused = false;
        } else {
            screenshotController = ScreenshotManager.getInstance(context);
            screenshotController.addListener(callbackListener);
        }
    }

    public static void pauseWindow(final Context c) {
        // Does nothing without a window, and leaves the controller and listener registered.
        if (window != null) {
            window.dismiss();
            paused = true;
        }
    }

    public static void releaseWindow(final Context c) {
        // Clears the paused flag and discards the window, so the next show rebuilds it and
        // registers the listener again.
        paused = false;
        if (window != null) {
            window.dismiss();
            window = null;
        }
        if (screenshotController != null) {
            screenshotController.removeListener(callbackListener);
            screenshotController = null;
        }
    }

    /**
     * Set screenshot floating window position. Call showFloatingWindow physically show
     * floating window.
     *
     * @param x x position in pixels
     * @param y y position in pixels
     */
    public static void setWindowPosition(int x, int y) {
        // Only records the position in memory; showFloatingWindow saves it when it is used.
        if (savedPosition == null) {
            savedPosition = new Point();
        }
        savedPosition.set(x, y);
    }

    private static void storeWindowPosition(int x, int y) {
        // X and y are written as two separate preference updates.
        FloatingWindowPrefs.getInstance(DuRecorderApplication.getAppContext()).setPositionX(x);
        FloatingWindowPrefs.getInstance(DuRecorderApplication.getAppContext()).setPositionY(y);
    }

    private static Pair<Integer, Integer> loadWindowPosition() {
        // Reads both coordinates back through the application context; any negative coordinate
        // means no saved position.
        return new Pair<>(FloatingWindowPrefs.getInstance(DuRecorderApplication.getAppContext()).getPositionX(), FloatingWindowPrefs.getInstance(DuRecorderApplication.getAppContext()).getPositionY());
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        // Does nothing when no window exists.
        if (window != null) {
            window.repositionOnRotate(newConfig);
        }
    }

}
