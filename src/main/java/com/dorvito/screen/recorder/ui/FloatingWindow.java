/*
 * Serves as the base for overlay windows placed directly through WindowManager. The constructor
 * builds the layout params once from overridable default hooks; because it runs before subclass
 * fields are set, those hooks must not rely on them. Callers put content in with setContent,
 * adjust the params with the setters, and then call show(). show() clamps the position to the
 * screen, applies the cutout inset, and either adds the window or updates it in place. The
 * attached flag records whether the content view is in the window manager, and refresh() and
 * dismiss() act only while it is set.
 */
package com.dorvito.screen.recorder.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.baidu.a.a_2;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowUtils;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.DisplayUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * 悬浮窗的基类
 * 帮助子类处理的事情包括:
 * 1.管理LayoutParams.
 * 2.显示/隐藏悬浮窗.
 * 3.根据刘海屏调整窗口位置
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class FloatingWindow {
    protected final Context context;
    protected WindowManager.LayoutParams params;
    protected ViewGroup contentView;
    private final WindowManager windowManager;
    //刘海屏相关
    private boolean edgeInsetEnabled = false;
    // Distance in pixels to keep clear of a display cutout; 0 means no inset is applied.
    private int safeInset = 0;
    // Minimum gap to the screen edges used by the clamping in setX, setY, setPosition and show().
    // A negative value also sets FLAG_LAYOUT_NO_LIMITS.
    private int margin = 0;
    @Deprecated
    private boolean attached = false;

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = createLayoutParams();
        contentView = new ContentLayout(context);//使用MeasuredHeight做位置计算
        // On Android P and later, the inset comes from a stored preference and is enabled only if
        // it is non-zero. Older versions ask DisplayUtils for both values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            safeInset = AppPreferences.getInstance(context).getOnsValue();
            edgeInsetEnabled = safeInset != 0;
        } else {
            edgeInsetEnabled = DisplayUtils.isEdgeInsetEnabled(context);
            safeInset = DisplayUtils.getSafeInset(context);
        }
    }

    protected WindowManager.LayoutParams createLayoutParams() {
        int windowType = getWindowType();
        int width = getDefaultWidth();
        int height = getDefaultHeight();
        int flags = getDefaultFlags();
        int format = getDefaultFormat();
        int gravity = getDefaultGravity();
        int x = getDefaultX();
        int y = getDefaultY();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height);
        params.format = format;
        params.windowAnimations = 0;
        params.type = windowType;
        params.flags = flags;
        params.format = format;
        params.gravity = gravity;
        params.windowAnimations = 0;
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        // SHORT_EDGES lets the window extend into the cutout area; applyInset() then pushes it
        // back out by safeInset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //P上强行使用了刘海屏
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (DebugConfig.enabled) {
            Logger.debug("FloatingWindow", "Window Type:" + windowType);
            Logger.debug("FloatingWindow", "Width:" + width);
            Logger.debug("FloatingWindow", "Height:" + height);
        }
        return params;
    }

    protected int getWindowType() {
        return PermissionGuideProvider.getCurrentGuide().getWindowType(context);
    }

    public int getWidth() {
        return params.width;
    }

    public int getHeight() {
        return params.height;
    }

    public int getX() {
        return params.x;
    }

    public int getY() {
        return params.y;
    }

    // Uses the measured size rather than params.width, so WRAP_CONTENT windows give a real center.
    // Before the first measure pass it returns just (x, y).
    public Point getCenter() {
        Point point = new Point(params.x, params.y);
        point.x += contentView.getMeasuredWidth() / 2;
        point.y += contentView.getMeasuredHeight() / 2;
        return point;
    }

    public ViewGroup getContentView() {
        return contentView;
    }

    public void setX(int x) {
        // Clamps x into [margin, screenWidth - margin - width]. For example, with a screen width
        // of 1080, margin 20 and width 200, x = 1000 becomes 860 and x = -5 becomes 20. If the
        // window is too wide for that range, the upper bound wins.
        params.x = Math.min(DeviceRomUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, x));
    }

    public void setY(int y) {
        params.y = Math.min(DeviceRomUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, y));
    }

    // Applies the same clamping as setX and setY to both axes. Like them, it only changes params;
    // the window moves at the next show() or refresh().
    public void setPosition(int x, int y) {
        params.x = x;
        params.y = y;
        params.x = Math.min(DeviceRomUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, params.x));
        params.y = Math.min(DeviceRomUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, params.y));
    }

    // Only pushes the position away from the cutout, never closer. With rotation 0 the window is
    // kept below the inset, for example y = 20 with an inset of 80 becomes 80. With rotation 1 or
    // 3 it is kept right of the inset, and any other rotation changes nothing.
    public void applyInset() {
        if (!edgeInsetEnabled) {
            return;
        }
        int rotation = ScreenRecordManager.getInstance(context).getRotation();
        if (0 == rotation) {
            params.y = Math.max(params.y, safeInset);
        } else if (1 == rotation || 3 == rotation) {
            params.x = Math.max(params.x, safeInset);
        }
    }

    public void setFocusable(boolean focusable) {
        if (focusable) {
            // Focusability matters because key events, including the back key handled by
            // ContentLayout, only reach focusable windows.
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    public void setTouchable(boolean touchable) {
        if (touchable) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
    }

    public void setMargin(int margin) {
        this.margin = margin;
        if (margin < 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }

    public void setWidth(int width) {
        params.width = width;
    }

    public void setHeight(int height) {
        params.height = height;
    }

    public void setGravity(int gravity) {
        params.gravity = gravity;
    }

    public int getMargin() {
        return margin;
    }

    public int getInset() {
        return margin;
    }

    // Bottom limit based on WindowGeometry's screen height, whereas the clamping in setY and
    // show() uses DeviceRomUtils.
    public int getMaxY() {
        return WindowGeometry.getScreenHeight(context) - margin;
    }

    public int getBoundary() {
        return WindowGeometry.getScreenHeight(context) - margin;
    }

    public int getDefaultBoundary() {
        return margin;
    }

    public void setContent(View view) {
        // Replaces any previous content. show() requires at least one child.
        contentView.removeAllViews();
        contentView.addView(view);
    }

    public void show() {
        // Clamping runs before the inset, so the inset can push the window past the clamped edge.
        params.x = Math.min(DeviceRomUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, params.x));
        params.y = Math.min(DeviceRomUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, params.y));
        applyInset();
        if (attached) {
            try {
                windowManager.updateViewLayout(contentView, params);
            } catch (Exception e) {
                Logger.error("FloatingWindow", "window update position failed: " + e.getMessage());
            }
        } else {
            // The first show() without content throws IllegalStateException instead of adding an
            // empty window.
            if (contentView.getChildCount() == 0) {
                throw new IllegalStateException("mContent can't be null, Please call setContentView(View v)");
            }
            try {
                // attached is set before addView and reset if addView throws. A failed add also
                // dismisses all floating windows through FloatingWindowUtils.
                attached = true;
                windowManager.addView(contentView, params);
                onShown();
            } catch (Exception e) {
                attached = false;
                Logger.debug("FloatingWindow", "window add failed: " + e.getMessage());
                FloatingWindowUtils.dismissAll();
            }
        }
        Logger.debug("FloatingWindow", "show():" + attached);
    }

    protected void onShown() {
        // Runs only after a successful addView and logs an analytics event named by getTag().
        Analytics.logEvent(getTag());
        a_2.a(context);
    }

    protected abstract String getTag();

    public void refresh() {
        if (attached) {
            try {
                // Unlike show(), this does not clamp; only the inset is applied before the update.
                applyInset();
                windowManager.updateViewLayout(contentView, params);
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "refresh failed: " + e.getMessage());
            }
        }
    }

    public void dismiss() {
        if (attached) {
            // attached is cleared before the removal attempt, so even a failed removal leaves the
            // window marked as detached. removeViewImmediate removes the view synchronously.
            attached = false;
            try {
                windowManager.removeViewImmediate(contentView);
                onDismissed();
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "removeView error: " + e.getMessage());
            }
        }
        Logger.debug("FloatingWindow", "dismiss(): " + attached);
    }

    protected void onDismissed() {
        a_2.b(context);
    }

    @Deprecated
    public boolean isShowing() {
        return attached;
    }

    protected int getDefaultFlags() {
        // The window neither takes focus nor blocks touches outside its bounds, which pass to
        // windows behind it.
        return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    protected int getDefaultFormat() {
        return PixelFormat.RGBA_8888;
    }

    protected int getDefaultGravity() {
        return Gravity.TOP | Gravity.LEFT;
    }

    protected int getDefaultX() {
        return 0;
    }

    protected int getDefaultY() {
        return 0;
    }

    protected int getDefaultWidth() {
        // The default size is 200 by 200 pixels; subclasses override these methods for real sizes.
        return 200;
    }

    protected int getDefaultHeight() {
        return 200;
    }

    private class ContentLayout extends FrameLayout {

        public ContentLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Handles the back key on ACTION_UP and only when a subclass supplies a listener;
            // otherwise the key goes through normal dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                OnBackKeyListener listener = getBackKeyListener();
                if (listener != null) {
                    listener.onBackKey();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
    }

    // Returns null by default, so the back key is not intercepted.
    protected OnBackKeyListener getBackKeyListener() {
        return null;
    }

    public interface OnBackKeyListener {
        void onBackKey();
    }
}
