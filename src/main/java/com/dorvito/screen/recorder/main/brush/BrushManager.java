/*
 * Runs the floating brush overlay with three modes: a small draggable bubble ("drag"), a
 * full-screen drawing surface with a toolbar ("drawing") and a full-screen colour and size picker
 * ("config"). Each mode is kept behind the BrushMode interface in a static map keyed by its tag.
 * activateMode and switchMode show one mode and hide or destroy another. A single static
 * CanvasView is shared by the drawing and config windows and is moved into whichever of them is
 * shown, so strokes stay visible behind the picker. The enabled flag and bubble position are
 * written to BrushSettings, and colour and size are read from it each time a canvas window shows.
 * A screenshot listener hides the bubble and the drawing toolbar while a screenshot is taken and
 * brings them back afterwards.
 */
package com.dorvito.screen.recorder.main.brush;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.OverlayWindow;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class BrushManager {

    /**
     * Mode objects keyed by "drag", "config" and "drawing". activateMode creates them lazily and
     * destroyAll empties the map, so most public methods first check for null or empty.
     */
    private static Map<String, BrushMode> modes;
    /**
     * Screenshot manager fetched in activateMode. The drawing toolbar's screenshot button and
     * destroyAll use it, and it stays null until a mode has been activated.
     */
    private static ScreenshotManager floatingWindow;
    /**
     * Canvas shared by the drawing and config windows. DrawingBrushMode.show creates it and
     * DrawingBrushMode.destroy clears it, so strokes are lost on destroy but kept on hide.
     */
    private static CanvasView canvas;
    /**
     * Time in milliseconds of the last accepted switchMode call. A switch that arrives within 500
     * ms of it is ignored.
     */
    private static long lastSwitchTime;
    /**
     * Tag recorded by hideActiveMode and read by resumeActiveMode. It keeps its old value when no
     * mode is showing at hide time.
     */
    private static String activeMode;
    /**
     * Shared params that make the canvas fill whichever layout it is attached to.
     */
    private static ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Hides brush UI for the length of a screenshot and restores it at the end. The bubble window
     * is dismissed, while the drawing window stays up and only its toolbar is made invisible.
     */
    private static ScreenshotManager.ScreenshotListener windowListener = new ScreenshotManager.ScreenshotListener() {
        // Tag of the mode hidden at screenshot start. It is assigned only when a mode reports
        // showing; "drawing" is checked after "drag", so it wins when both are showing.
        String hiddenMode;

        @Override
        public void onScreenshotStart(Context context) {
            Map<String, BrushMode> modeList = modes;
            if (modeList == null) {
                return;
            }
            // The bubble window is dismissed even if its mode does not report showing. isShowing
            // receives null because every BrushMode implementation ignores the context.
            DragBrushMode dragModeWindow = (DragBrushMode) modeList.get("drag");
            if (dragModeWindow != null && dragModeWindow.window != null) {
                if (dragModeWindow.isShowing(null)) {
                    hiddenMode = "drag";
                }
                // Dismissing the window directly leaves DragBrushMode.showing true, so the mode
                // still reports itself as showing during the screenshot.
                dragModeWindow.window.dismiss();
            }
            DrawingBrushMode drawingModeWindow = (DrawingBrushMode) modeList.get("drawing");
            if (drawingModeWindow != null && drawingModeWindow.toolbar != null) {
                if (drawingModeWindow.isShowing(null)) {
                    hiddenMode = "drawing";
                    // Only the toolbar is hidden; the drawing window and the canvas inside it stay
                    // on screen.
                    drawingModeWindow.toolbar.setVisibility(View.INVISIBLE);
                }
            }

        }

        @Override
        public void onScreenshotEnd(Context context) {
            Map<String, BrushMode> modeList = modes;
            if (modeList == null) {
                return;
            }
            // Only the mode recorded at screenshot start is restored, and hiddenMode is not reset
            // here.
            if ("drag".equals(hiddenMode)) {
                DragBrushMode dragModeWindow = (DragBrushMode) modeList.get("drag");
                if (dragModeWindow != null && dragModeWindow.window != null) {
                    dragModeWindow.window.show();
                }
            }
            if ("drawing".equals(hiddenMode)) {
                DrawingBrushMode drawingModeWindow = (DrawingBrushMode) modeList.get("drawing");
                if (drawingModeWindow != null && drawingModeWindow.toolbar != null) {
                    drawingModeWindow.toolbar.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * 设置默认悬浮窗位置
     */
    static void setPosition(int x, int y) {
        // Called when a drag of the bubble ends, so the next newly created bubble opens where the
        // last one was left.
        storePosition(x, y);
    }


    /**
     * Attach view to parent
     *
     * @param view  CanvasView
     * @param group new parent, or null to only detach the view
     */
    private static void attachView(View view, ViewGroup group) {
        if (view == null) {
            return;
        }
        // A view can have only one parent, so the canvas is removed from its current layout before
        // it is added to another. A null group just detaches it.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        if (group == null) {
            return;
        }
        // Index 0 places the canvas first in the layout, beneath the toolbar or picker views
        // already in it.
        group.addView(view, 0, matchParentParams);
    }

    public static void startBrush(Context context, Bundle bundle) {
        // With no bundle the bubble is shown. A bundle without "brush_type" gives a null type,
        // which matches no tag, so every mode is destroyed and none is shown.
        String type = bundle != null ? bundle.getString("brush_type") : "drag";
        activateMode(context, type);
    }


    private static void activateMode(Context context, String type) {
        // Windows are built from the application context rather than from the caller's context.
        Context appContext = context.getApplicationContext();

        // Each of the three modes is created once and then reused by later activations until
        // destroyAll clears the map.
        if (modes == null) {
            modes = new HashMap<>(4);
        }

        if (!modes.containsKey("drag")) {
            modes.put("drag", new DragBrushMode());
        }

        if (!modes.containsKey("config")) {
            modes.put("config", new ConfigBrushMode());
        }

        if (!modes.containsKey("drawing")) {
            modes.put("drawing", new DrawingBrushMode());
        }

        // Shows the mode whose tag equals type and destroys every other mode. HashMap iteration
        // order is not defined, so the show and destroy calls can run in any sequence. For
        // example, "drawing" destroys the bubble and the picker and shows the drawing window.
        for (String mode : modes.keySet()) {
            BrushManager.BrushMode it = modes.get(mode);
            if (TextUtils.equals(mode, type)) {
                it.show(appContext);
            } else {
                it.destroy(appContext);
            }
        }

        // The listener is added on every activation; destroyAll removes it.
        floatingWindow = ScreenshotManager.getInstance(appContext);
        floatingWindow.addListener(windowListener);
    }

    /**
     * Returns false when the brush is disabled, when no modes exist, or when the tag is null or
     * unknown. Otherwise it returns the mode's own showing flag, which can differ from the
     * window's actual state.
     */
    public static boolean isModeShowing(Context context, String tag) {
        if (!BrushSettings.getInstance(context).isEnabled()) {
            return false;
        }
        if (modes == null || modes.size() == 0) {
            return false;
        }

        if (tag != null) {
            BrushMode mode = modes.get(tag);
            if (mode == null) {
                return false;
            }
            return mode.isShowing(context);
        }

        return false;
    }

    /**
     * Hide all brush modes
     *
     * @param context Context
     */
    public static void hideAll(Context context) {
        // Unlike destroyAll, this keeps every window and the canvas, so a later show reuses them.
        if (modes == null || modes.size() == 0) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (modes.containsKey("drag")) {
            modes.get("drag").hide(appContext);
        }
        if (modes.containsKey("config")) {
            modes.get("config").hide(appContext);
        }
        if (modes.containsKey("drawing")) {
            modes.get("drawing").hide(appContext);
        }
    }

    /**
     * Destroy all brush modes and stop listening for screenshots
     *
     * @param context Context
     */
    public static void destroyAll(Context context) {
        if (modes == null || modes.size() == 0) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (modes.containsKey("drag")) {
            modes.get("drag").destroy(appContext);
        }
        if (modes.containsKey("config")) {
            modes.get("config").destroy(appContext);
        }
        if (modes.containsKey("drawing")) {
            modes.get("drawing").destroy(appContext);
        }
        // Clearing the map makes the next activateMode build new mode objects.
        modes.clear();
        if (floatingWindow != null) {
            floatingWindow.removeListener(windowListener);
        }
    }

    public static void enableBrush(Context context) {
        BrushSettings.getInstance(context).setEnabled(true);
        // Enabling opens the drawing surface directly rather than the bubble. A local broadcast
        // with extra_brush_enable true then reports the change.
        activateMode(context, "drawing");
        Intent intent = new Intent("action_brush_enable_change");
        intent.putExtra("extra_brush_enable", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void disableBrush(Context context) {
        BrushSettings.getInstance(context).setEnabled(false);
        // Resets the stored bubble position to the left edge at half the screen height before
        // every mode is torn down. For example, y is 960 on a 1920-pixel-tall screen.
        storePosition(0, WindowGeometry.getScreenHeight(context) / 2);
        destroyAll(context);
        Intent intent = new Intent("action_brush_enable_change");
        intent.putExtra("extra_brush_enable", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isEnabled() {
        // Reads through the application context, so callers need no Context.
        return BrushSettings.getInstance(DuRecorderApplication.getAppContext()).isEnabled();
    }


    /**
     * Switch brush mode
     *
     * @param context Context
     * @param from    Tag of mode from
     * @param to      Tag of mode to
     * @param action  1: hide, 2: destroy
     */
    private static void switchMode(Context context, String from, String to, int action) {
        // Debounces double taps. A switch within 500 ms of the last accepted one is dropped
        // completely, including its show step. lastSwitchTime starts at 0, so the first call
        // always passes.
        if (System.currentTimeMillis() - lastSwitchTime < 500) {
            return;
        }
        lastSwitchTime = System.currentTimeMillis();
        // Action 1 keeps the source window, and for drawing also the canvas, for later reuse.
        // Action 2 releases them. Any other value leaves the source untouched and only shows the
        // target.
        if (action == 1) {
            BrushMode mode = modes.get(from);
            if (mode != null) {
                mode.hide(context);
            }
        } else if (action == 2) {
            BrushMode mode = modes.get(from);
            if (mode != null) {
                mode.destroy(context);
            }
        }
        // For drawing and config, the target's show moves the shared canvas out of the source
        // layout into its own.
        BrushMode mode = modes.get(to);
        if (mode != null) {
            mode.show(context);
        }
    }

    /**
     * Store position of DragWindow
     *
     * @param x left
     * @param y top
     */
    private static void storePosition(int x, int y) {
        BrushSettings.getInstance(DuRecorderApplication.getAppContext()).setPositionX(x);
        // Both coordinates are written to preferences through the application context, independent
        // of any window.
        BrushSettings.getInstance(DuRecorderApplication.getAppContext()).setPositionY(y);
    }

    /**
     * Hide the active mode
     *
     * @param context Context
     */
    public static void hideActiveMode(Context context) {
        // Return if disabled
        if (!BrushSettings.getInstance(context).isEnabled()) {
            return;
        }
        if (modes == null || modes.size() == 0) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Checked in priority order: drag, then drawing, then config, and the first one showing
        // wins. The bubble is recorded but left on screen.
        BrushMode mode = modes.get("drag");
        if (mode != null && mode.isShowing(appContext)) {
            activeMode = "drag";
            return;
        }
        mode = modes.get("drawing");
        // The drawing window is dismissed, but its canvas is kept so resumeActiveMode can show the
        // same strokes again.
        if (mode != null && mode.isShowing(appContext)) {
            activeMode = "drawing";
            mode = modes.get("drawing");
            if (mode != null) {
                mode.hide(appContext);
            }
            return;
        }
        mode = modes.get("config");
        if (mode != null && mode.isShowing(appContext)) {
            activeMode = "config";
            mode = modes.get("config");
            if (mode != null) {
                mode.hide(appContext);
            }
        }
    }

    /**
     * Resume the active mode
     *
     * @param context Context
     */
    public static void resumeActiveMode(Context context) {
        // Return if disabled
        if (!BrushSettings.getInstance(context).isEnabled()) {
            return;
        }
        if (modes == null || modes.size() == 0) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Only drawing and config are shown again. "drag" needs nothing because hideActiveMode
        // never hid it.
        if ("drawing".equals(activeMode)) {
            BrushMode mode = modes.get("drawing");
            if (mode != null) {
                mode.show(appContext);
            }
        } else if ("config".equals(activeMode)) {
            BrushMode mode = modes.get("config");
            if (mode != null) {
                mode.show(appContext);
            }
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (!BrushSettings.getInstance(DuRecorderApplication.getAppContext()).isEnabled()) {
            return;
        }
        if (modes == null || modes.size() == 0) {
            return;
        }
        // Only the bubble reacts to configuration changes; the other modes' handlers are empty.
        BrushMode mode = modes.get("drag");
        if (mode == null) {
            return;
        }
        mode.onConfigurationChanged(newConfig);
    }

    /**
     * Wraps the bubble. hide only dismisses the window, so the same DragWindow and its current
     * coordinates are reused. destroy drops it, so the next show reads the stored position again.
     */
    private static class DragBrushMode implements BrushMode {
        private boolean showing = false;
        private DragWindow window;

        @Override
        public void show(Context context) {
            if (window == null) {
                window = new DragWindow(context);
                // The defaults are the left edge and half the screen height, the same position
                // disableBrush stores.
                int x = BrushSettings.getInstance(context).getPositionX(0);
                int y = BrushSettings.getInstance(context).getPositionY(WindowGeometry.getScreenHeight(context) / 2);
                window.setPosition(x, y);
            }
            window.show();
            showing = true;
        }

        @Override
        public void hide(Context context) {
            showing = false;
            if (window != null) {
                window.dismiss();
            }
        }

        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            showing = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return showing;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (window != null) {
                window.onConfigurationChanged(newConfig);
            }
        }


        private void reportDrawShow() {
            Analytics.logKeyValue("record_details", "draw_show", null);
        }

        private void reportDrawClick() {
            Analytics.logKeyValue("record_details", "draw_click", null);
        }

        private class DragWindow extends FloatingWindow {
            /**
             * Each DragWindow has its own fade timer, which show, dismiss, drags and configuration
             * changes drive.
             */
            private AutoHideHandler autoHider = new AutoHideHandler();

            private DragWindow(final Context context) {
                super(context);
                FrameLayout layout = new FrameLayout(this.context);
                layout.setId(R.id.brush_drag);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the bubble destroys it and opens drawing mode, subject to
                        // switchMode's 500 ms debounce.
                        BrushManager.switchMode(context, "drag", "drawing", 2);
                        DragBrushMode.this.reportDrawClick();
                    }
                });
                layout.setBackgroundResource(appstacks.message.R.drawable.search_edit_frame);
                // The show event is logged once when the window is built, not on every show.
                DragBrushMode.this.reportDrawShow();
                setContent(layout);

                DragWindowCallback callback = new DragWindowCallback();
                callback.attach(context, this);
                callback.setWindow(this);
                setDragListener(callback);
            }

            @Override
            public void show() {
                // Every show restarts the five-second countdown to the faded state.
                super.show();
                autoHider.scheduleHide();
            }

            @Override
            public void dismiss() {
                super.dismiss();
                // Dismissing cancels any pending fade and resets alpha and margin, so a later show
                // starts fully visible.
                autoHider.restore();
            }

            @Override
            protected String getWindowName() {
                return "brush_drag";
            }

            public void onConfigurationChanged(Configuration newConfig) {
                // Resets the window, schedules the move back to the side and restarts the fade
                // countdown.
                super.reset();
                snapToEdge();
                autoHider.scheduleHide();
            }

            @Override
            protected int getDefaultWidth() {
                return context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.wrap);
            }

            @Override
            protected int getDefaultHeight() {
                return context.getResources().getDimensionPixelSize(com.calrevel.R.dimen.wrap);
            }

            class DragWindowCallback extends DragListener {
                @Override
                public void onDragStart() {
                    super.onDragStart();
                    // Starting a drag cancels the fade and brings the bubble back to full opacity
                    // and zero margin.
                    autoHider.restore();
                }

                @Override
                public void onDragEnd() {
                    // When the drag ends the fade countdown restarts, and the window's new
                    // coordinates are saved as the default position.
                    autoHider.scheduleHide();
                    if (DragBrushMode.this.window != null) {
                        BrushManager.setPosition(DragBrushMode.this.window.getX(), DragBrushMode.this.window.getY());
                    }
                }

                @Override
                public void onClose() {
                    // The close action switches off the whole brush feature: every mode is
                    // destroyed and the change is broadcast.
                    disableBrush(DragWindow.this.context);
                }
            }

            // Moves the window back to the screen side after a configuration change
            private void snapToEdge() {
                // Posted with a 500 ms delay. x is set to 0 and y comes from
                // WindowGeometry.calcSideOffset, then the layout is refreshed.
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        params.x = 0;
                        params.y = WindowGeometry.calcSideOffset(context, 1);
                        refreshLayout();
                    }
                }, 500);
            }

            // Fades the window and tucks it partly off screen after a period without interaction
            private class AutoHideHandler {
                /**
                 * Bound to the main looper, so the fade runs on the UI thread whichever thread
                 * schedules it.
                 */
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            if (contentView != null) {
                                contentView.setAlpha(0.7F);
                            }
                            // Tucks the window off screen by 30% of its current width, for example
                            // a margin of -36 for a 120-pixel window. This happens only while the
                            // margin is non-zero; the alpha drop happens either way.
                            if (getMargin() != 0) {
                                float margin = -getCurrentWidth() * 0.3F;
                                setMargin((int) margin);
                                updateLayout();
                            }
                        }
                    }
                };

                void scheduleHide() {
                    // Removing first keeps at most one pending fade, so repeated calls restart the
                    // 5000 ms delay instead of stacking it.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 5000);
                }

                void restore() {
                    handler.removeMessages(1);
                    setMargin(0);
                    if (contentView != null) {
                        contentView.setAlpha(1.0F);
                    }
                }
            }


        }
    }

    /**
     * Wraps the full-screen picker. hide keeps the ConfigWindow, while destroy drops it so the
     * next show inflates a new picker layout.
     */
    private static class ConfigBrushMode implements BrushMode {
        private boolean showing = false;
        private ConfigWindow window;

        @Override
        public void show(Context context) {
            if (window == null) {
                window = new ConfigWindow(context);
            }
            window.show();
            showing = true;
        }

        @Override
        public void hide(Context context) {
            if (window != null) {
                window.dismiss();
            }
            showing = false;
        }

        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            showing = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return showing;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }


        private void reportDrawSize() {
            Analytics.logKeyValue("record_details", "draw_size", null);
        }

        private void reportColorChoose() {
            Analytics.logKeyValue("record_details", "color_choose", null);
        }

        private void reportColorClose() {
            Analytics.logKeyValue("record_details", "color_close", null);
        }

        class ConfigWindow extends OverlayWindow {
            private FrameLayout contentLayout;

            public ConfigWindow(final Context context) {
                super(context);
                buildView(context);
            }

            @Override
            protected OnBackKeyListener getBackKeyListener() {
                return new OnBackKeyListener() {
                    @Override
                    public void onBack() {
                        // The back key closes the picker, destroys its window and returns to
                        // drawing mode.
                        switchMode(context, "config", "drawing", 2);
                    }
                };
            }

            private void buildView(final Context context) {
                if (contentLayout == null) {
                    contentLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_brush_config_and_preview, null);
                    ConfigView configView = (ConfigView) contentLayout.findViewById(R.id.durec_brush_config_config);
                    configView.setOnCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BrushManager.switchMode(context, "config", "drawing", 2);
                            ConfigBrushMode.this.reportColorClose();
                        }
                    });
                    configView.setConfigChangeListener(new ConfigView.OnConfigChangeListener() {
                        @Override
                        public void onBrushSizeChanged(int newSize) {
                            // Size changes apply to the shared canvas immediately. The canvas is
                            // null if drawing mode has been destroyed.
                            if (canvas != null) {
                                canvas.setWidth(newSize);
                            }
                            ConfigBrushMode.this.reportDrawSize();
                        }

                        @Override
                        public void onBrushColorChanged(int newColor) {
                            if (canvas != null) {
                                canvas.setColor(newColor);
                                // If in eraser mode, switch to normal paint mode
                                if (canvas.getMode() == 1) {
                                    canvas.toggleMode();
                                }
                            }
                            ConfigBrushMode.this.reportColorChoose();
                        }
                    });
                }
                setContent(contentLayout);
            }

            @Override
            public void show() {
                if (canvas != null) {
                    // Takes the shared canvas from the drawing window so the current strokes show
                    // behind the picker, and reapplies the saved colour and width.
                    attachView(canvas, contentLayout);
                    canvas.setColor(BrushSettings.getInstance(context).getColor());
                    canvas.setWidth(BrushSettings.getInstance(context).getSize());
                }
                super.show();
            }

            @Override
            protected String getTag() {
                return "brush_config";
            }


            @Override
            protected int getDefaultFlags() {
                return 1280;
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }
        }
    }

    /**
     * Holds the drawing window and the toolbar that the screenshot listener reads. The canvas
     * itself is the manager's static field.
     */
    static class DrawingBrushMode implements BrushMode {
        private boolean showing = false;
        private DrawingWindow window;
        /**
         * Assigned when DrawingWindow builds its layout, and not cleared by destroy. The
         * screenshot listener touches it only while this mode reports showing.
         */
        private View toolbar;

        @Override
        public void show(Context context) {
            // The canvas is inflated once and reused across hide and show until destroy.
            if (canvas == null) {
                canvas = (CanvasView) LayoutInflater.from(context).inflate(R.layout.durec_brush_canvasview, null);
            }
            if (window == null) {
                window = new DrawingWindow(context);
            }

            window.show();
            showing = true;
        }

        @Override
        public void hide(Context context) {
            if (window != null) {
                window.dismiss();
            }
            showing = false;
        }

        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            window = null;
            showing = false;
            // Detaching and dropping the canvas discards the drawing; the next show inflates a
            // blank one.
            if (canvas != null) {
                attachView(canvas, null);
            }
            canvas = null;
        }

        @Override
        public boolean isShowing(Context context) {
            return showing;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }


        private void reportDrawColor() {
            Analytics.logKeyValue("record_details", "draw_color", null);
        }

        private void reportDrawCancel() {
            Analytics.logKeyValue("record_details", "draw_cancel", null);
        }

        private void reportDrawExit() {
            Analytics.logKeyValue("record_details", "draw_exit", null);
        }

        private void reportRubberClick() {
            Analytics.logKeyValue("record_details", "rubber_click", null);
        }

        private void reportRubberCancel() {
            Analytics.logKeyValue("record_details", "rubber_cancel", null);
        }

        void reportScreenshot() {
            Analytics.logKeyValue("record_details", "screenshot", "brush");
            ReportEvents.clickScreenshot("brush_window");
        }

        class DrawingWindow extends OverlayWindow {
            private FrameLayout contentLayout;
            private ImageView eraserButton;

            public DrawingWindow(final Context context) {
                super(context);
                buildView(context);
            }

            @Override
            protected OnBackKeyListener getBackKeyListener() {
                return new OnBackKeyListener() {
                    @Override
                    public void onBack() {
                        switchMode(context, "drawing", "drag", 2);
                    }
                };
            }

            private void buildView(final Context context) {
                if (contentLayout == null) {
                    // Inflating against contentView with attachToRoot false takes layout params
                    // from the parent without adding the view; setContent adds it afterwards.
                    contentLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.durec_brush_drawing, contentView, false);
                    // Toolbar
                    toolbar = contentLayout.findViewById(R.id.durec_brush_drawing_toolbar);
                    toolbar.setVisibility(View.VISIBLE);
                    // Screenshot button
                    View screenshotButton = contentLayout.findViewById(R.id.durec_brush_drawing_screenshot);
                    screenshotButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A screenshot is taken only after activateMode has set
                            // floatingWindow, but the click is logged either way.
                            if (floatingWindow != null) {
                                floatingWindow.takeScreenshot();
                                floatingWindow.setSource("brush");
                            }
                            DrawingBrushMode.this.reportScreenshot();
                        }
                    });
                    // Eraser button
                    eraserButton = (ImageView) contentLayout.findViewById(R.id.durec_brush_drawing_eraser);
                    eraserButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (canvas != null) {
                                // toggleMode returns the new mode. 0 shows the normal eraser icon
                                // and 1 the pressed one, and the colour listener in the picker
                                // also treats 1 as eraser.
                                int mode = canvas.toggleMode();
                                if (mode == 0) {
                                    eraserButton.setImageResource(R.drawable.durec_brush_eraser_normal);
                                    DrawingBrushMode.this.reportRubberCancel();
                                } else if (mode == 1) {
                                    eraserButton.setImageResource(R.drawable.durec_brush_eraser_pressed);
                                    DrawingBrushMode.this.reportRubberClick();
                                }

                            }
                        }
                    });
                    // Cancel button
                    View cancelButton = contentLayout.findViewById(R.id.durec_brush_drawing_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (canvas != null) {
                                canvas.undo();
                            }
                            DrawingBrushMode.this.reportDrawCancel();
                        }
                    });
                    // Color picker button
                    View colorPickerButton = contentLayout.findViewById(R.id.durec_brush_drawing_pick);
                    colorPickerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Action 1 hides instead of destroying, so the drawing window and
                            // canvas survive while the picker takes the canvas.
                            BrushManager.switchMode(context, "drawing", "config", 1);
                            DrawingBrushMode.this.reportDrawColor();
                        }
                    });
                    // Close button
                    View closeButton = contentLayout.findViewById(R.id.durec_brush_drawing_close);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing destroys drawing mode, which discards the strokes, and
                            // brings the bubble back.
                            BrushManager.switchMode(context, "drawing", "drag", 2);
                            DrawingBrushMode.this.reportDrawExit();
                        }
                    });
                    // Back key handling here matches the window's back listener: drawing is
                    // destroyed and the bubble shown.
                    contentLayout.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                BrushManager.switchMode(context, "drawing", "drag", 2);
                                return true;
                            }
                            return false;
                        }
                    });
                }
                setContent(contentLayout);
            }

            @Override
            public void show() {
                if (canvas != null) {
                    attachView(canvas, contentLayout);
                    canvas.setColor(BrushSettings.getInstance(context).getColor());
                    canvas.setWidth(BrushSettings.getInstance(context).getSize());
                    // Sync eraser button with the current canvas mode
                    int currentMode = canvas.getMode();
                    if (currentMode == 0) {
                        eraserButton.setImageResource(R.drawable.durec_brush_eraser_normal);
                    } else if (currentMode == 1) {
                        eraserButton.setImageResource(R.drawable.durec_brush_eraser_pressed);
                    }
                }
                super.show();
            }

            @Override
            protected String getTag() {
                return "brush_drawing";
            }

            @Override
            protected int getDefaultFlags() {
                return 1280;
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }
        }
    }

    /**
     * Mode lifecycle: show creates resources lazily, hide keeps them for reuse, destroy releases
     * them. isShowing reports a flag that only these calls change, and every implementation
     * ignores its Context.
     */
    interface BrushMode {
        void show(Context context);

        void onConfigurationChanged(Configuration newConfig);

        void hide(Context context);

        void destroy(Context context);

        boolean isShowing(Context context);
    }
}
