/*
 * Shows a full-screen overlay window that places text bubbles next to anchor views. Callers queue
 * GuideItem objects with addItem, usually made with GuideItemBuilder, and then call show. show
 * turns each item into a measured TextView at an absolute position inside one FrameLayout, adds
 * that container to the WindowManager and starts a 5 second auto-dismiss timer. dismiss is reached
 * from the timer, from a tap on the container or from the caller; it empties the items and the
 * container and removes the window, so a later show needs items added again. The display size is
 * read once, in the constructor.
 */
package com.dorvito.screen.recorder.main.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NotchUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideBubbleWindow {
    private static final String TAG = "GuideBubbleWindow";
    /**
     * Milliseconds from show until the window removes itself.
     */
    private static final int DISMISS_DELAY = 5000;
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private FrameLayout container;
    private boolean showing;
    /**
     * Created on the thread that builds this object, so that thread needs a Looper, and the
     * dismiss runnable runs on it.
     */
    private Handler handler = new Handler();
    private List<GuideItem> items = new ArrayList<>();
    /**
     * Filled once in the constructor; bubble width caps and side choice use this size even if the
     * display rotates later.
     */
    private DisplayMetrics metrics;
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private DismissListener dismissListener;

    public GuideBubbleWindow(Context context) {
        this.context = context;
        container = new FrameLayout(context);
        // A tap anywhere on the full-screen container closes the whole guide.
        container.setOnClickListener(v -> {
            dismiss();
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        initLayoutParams();
    }

    private void initLayoutParams() {
        windowParams = new WindowManager.LayoutParams();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // An Activity context uses an application panel type; any other context takes its type
        // from PermissionGuideProvider's current guide.
        if (context instanceof Activity) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        } else {
            windowParams.type = PermissionGuideProvider.getCurrentGuide().getWindowType(context);
        }
        // Not focusable, so key input and focus stay with the windows below.
        windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.format = PixelFormat.RGBA_8888;
        // Full size with top-left gravity puts the container at the window origin, so bubble setX
        // and setY values count from there.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.windowAnimations = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P the window may lay out into short-edge cutouts; needsCutoutAdjustment
            // returns false on these versions.
            windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * Swaps between FLAG_FULLSCREEN and FLAG_LAYOUT_IN_SCREEN. It only edits the stored params,
     * which show hands to addView and nothing updates later, so it must be called before show.
     */
    public void setTouchable(boolean touchable) {
        if (touchable) {
            windowParams.flags = windowParams.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            windowParams.flags = windowParams.flags & (~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        } else {
            windowParams.flags = windowParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            windowParams.flags = windowParams.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void addItem(GuideItem item) {
        items.add(item);
    }

    public void show() {
        // A second show while visible is ignored, so items added in the meantime are not drawn.
        if (showing) {
            return;
        }
        addItemViews();
        try {
            windowManager.addView(container, windowParams);
            showing = true;
        } catch (Exception e) {
            Logger.e(TAG, "window add failed: " + e.getMessage());
        }
        // Runs even when addView failed. The timer then calls dismiss, which still clears the
        // items and bubbles; if removing the unattached container throws, the catch logs it and
        // the listener is not called.
        scheduleDismiss();
    }

    private void addItemViews() {
        for (GuideItem item : items) {
            // Matches exact Gravity constants only, so an item with no gravity set (0) or a
            // combined value such as TOP|LEFT gets no bubble.
            switch (item.gravity) {
                case Gravity.TOP:
                    container.addView(createTopItemView(item));
                    break;
                case Gravity.BOTTOM:
                    container.addView(createBottomItemView(item));
                    break;
                case Gravity.CENTER:
                    container.addView(createCenterItemView(item));
                    break;
                case Gravity.LEFT:
                    container.addView(createLeftItemView(item));
                    break;
                case Gravity.RIGHT:
                    container.addView(createRightItemView(item));
                    break;
            }
        }
    }

    private View createLeftItemView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.durec_guide_item_layout, null);
        textView.setText(item.text);
        textView.setBackgroundResource(appstacks.message.R.drawable.src_over);
        int x, y;
        int anchorX, anchorY;
        // item.offset, when set, replaces the anchor center outright as an absolute point; the
        // anchor is still needed for its measured width.
        Point anchorCenter = WindowGeometry.getViewCenter(item.anchor);
        if (item.offset != null) {
            anchorCenter = item.offset;
        }
        anchorX = anchorCenter.x;
        anchorY = anchorCenter.y;
        int offset = context.getResources().getDimensionPixelSize(R.dimen.durec_guide_window_interval);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // Room left of the anchor's left edge, minus one interval of gap and one of margin.
        // Example: anchor x 500, anchor width 100 and interval 20 give 500 - 50 - 40 = 410.
        int maxWidth = anchorX - item.anchor.getMeasuredWidth() / 2 - offset * 2;
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        // The view was inflated with a null parent and has no size from its layout file, so it is
        // measured here against the width cap and the screen height.
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        // The right edge sits one interval left of the anchor. With the numbers above and a
        // measured width of 300, x = 500 - 300 - 50 - 20 = 130, so the bubble ends at 430.
        x = anchorX - textView.getMeasuredWidth() - item.anchor.getMeasuredWidth() / 2 - offset;
        y = anchorY - textView.getMeasuredHeight() / 2;
        x = adjustForCutout(x);
        textView.setX(x);
        textView.setY(y);
        // Pinning the width to the measured value keeps the container's layout pass from wrapping
        // the text to a different width.
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createTopItemView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.durec_guide_item_layout, null);
        textView.setText(item.text);
        int x, y;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        int minPadding = context.getResources().getDimensionPixelSize(R.dimen.durec_guide_window_bubble_margin);
        int maxWidth;
        int anchorX, anchorY;
        int offset = context.getResources().getDimensionPixelSize(R.dimen.durec_guide_window_interval);
        Point anchorCenter = WindowGeometry.getViewCenter(item.anchor);
        if (item.offset != null) {
            anchorCenter = item.offset;
        }
        anchorX = anchorCenter.x;
        anchorY = anchorCenter.y;
        // Anchors in the left half, including the exact middle, get the left-aligned background
        // and a width cap based on the space to the right.
        boolean alignLeft = (anchorX <= metrics.widthPixels / 2);
        if (alignLeft) {
            // Example: screen width 1080, anchor x 300, margin 24 and interval 20 give 1080 - 300
            // + 24 - 20 = 784.
            maxWidth = metrics.widthPixels - anchorX + minPadding - offset;
            textView.setBackgroundResource(appstacks.message.R.drawable.src_atop);
        } else {
            maxWidth = anchorX + minPadding - offset;
            textView.setBackgroundResource(appstacks.message.R.drawable.spread_inside);
        }
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        // On both sides the bubble's right edge first goes one margin past the anchor x. If that
        // would start the bubble off-screen to the left, it instead starts one margin left of the
        // anchor x and extends right. Example: anchor x 300, margin 24 and width 400 give -76, so
        // x becomes 276.
        x = anchorX + minPadding - textView.getMeasuredWidth();
        if (x < 0) {
            x = anchorX - minPadding;
        }
        // The bubble's bottom edge sits one interval above the anchor's top edge.
        y = anchorY - item.anchor.getMeasuredHeight() / 2 - textView.getMeasuredHeight() - offset;
        x = adjustForCutout(x);
        textView.setX(x);
        textView.setY(y);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createRightItemView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.durec_guide_item_layout, null);
        textView.setText(item.text);
        textView.setBackgroundResource(appstacks.message.R.drawable.src_in);
        int maxWidth;
        int anchorX, anchorY;
        Point anchorCenter = WindowGeometry.getViewCenter(item.anchor);
        if (item.offset != null) {
            anchorCenter = item.offset;
        }
        anchorX = anchorCenter.x;
        anchorY = anchorCenter.y;
        int offset = context.getResources().getDimensionPixelSize(R.dimen.durec_guide_window_interval);
        int x;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        // Room right of the anchor's right edge, minus one interval of gap and one of margin.
        maxWidth = metrics.widthPixels - anchorX - item.anchor.getMeasuredWidth() / 2 - offset * 2;
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        // The left edge starts one interval right of the anchor's right edge, and y then centers
        // the bubble on the anchor point.
        x = anchorX + item.anchor.getMeasuredWidth() / 2 + offset;
        x = adjustForCutout(x);
        textView.setX(x);
        textView.setY(anchorY - textView.getMeasuredHeight() / 2);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createBottomItemView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.durec_guide_item_layout, null);
        textView.setText(item.text);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        int minPadding = context.getResources().getDimensionPixelSize(R.dimen.durec_guide_window_bubble_margin);
        int maxWidth;
        int anchorX, anchorY;
        int offset = context.getResources().getDimensionPixelSize(R.dimen.durec_guide_window_interval);
        Point anchorCenter = WindowGeometry.getViewCenter(item.anchor);
        if (item.offset != null) {
            anchorCenter = item.offset;
        }
        anchorX = anchorCenter.x;
        anchorY = anchorCenter.y;
        // Same side rule and width cap as the top bubble; only the vertical placement and the
        // background images differ.
        boolean alignLeft = (anchorX <= metrics.widthPixels / 2);
        int x, y;
        if (alignLeft) {
            maxWidth = metrics.widthPixels - anchorX + minPadding - offset;
            textView.setBackgroundResource(appstacks.message.R.drawable.start);
        } else {
            maxWidth = anchorX + minPadding - offset;
            textView.setBackgroundResource(io.reactivex.android.messaging.R.drawable.standard);
        }
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        x = anchorX + minPadding - textView.getMeasuredWidth();
        if (x < 0) {
            x = anchorX - minPadding;
        }
        // The top edge sits one interval below the anchor's bottom edge.
        y = anchorY + item.anchor.getMeasuredHeight() / 2 + offset;
        x = adjustForCutout(x);
        textView.setX(x);
        textView.setY(y);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private View createCenterItemView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.durec_guide_item_layout, null);
        textView.setText(item.text);
        textView.setBackgroundResource(appstacks.message.R.drawable.spread);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        int anchorX, anchorY;
        int offset = context.getResources().getDimensionPixelSize(R.dimen.durec_guide_window_interval);
        // Unlike the other sides, item.offset is ignored here and the anchor center is always
        // used.
        Point anchorCenter = WindowGeometry.getViewCenter(item.anchor);
        anchorX = anchorCenter.x;
        anchorY = anchorCenter.y;
        int maxWidth;
        maxWidth = metrics.widthPixels - offset * 2;
        if (item.maxWidth > 0) {
            maxWidth = Math.min(maxWidth, item.maxWidth);
        }
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        int x;
        int y;
        // Centered on the anchor, then shifted right by one interval: anchor x 540, width 300 and
        // interval 20 give 540 - 150 + 20 = 410.
        x = anchorX - textView.getMeasuredWidth() / 2 + offset;
        y = anchorY - textView.getMeasuredHeight() / 2;
        x = adjustForCutout(x);
        textView.setX(x);
        textView.setY(y);
        layoutParams.width = textView.getMeasuredWidth();
        return textView;
    }

    private int adjustForCutout(int x) {
        // Only the ROTATION_90 reported by ScreenRecordManager can shift the bubble; every other
        // rotation returns x unchanged.
        if (ScreenRecordManager.getInstance(context).getRotation() != Surface.ROTATION_90) {
            return x;
        }
        if (needsCutoutAdjustment()) {
            // Subtracts the notch height from x; for example, x 130 with a notch of 80 becomes 50.
            x -= NotchUtils.getNotchHeight(context);
        }
        return x;
    }

    private boolean needsCutoutAdjustment() {
        boolean needAdjust = false;
        // True only below Android P, on the ROM families DeviceRomUtils checks, and when the
        // device reports a notch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            needAdjust = (DeviceRomUtils.isMiui() || DeviceRomUtils.isVivo() || DeviceRomUtils.isOppo())
                    && NotchUtils.hasNotch(context);
        }
        return needAdjust;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        // Cancels the timer first, so a manual or tap dismiss does not run again when the delay
        // expires.
        handler.removeCallbacks(dismissRunnable);
        try {
            // Items and bubble views are cleared before the window is removed, so they are gone
            // even if removal throws.
            items.clear();
            container.removeAllViews();
            windowManager.removeViewImmediate(container);
            // Reached only when removal succeeds, so a failed removal neither resets the flag nor
            // notifies the listener.
            showing = false;
            if (dismissListener != null) {
                dismissListener.onDismiss(GuideBubbleWindow.this);
            }
        } catch (Exception e) {
            Logger.w(TAG, "removeView error: " + e.getMessage());
        }
    }

    private void scheduleDismiss() {
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, DISMISS_DELAY);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DismissListener {
        void onDismiss(GuideBubbleWindow guideBubbleWindow);
    }

    public static class GuideItem {
        /**
         * Every placement reads this view's center or measured size.
         */
        private View anchor;
        private String text;
        /**
         * One of Gravity.TOP, BOTTOM, CENTER, LEFT or RIGHT; the default of 0 produces no bubble.
         */
        private int gravity;
        /**
         * A value of 0 or less leaves the computed width cap unchanged.
         */
        private int maxWidth;
        /**
         * An absolute point that replaces the anchor center for every side except CENTER; null
         * means the anchor center is used.
         */
        private Point offset;

        public GuideItem() {
        }

        public void setAnchor(View anchor) {
            this.anchor = anchor;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public void setOffset(Point point) {
            this.offset = point;
        }

        public static class GuideItemBuilder {
            private View anchor = null;
            private String text = null;
            /**
             * -1 marks gravity and maxWidth as unset, and build then leaves the item's defaults of
             * 0, so passing -1 is the same as never calling the setter.
             */
            private int gravity = -1;
            private int maxWidth = -1;
            private Point offset = null;

            public GuideItemBuilder() {

            }

            public GuideItemBuilder anchor(View view) {
                anchor = view;
                return GuideItemBuilder.this;
            }

            public GuideItemBuilder text(String text) {
                this.text = text;
                return GuideItemBuilder.this;
            }

            public GuideItemBuilder gravity(int gravity) {
                this.gravity = gravity;
                return GuideItemBuilder.this;
            }

            public GuideItemBuilder maxWidth(int maxWidth) {
                this.maxWidth = maxWidth;
                return GuideItemBuilder.this;
            }

            public GuideItemBuilder offset(Point offset) {
                this.offset = offset;
                return GuideItemBuilder.this;
            }

            /**
             * Copies only the fields that differ from their unset markers; each call returns a new
             * item, so one builder can produce several.
             */
            public GuideItem build() {
                GuideItem item = new GuideItem();
                if (anchor != null) {
                    item.setAnchor(anchor);
                }
                if (text != null) {
                    item.setText(text);
                }
                if (gravity != -1) {
                    item.setGravity(gravity);
                }
                if (maxWidth != -1) {
                    item.setMaxWidth(maxWidth);
                }
                if (offset != null) {
                    item.setOffset(offset);
                }
                return item;
            }
        }
    }
}
