/*
 * A draggable watermark view that stores its position as center fractions inside its WatermarkItem
 * rather than as pixels. While the item is selected, each touch move clamps the new pixel box to
 * the parent and writes its center back as fractions of the parent's size. requestLayout then
 * calls the overridden layout, which turns those fractions back into pixels and clamps them again.
 * Landscape and portrait fractions are kept separately, and live mode writes both. clampToParent
 * refits the fractions against the real screen's proportions, with the parent
 * WatermarkPersonalizeView giving the reference size.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettings;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Subclasses pass their concrete item type as T, so getInfo returns it without a cast.
 */
class WatermarkItemView<T extends WatermarkItem> extends View {
    /**
     * Pixels an item may extend past each parent edge while dragged; 0 keeps it fully inside.
     */
    protected int margin = 0;
    protected T info;
    protected final WatermarkPersonalizeView parentView;
    /**
     * Set on the first move and never cleared here, so isMoved reports whether the item was ever
     * dragged.
     */
    private boolean moved;
    /**
     * Raw screen coordinates of the previous event. Raw values are used because the view's own
     * coordinates shift as it moves.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Reset on each press, so ACTION_UP reports a move only for gestures that actually dragged.
     */
    private boolean dragging;

    public WatermarkItemView(Context context, T item,
                             WatermarkPersonalizeView view) {
        super(context);
        this.info = item;
        this.parentView = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unselected items return false and do not claim the gesture, which leaves the touches to
        // other views.
        if (!info.selected) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moved = true;
                dragging = true;
                int dx = (int) event.getRawX() - lastTouchX;
                int dy = (int) event.getRawY() - lastTouchY;
                Logger.log("PersonalizedWatermarkItem", "action move dx:" + dx + ",dy:" + dy);
                int prefLeft = getLeft() + dx;
                int prefTop = getTop() + dy;
                // Clamps so the item overhangs by at most margin. With a 1000 px parent, a 200 px
                // item, margin 0 and prefLeft 900, the right edge 1100 passes 1000, so prefLeft
                // becomes 800.
                if ((prefLeft + getWidth()) >= (parentView.getWidth() + margin))
                    prefLeft = parentView.getWidth() + margin - getWidth();
                if (prefLeft <= (0 - margin))
                    prefLeft = 0 - margin;
                if ((prefTop + getHeight()) >= (parentView.getHeight() + margin))
                    prefTop = parentView.getHeight() + margin - getHeight();
                if (prefTop <= (0 - margin))
                    prefTop = 0 - margin;
                // Center of the clamped box. Continuing the example, 800 + 100 = 900, which is
                // stored as 900 / 1000 = 0.9.
                int cx = prefLeft + getMeasuredWidth() / 2;
                int cy = prefTop + getMeasuredHeight() / 2;
                //center point
                setCenterPercentX((cx * 1.0f) / parentView.getWidth());
                setCenterPercentY((cy * 1.0f) / parentView.getHeight());

                // The new position is applied only through layout, which reads the fractions just
                // written.
                requestLayout();
                // Moving the anchor after each move makes the next dx and dy incremental rather
                // than measured from the press.
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_DOWN:
                if (parentView == null) return false;
                Logger.log("PersonalizedWatermarkItem", "action down");
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
                // Sends one report per dragged gesture, tagged live or record; the case then falls
                // through to default, which does nothing.
                if(dragging) {
                    WatermarkReporter.reportMove(WatermarkSettings.isLive() ? "live" : "record");
                }
            default:
                break;
        }
        return true;
    }

    // Keeps the item's center inside the preview area scaled to the real screen
    protected void clampToParent() {
        Context context = getContext();
        // Returns before the parent has a height, since every fraction below divides by it.
        if (parentView.getHeight() == 0) return;
        int realScreenWidth = DeviceRomUtils.getRealScreenWidth(context);
        int realScreenHeight = DeviceRomUtils.getRealScreenHeight(context);
        if (WatermarkSettings.isVertical()) {

            // In the vertical case the real screen is scaled so its width maps to the parent's
            // height, and height is the scaled screen's other side, used as the horizontal span.
            // For a 540 px tall parent and a 1080 x 2340 screen, ratio is 0.5 and the span is
            // 1170.
            float ratio = parentView.getHeight() / ((realScreenWidth) * 1.0f);
            float height = realScreenHeight * ratio;

            // The measured size is rescaled by span / parent height so it is in the same units as
            // the span.
            float w = getMeasuredWidth() * height / parentView.getHeight();
            float h = getMeasuredHeight() * height / parentView.getHeight();

            float l = info.portraitX * height - w / 2;
            float t = info.portraitY * parentView.getHeight() - h / 2;
            float r = info.portraitX * height + w / 2;
            float b = info.portraitY * parentView.getHeight() + h / 2;

            // An item wider than the span, or hanging off the left, is pinned to 0. Otherwise an
            // item overhanging the right is moved so its right edge meets the span.
            if (w < height && l >= 0) {
                if (r > height) {
                    l = height - w;
                }
            } else {
                l = 0;
            }
            if (h < parentView.getHeight() && t >= 0) {
                if (b > parentView.getHeight()) {
                    t = parentView.getHeight() - h;
                }
            } else {
                t = 0;
            }
            // The fractions are rebuilt from the corrected box center, so only the stored portrait
            // values change in this branch.
            float cx = l + w / 2;
            info.portraitX = cx / height;

            float cy = t + h / 2;
            info.portraitY = cy / parentView.getHeight();
        } else {

            // The same fitting runs with the screen height mapped to the parent's height, and only
            // the landscape fractions are updated.
            float ratio = parentView.getHeight() / ((realScreenHeight) * 1.0f);
            float width = realScreenWidth * ratio;

            float w = getMeasuredWidth() * width / parentView.getHeight();
            float h = getMeasuredHeight() * width / parentView.getHeight();

            float l = info.landscapeX * width - w / 2;
            float t = info.landscapeY * parentView.getHeight() - h / 2;
            float r = info.landscapeX * width + w / 2;
            float b = info.landscapeY * parentView.getHeight() + h / 2;

            if (w < width && l >= 0) {
                if (r > width) {
                    l = width - w;
                }
            } else {
                l = 0;
            }
            if (h < parentView.getHeight() && t >= 0) {
                if (b > parentView.getHeight()) {
                    t = parentView.getHeight() - h;
                }
            } else {
                t = 0;
            }
            float cx = l + w / 2;
            info.landscapeX = cx / width;

            float cy = t + h / 2;
            info.landscapeY = cy / parentView.getHeight();
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Ignores the bounds the parent passes and places the view from its stored center
        // fractions and measured size. This is why requestLayout after a drag moves it.
        super.layout(getLayoutLeft(), getLayoutTop(), getLayoutLeft() + getMeasuredWidth(), getLayoutTop() + getMeasuredHeight());
    }

    private int getLayoutTop() {
        if (parentView == null) return 0;
        // Example: parent height 1000, measured height 100 and center 0.02 give top 20 - 50 = -30.
        // So top becomes 0 and the center is rewritten as 50 / 1000 = 0.05, which means the clamp
        // also corrects the stored fraction.
        int top = (int) (getCenterPercentY() * parentView.getHeight() - getMeasuredHeight() / 2);
        int bottom = parentView.getHeight() - getMeasuredHeight();
        if (top < 0) {
            top = 0;
            setCenterPercentY((1.0f * getMeasuredHeight() / 2) / parentView.getHeight());
        } else if (getMeasuredHeight() + top > parentView.getHeight()) {
            top = bottom;
            setCenterPercentY((parentView.getHeight() - 1.0f * getMeasuredHeight() / 2) / parentView.getHeight());
        }
        return top;
    }

    private int getLayoutLeft() {
        if (parentView == null) return 0;
        int left = 0;
        // Items wider than the parent are left-aligned at 0, and the stored fraction is not
        // touched.
        if (getMeasuredWidth() > parentView.getWidth()) return left;
        left = (int) (getCenterPercentX() * parentView.getWidth() - getMeasuredWidth() / 2);
        int right = parentView.getWidth() - getMeasuredWidth();
        if (left < 0) {
            left = 0;
            setCenterPercentX((1.0f * getMeasuredWidth() / 2) / parentView.getWidth());
        } else if (getMeasuredWidth() + left > parentView.getWidth()) {
            left = right;
            setCenterPercentX((parentView.getWidth() - 1.0f * getMeasuredWidth() / 2) / parentView.getWidth());
        }
        return left;
    }

    private float getCenterPercentX() {
        float centerX = 0;
        // A stored value of exactly 0 is treated as absent, and the other orientation's value is
        // used instead. isLandscape follows WatermarkSettings.isVertical().
        if (isLandscape()) {
            if (info.landscapeX == 0) {
                centerX = info.portraitX;
            } else {
                centerX = info.landscapeX;
            }
        } else {
            if (info.portraitX == 0) {
                centerX = info.landscapeX;
            } else {
                centerX = info.portraitX;
            }
        }
        return centerX;
    }

    private float getCenterPercentY() {
        float centerY = 0;
        if (isLandscape()) {
            if (info.landscapeY == 0) {
                centerY = info.portraitY;
            } else {
                centerY = info.landscapeY;
            }
        } else {
            if (info.portraitY == 0) {
                centerY = info.landscapeY;
            } else {
                centerY = info.portraitY;
            }
        }
        return centerY;
    }

    public T getInfo() {
        return info;
    }

    public boolean isLandscape() {
        return WatermarkSettings.isVertical();
    }

    private void setCenterPercentX(float v) {
        // In live mode both orientations share one position, so both fields are written; otherwise
        // only the current orientation's field changes.
        if (WatermarkSettings.isLive()) {
            info.landscapeX = v;
            info.portraitX = v;
        } else {
            if (isLandscape()) {
                info.landscapeX = v;
            } else {
                info.portraitX = v;
            }
        }
    }

    private void setCenterPercentY(float v) {
        if (WatermarkSettings.isLive()) {
            info.landscapeY = v;
            info.portraitY = v;
        } else {
            if (isLandscape()) {
                info.landscapeY = v;
            } else {
                info.portraitY = v;
            }
        }
    }

    public boolean isMoved() {
        return moved;
    }
}
