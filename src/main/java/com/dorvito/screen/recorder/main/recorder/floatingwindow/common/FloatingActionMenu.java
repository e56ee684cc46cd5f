/*
 * Shows a set of item views around an anchor floating window, all inside one system overlay window
 * sized to fit them, above a full-screen dimmed background window that closes the menu when
 * clicked. showAt runs first and adds both windows hidden. show then calls prepareLayout, which
 * records the anchor center, writes each item's top-left in screen coordinates into MenuItem.x and
 * y, and resizes the window to cover the items and the anchor. The animator moves the items and
 * reports progress through MenuListener callbacks, which the notify methods turn into the state
 * field and forward to the caller's listener; dismiss removes both windows.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.animation.AnimationBase;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.animation.SpreadAnimator;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu extends FrameLayout {
    public static boolean debugMode = false;
    private final WindowManager windowManager;
    private final AnimationBase animator;
    private final MenuBackground background;
    /**
     * Changed only by the notify methods; show and animateToggle read it to ignore calls made
     * during a transition.
     */
    private MenuState state = MenuState.CLOSED;
    private Context context;
    private ViewPositionHelper anchor;
    private int endAngle;
    private int startAngle;
    private int radius;
    private List<MenuItem> items;
    private MenuListener listener;
    /**
     * Anchor center captured by prepareLayout; the arc and line layouts, layoutOpen and the
     * animator all measure from it.
     */
    private Point anchorPoint;
    private boolean notFullscreen = true;
    /**
     * A single params object shared by showAt and buildWindowParams, so both edit the same window
     * geometry.
     */
    private WindowManager.LayoutParams layoutParams;

    public FloatingActionMenu(Context context,
                               ViewPositionHelper anchor,
                               int startAngle,
                               int endAngle,
                               int radius,
                               List<MenuItem> items,
                               AnimationBase animator,
                               MenuListener listener) {
        super(context);
        this.context = context;
        this.anchor = anchor;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.items = items;
        this.listener = listener;

        // Each item needs a non-zero size up front, because the layout code centers items using
        // width and height before the views are measured.
        for (MenuItem item : items) {
            if (item.width == 0 || item.height == 0) {
                throw new RuntimeException("Sub action views cannot be added without definite width and height.");
            }
        }
        // A null animator, which Builder always passes, falls back to SpreadAnimator.
        if (animator == null) {
            animator = new SpreadAnimator();
        }
        this.animator = animator;
        // The animator reports its progress here, and each callback goes to the matching notify
        // method that updates state.
        this.animator.setCallback(new MenuListener() {
            @Override
            public void onOpened() {
                notifyOpened();
            }

            @Override
            public void onOpening() {
                notifyOpening();
            }

            @Override
            public void onClosed() {
                notifyClosed();
            }

            @Override
            public void onClosing() {
                notifyClosing();
            }
        });
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = getDefaultSystemWindowParams();
        background = new MenuBackground(context);

        if (debugMode) {
            setBackgroundColor(0xFF0000FF);
        }

        setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)  //没进入全屏模式
                {
                    notFullscreen = true;
                } else {
                    notFullscreen = false;
                }
            }
        });
    }

    private MenuState getState() {
        return state;
    }

    /**
     * Does nothing when already open. An animated open from the anchor is also refused
     * mid-transition, while a direct open is still allowed then. fromAnchor stacks every item on
     * the anchor center and lets the animator spread them; otherwise items go straight to their
     * computed spots and the menu is marked opened.
     */
    public void show(boolean fromAnchor, boolean animation) {
        if (isOpened()) {
            return;
        }
        if (fromAnchor && (isOpening() || isClosing())) {
            return;
        }
        prepareLayout();
        setVisibility(VISIBLE);
        if (animation) {
            background.fadeIn();
        }
        if (fromAnchor) {
            layoutOpen();
            animator.animateShow(anchorPoint, items);
        } else {
            layoutClosed();
            notifyOpened();
        }
    }

    /**
     * Margins convert the anchor center from screen to window coordinates and center each item on
     * it. Example: an anchor at (500,800), a window origin of (300,600) and a 100x100 item give
     * margins of (150,150). getLayoutParams returns the window's params, so addToWindow must have
     * added the view first.
     */
    private void layoutOpen() {
        removeAllViews();
        WindowManager.LayoutParams windowLayoutParams = ((WindowManager.LayoutParams) getLayoutParams());
        for (int i = 0; i < items.size(); i++) {

            LayoutParams params = new LayoutParams(items.get(i).width, items.get(i).height, Gravity.LEFT | Gravity.TOP);
            params.setMargins(anchorPoint.x - windowLayoutParams.x - items.get(i).width / 2, anchorPoint.y - windowLayoutParams.y - items.get(i).height / 2, 0, 0);
            addItemView(items.get(i).view, params);
        }
    }

    /**
     * Places each item at its computed screen top-left minus the window origin; notifyOpened calls
     * this too, so both the animated and the direct open end with this layout.
     */
    private void layoutClosed() {
        removeAllViews();
        WindowManager.LayoutParams layoutParams = ((WindowManager.LayoutParams) getLayoutParams());
        for (int i = 0; i < items.size(); i++) {
            LayoutParams params = new LayoutParams(items.get(i).width, items.get(i).height, Gravity.LEFT | Gravity.TOP);
            params.setMargins(items.get(i).x - layoutParams.x, items.get(i).y - layoutParams.y, 0, 0);
            items.get(i).view.setLayoutParams(params);
            addItemView(items.get(i).view, params);
        }
    }

    /**
     * Passes open through as startAnimate, so true closes with animation and false closes at once;
     * the background click uses true.
     */
    public void setMenuOpen(boolean open) {
        animateToggle(open, false);
    }

    /**
     * Both branches close the menu. true runs the animator's hide and fades the background, and
     * sets the background GONE only if the state reached CLOSED by the end of the fade; false
     * closes immediately. Calls on a closed menu, and animated calls made mid-transition, are
     * ignored.
     */
    public void animateToggle(boolean startAnimate, boolean animateStateChange) {
        if (isClosed()) {
            return;
        }
        if (startAnimate) {
            if (isOpening() || isClosing()) {
                return;
            }
            animator.animateHide(anchorPoint, items, animateStateChange);
            background.fadeOut(() -> {
                if (isClosed()) {
                    background.setVisibility(GONE);
                }
            });
        } else {
            notifyClosed();
            background.setVisibility(GONE);
        }
    }

    /**
     * Moves the window origin to the anchor's current center; null layout params mean the view was
     * never added to a window.
     */
    public void updatePosition() {
        Point set = this.anchor.getPosition();
        final WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) getLayoutParams();
        if (mParams == null) {
            Logger.debug("FloatingActionMenu", "You need call init() before this");
            return;
        }
        mParams.x = set.x;
        mParams.y = set.y;
        try {
            windowManager.updateViewLayout(this, mParams);
        } catch (Exception e) {
            Logger.warn("FloatingActionMenu", "update view position failed: " + e.getMessage());
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    public void setStartAngle(int angle) {
        this.startAngle = angle;
    }

    public void setEndAngle(int angle) {
        this.endAngle = angle;
    }

    /**
     * Only the list changes, and the item's view is added on the next layout pass; an item already
     * in the list is ignored.
     */
    public void addItem(int position, MenuItem fabItem) {
        if (!items.contains(fabItem)) {
            items.add(position, fabItem);
        }
    }

    public void removeItem(MenuItem fabItem) {
        items.remove(fabItem);
        removeView(fabItem.view);
    }

    /**
     * Adds the background and the menu window at the given origin, both GONE until show makes them
     * visible; WindowManager errors are logged rather than thrown.
     */
    public void showAt(int x, int y) {
        background.addToWindow();
        setVisibility(View.GONE);
        layoutParams.x = x;
        layoutParams.y = y;
        try {
            windowManager.addView(this, layoutParams);
        } catch (Exception e) {
            Logger.error("FloatingActionMenu", "init failed:" + e.getMessage());
            Logger.error("FloatingActionMenu", "every init need release");
        }
    }

    /**
     * Both removals share one try, so a failure while removing the menu window also skips removing
     * the background.
     */
    public void dismiss() {
        try {
            windowManager.removeView(this);
            background.removeFromWindow();
        } catch (Exception e) {
            Logger.error("FloatingActionMenu", "release the window failed:" + e.getMessage());
        }
    }

    /**
     * Positions must exist before addToWindow, because buildWindowParams sizes the window from
     * item.x and item.y. A non-empty list goes on the arc; otherwise layoutInLine runs.
     */
    private void prepareLayout() {
        anchorPoint = anchor.getPosition();

        if (items.size() > 0) {
            layoutOnArc();
        } else {
            layoutInLine();
        }
        addToWindow();
    }

    /**
     * Removing first lets a view that is already a child be re-added with fresh params, since
     * addView rejects a view that still has a parent.
     */
    private void addItemView(View view, ViewGroup.LayoutParams params) {
        try {
            removeView(view);
        } catch (Exception e) {

        }
        addView(view, params);
    }

    /**
     * Adds the menu window the first time and only resizes it on later calls; WindowManager errors
     * are swallowed.
     */
    private void addToWindow() {
        WindowManager.LayoutParams params = buildWindowParams();
        if (getParent() == null) {
            try {
                windowManager.addView(this, params);
            } catch (Exception e) {

            }
        } else {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {

            }
            Logger.error("FloatingActionMenu", "悬浮菜单已经添加到 Window 上");
        }
    }

    private void hideView() {
        try {
            setVisibility(GONE);
        } catch (Exception e) {
            Logger.error("FloatingActionMenu", "update view layout failed：" + e.getMessage());
        }
    }

    /**
     * Applies only to the item views, leaving the menu's own enabled flag untouched; items is null
     * only before the constructor assigns it.
     */
    @Override
    public void setEnabled(boolean enable) {
        if (items == null) {
            return;
        }
        for (MenuItem item : items) {
            item.view.setEnabled(enable);
        }
    }

    /**
     * Takes the bounding box of all items plus the anchor, starting from 9999 and 0 as extremes,
     * and writes it into the shared layoutParams. Example: 80x80 items at (100,200) and (300,50)
     * with a 120x120 anchor at (150,150) give left 100, top 50, right 380 and bottom 280, so a
     * 280x230 window at (100,50). With no items, an on-screen anchor sets the box alone.
     */
    private WindowManager.LayoutParams buildWindowParams() {
        int maxItemLeft = 9999;
        int maxItemTop = 9999;
        int maxItemRight = 0;
        int maxItemBottom = 0;
        for (int i = 0; i < items.size(); i++) {
            int x = items.get(i).x;
            int y = items.get(i).y;
            if (x < maxItemLeft) {
                maxItemLeft = x;
            }
            if (y < maxItemTop) {
                maxItemTop = y;
            }
            if (items.get(i).width + x > maxItemRight) {
                maxItemRight = x + items.get(i).width;
            }
            if (items.get(i).height + y > maxItemBottom) {
                maxItemBottom = y + items.get(i).height;
            }
        }

        int anchorLeft = anchor.getLeft();
        int anchorTop = anchor.getTop();
        int finalLeft;
        finalLeft = maxItemLeft;
        if (anchorLeft < maxItemLeft) {
            finalLeft = anchorLeft;
        }
        int finalTop;
        finalTop = maxItemTop;
        if (anchorTop < maxItemTop) {
            finalTop = anchorTop;
        }
        int finalRight;
        finalRight = maxItemRight;
        if (anchor.getWidth() + anchorLeft > maxItemRight) {
            finalRight = anchor.getWidth() + anchorLeft;
        }
        int finalBottom;
        finalBottom = maxItemBottom;
        if (anchor.getHeight() + anchorTop > maxItemBottom) {
            finalBottom = anchorTop + anchor.getHeight();
        }

        layoutParams.width = finalRight - finalLeft;
        layoutParams.height = finalBottom - finalTop;
        layoutParams.x = finalLeft;
        layoutParams.y = finalTop;
        return layoutParams;
    }

    /**
     * Traces an arc of the given radius around the anchor center, from startAngle through endAngle
     * in degrees, where 0 points right and angles grow clockwise on screen, and spaces items by
     * equal arc length. A partial arc with several items divides the length by count minus one, so
     * the first and last items sit on its ends. A full circle divides by count, so the last item
     * does not land on the first. Example: 0 to 90 degrees with three items puts centers at 0, 45
     * and 90 degrees.
     */
    private void layoutOnArc() {
        RectF rect = new RectF(
                anchorPoint.x - radius,
                anchorPoint.y - radius,
                anchorPoint.x + radius,
                anchorPoint.y + radius);

        Path shape = new Path();
        shape.addArc(rect, startAngle, this.endAngle - this.startAngle);
        PathMeasure pm = new PathMeasure(shape, false);

        int gap = Math.abs(endAngle - startAngle) < 360 && items.size() > 1 ? items.size() - 1 : items.size();
        for (int i = 0; i < items.size(); i++) {
            float coords[] = {0f, 0f};
            pm.getPosTan(pm.getLength() * i / gap, coords, null);

            // Stored as a top-left, since the arc point is the item's center.
            items.get(i).x = (int) coords[0] - items.get(i).width / 2;
            items.get(i).y = (int) coords[1] - items.get(i).height / 2;
        }
    }

    /**
     * Lines items up from the anchor center, one radius apart and starting one radius out.
     * findNearestEdge's result picks the direction: 1 goes right, 2 left, 0 down and 3 up, and any
     * other value centers items on (0,0).
     */
    private void layoutInLine() {
        int point = WindowGeometry.findNearestEdge(getContext(), anchor.getLeft(), anchor.getTop());
        for (int i = 0; i < items.size(); i++) {
            float x = 0f;
            float y = 0f;

            if (point == 1) {
                x = anchorPoint.x + (1 + i) * radius;
                y = anchorPoint.y;
            } else if (point == 2) {
                x = anchorPoint.x - (1 + i) * radius;
                y = anchorPoint.y;
            } else if (point == 0) {
                x = anchorPoint.x;
                y = anchorPoint.y + (1 + i) * radius;
            } else if (point == 3) {
                x = anchorPoint.x;
                y = anchorPoint.y - (1 + i) * radius;
            }

            items.get(i).x = (int) x - items.get(i).width / 2;
            items.get(i).y = (int) y - items.get(i).height / 2;
        }
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    //整个菜单背景
    private class MenuBackground {
        View backgroundView;

        /**
         * A black view at 40% alpha; a click anywhere on it closes the menu with animation through
         * setMenuOpen(true).
         */
        MenuBackground(Context context) {
            backgroundView = new View(context);
            backgroundView.setBackgroundColor(0xff000000);
            backgroundView.setAlpha(0.4f);
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setMenuOpen(true);
                }
            });
        }

        /**
         * Added full screen and GONE; fadeIn makes it visible when the menu opens.
         */
        private void addToWindow() {
            backgroundView.setVisibility(View.GONE);
            final WindowManager.LayoutParams params = getDefaultSystemWindowParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            try {
                windowManager.addView(backgroundView, params);
            } catch (Exception e) {
                Logger.error("FloatingActionMenu", "init failed:" + e.getMessage());
                Logger.error("FloatingActionMenu", "every init need release");
            }
        }

        void setVisibility(int visibility) {
            backgroundView.setVisibility(visibility);
        }

        /**
         * Skips when already on screen, so reopening does not restart the fade; otherwise fades
         * from 0 to 0.4 over 300 ms, matching the constructor's alpha.
         */
        private void fadeIn() {
            if (backgroundView.isShown()) {
                return;
            }
            setVisibility(View.VISIBLE);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(backgroundView, "alpha", 0f, 0.4f);
            alpha.setDuration(300);
            alpha.start();
        }

        /**
         * Runs onEnd after the 300 ms fade; animateToggle uses it to hide the view only if the
         * menu finished closing.
         */
        private void fadeOut(Runnable onEnd) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(backgroundView, "alpha", 0.4f, 0f);
            alpha.setDuration(300);
            alpha.start();
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (onEnd != null) {
                        onEnd.run();
                    }
                }
            });
        }

        public void removeFromWindow() {
            try {
                windowManager.removeView(backgroundView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Defaults are radius 200, angles 0 to 90 degrees, an empty item list and no anchor; an anchor
     * must be set before show reads its position. build hands over this same list, so the menu's
     * addItem and removeItem edit it.
     */
    public static class Builder {
        private final Context context;
        private ViewPositionHelper anchor;
        private int endAngle;
        private int startAngle;
        private int radius;
        private List<MenuItem> items;
        private MenuListener listener;

        public Builder(Context context) {
            this.context = context;
            items = new ArrayList<>();
            radius = 200;
            startAngle = 0;
            endAngle = 90;
        }

        public Builder setStartAngle(int angle) {
            this.startAngle = angle;
            return this;
        }

        public Builder setEndAngle(int angle) {
            this.endAngle = angle;
            return this;
        }

        public Builder addItem(MenuItem item) {
            items.add(item);
            return this;
        }

        public Builder addItem(View item, int width, int height) {
            items.add(new MenuItem(item, width, height));
            return this;
        }

        public Builder addItem(View item, ViewGroup.LayoutParams params) {
            items.add(new MenuItem(item, params.width, params.height));
            return this;
        }

        public Builder setListener(MenuListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setAnchor(ViewPositionHelper viewPositionHelper) {
            this.anchor = viewPositionHelper;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(
                    context,
                    anchor,
                    startAngle,
                    endAngle,
                    radius,
                    items,
                    null,
                    listener);
        }
    }

    /**
     * FLAG_NOT_FOCUSABLE leaves key input with other windows, and FLAG_NOT_TOUCH_MODAL passes
     * touches outside the window to the windows behind it. The window type comes from
     * PermissionGuideProvider. RGBA_8888 below replaces TRANSLUCENT, and top-left gravity makes x
     * and y plain screen offsets.
     */
    private static WindowManager.LayoutParams getDefaultSystemWindowParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, PermissionGuideProvider.getCurrentGuide().getWindowType(DuRecorderApplication.getAppContext()),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // 允许窗口延伸到短边的刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        WindowGeometry.disableMoveAnimation(params);
        return params;
    }

    /**
     * x and y hold the computed top-left in screen coordinates, filled in by layoutOnArc or
     * layoutInLine; alpha records the view's alpha at construction.
     */
    public static class MenuItem {
        public View view;
        public int width;
        public int height;
        public float alpha;
        public int x = 0;
        public int y = 0;

        public MenuItem(View view, int width, int height) {
            this.width = width;
            this.height = height;
            this.alpha = view.getAlpha();
            this.view = view;
        }
    }

    public boolean isOpening() {
        return state == MenuState.OPENING;
    }

    public boolean isOpened() {
        return state == MenuState.OPENED;
    }

    public boolean isClosing() {
        return state == MenuState.CLOSING;
    }

    public boolean isClosed() {
        return state == MenuState.CLOSED;
    }

    public boolean isTransitioning() {
        return isClosing() || isOpening();
    }

    private void notifyOpening() {
        state = MenuState.OPENING;
        if (listener != null) {
            listener.onOpening();
        }
    }

    /**
     * Also lays the items out at their computed positions, for both the animated and the direct
     * open.
     */
    private void notifyOpened() {
        state = MenuState.OPENED;

        layoutClosed();
        if (listener != null) {
            listener.onOpened();
        }
    }

    private void notifyClosing() {
        state = MenuState.CLOSING;
        if (listener != null) {
            listener.onClosing();
        }
    }

    /**
     * Hides only the menu view; animateToggle handles the background separately.
     */
    private void notifyClosed() {
        state = MenuState.CLOSED;
        hideView();
        if (listener != null) {
            listener.onClosed();
        }
    }
}
