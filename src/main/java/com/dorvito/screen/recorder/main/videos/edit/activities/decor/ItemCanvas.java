/*
 * Keeps the items in a list in drawing order, so later items are drawn on top and hit-tested
 * first. A touch picks its target on down: a handle of the focused item first, or else the topmost
 * visible item under the finger. Moves past the touch slop drag or scale-and-turn only the focused
 * item. On up, the listener is told of an adjustment or a tap, or the tapped item gets focus.
 * Handle icons are found by HandleType ordinal, so the enum order and the icon rows must match.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays decor items (captions, pictures) over the video. The focused item gets a frame with three
 * handles: left-top and right-top are tapped, the scale handle at the right bottom is dragged to
 * scale and turn the item. The focused item itself is dragged to move it. Items that are not
 * selected are hidden.
 */
public class ItemCanvas<T extends DecorItem> extends View {

    public enum HandleType {
        LEFT_TOP_HANDLE, RIGHT_TOP_HANDLE, SCALE_HANDLE, FOCUSED_ITEM
    }

    public interface ItemWallListener<T> {
        void onFocusChanged(T oldItem, T newItem);

        void onItemClick(T item, HandleType target);

        void onItemAdjust(T item, HandleType target);
    }

    private final List<T> items = new ArrayList<>();
    private T focused;
    private ItemWallListener<T> listener;
    private boolean editable = true;

    /**
     * Rows 0 to 2 are the left-top, right-top and scale handles, in HandleType order; column 0 is
     * normal and column 1 pressed. A missing icon is not drawn, but its handle can still be hit.
     */
    private final Drawable[][] handleIcons = new Drawable[3][2];
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 24 dp. At density 2 that is 48 px, so the icon is a 48 px square centered on the corner and
     * its hit box reaches 48 px on each side.
     */
    private final int handleSize;
    /**
     * Movement closer than this to the down point is not a drag, so a shaky tap still counts as a
     * tap.
     */
    private final int touchSlop;

    /**
     * Set on down and cleared on up or cancel; while it is set, the handle matching touchTarget is
     * drawn pressed.
     */
    private T touchItem;
    private HandleType touchTarget;
    private boolean moved;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public ItemCanvas(Context context) {
        super(context);
        handleSize = (int) (24 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public View getView() {
        return this;
    }

    public int getCanvasWidth() {
        return getWidth();
    }

    public int getCanvasHeight() {
        return getHeight();
    }

    public void setListener(ItemWallListener<T> listener) {
        this.listener = listener;
    }

    public void setLeftTopHandleIcon(int normal, int pressed) {
        setHandleIcon(0, normal, pressed);
    }

    public void setRightTopHandleIcon(int normal, int pressed) {
        setHandleIcon(1, normal, pressed);
    }

    public void setScaleHandleIcon(int normal, int pressed) {
        setHandleIcon(2, normal, pressed);
    }

    private void setHandleIcon(int index, int normal, int pressed) {
        handleIcons[index][0] = getResources().getDrawable(normal);
        handleIcons[index][1] = getResources().getDrawable(pressed);
    }

    /** Without editing, touches pass through and no frame is drawn. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    public void addItem(T item) {
        // Null and items already present are ignored.
        if (item != null && !items.contains(item)) {
            items.add(item);
            invalidate();
        }
    }

    public void removeItem(T item) {
        if (items.remove(item)) {
            // Removing the focused item clears focus without calling onFocusChanged.
            if (item == focused) {
                focused = null;
            }
            invalidate();
        }
    }

    public void removeItem(long id) {
        // An unknown id finds null, which removes nothing.
        removeItem(getItem(id));
    }

    public T getItem(long id) {
        for (T item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public T getFocusedItem() {
        return focused;
    }

    public void focusItem(T item) {
        // Focusing the current item or one not on the canvas does nothing; null clears focus, and
        // the listener gets both the old and the new item.
        if (item == focused || (item != null && !items.contains(item))) {
            return;
        }
        T old = focused;
        focused = item;
        if (listener != null) {
            listener.onFocusChanged(old, item);
        }
        invalidate();
    }

    public void focusItem(long id) {
        focusItem(getItem(id));
    }

    public void clearFocus() {
        // The cast picks this overload instead of the one taking an id.
        focusItem((T) null);
    }

    /** A selected item is shown, an unselected one hidden. */
    public void setItemSelected(long id, boolean selected) {
        T item = getItem(id);
        if (item != null) {
            item.setVisible(selected);
            invalidate();
        }
    }

    public void updateItem(T item) {
        // The item is not used; the whole canvas is redrawn.
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (T item : items) {
            if (item.isVisible()) {
                item.draw(canvas);
            }
        }
        // The frame is drawn after all items so it sits on top. The canvas is turned by the item's
        // rotation about its center, so the frame and handles turn with the item.
        if (editable && focused != null && focused.isVisible()) {
            RectF bounds = focused.getBounds();
            canvas.save();
            canvas.rotate(focused.getRotation(), bounds.centerX(), bounds.centerY());
            canvas.drawRect(bounds, framePaint);
            drawHandle(canvas, 0, bounds.left, bounds.top);
            drawHandle(canvas, 1, bounds.right, bounds.top);
            drawHandle(canvas, 2, bounds.right, bounds.bottom);
            canvas.restore();
        }
    }

    private void drawHandle(Canvas canvas, int index, float x, float y) {
        boolean pressed = touchItem != null && touchTarget == HandleType.values()[index];
        Drawable icon = handleIcons[index][pressed ? 1 : 0];
        if (icon != null) {
            int half = handleSize / 2;
            icon.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
            icon.draw(canvas);
        }
    }

    /** Which handle of the focused item is at x, y, or null. */
    private HandleType handleAt(float x, float y) {
        if (focused == null || !focused.isVisible()) {
            return null;
        }
        RectF bounds = focused.getBounds();
        float[] point = {x, y};
        Matrix matrix = new Matrix();
        matrix.setRotate(-focused.getRotation(), bounds.centerX(), bounds.centerY());
        matrix.mapPoints(point);
        float[][] corners = {{bounds.left, bounds.top}, {bounds.right, bounds.top}, {bounds.right, bounds.bottom}};
        for (int i = 0; i < corners.length; i++) {
            // The touch point is turned back by the item's rotation so it can be compared with
            // unturned corners. The corners are tried left-top, right-top, then scale, and the
            // first hit wins.
            if (Math.abs(point[0] - corners[i][0]) <= handleSize && Math.abs(point[1] - corners[i][1]) <= handleSize) {
                return HandleType.values()[i];
            }
        }
        return null;
    }

    private T itemAt(float x, float y) {
        // Searching from the end finds the topmost item, the one drawn last.
        for (int i = items.size() - 1; i >= 0; i--) {
            T item = items.get(i);
            if (item.isVisible() && item.containsPoint(x, y)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editable) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A handle beats an item, so a handle sticking out over another item still goes to
                // the focused one. Returning false when nothing is hit lets the touch reach views
                // below.
                HandleType handle = handleAt(x, y);
                if (handle != null) {
                    touchItem = focused;
                    touchTarget = handle;
                } else {
                    touchItem = itemAt(x, y);
                    touchTarget = HandleType.FOCUSED_ITEM;
                }
                if (touchItem == null) {
                    return false;
                }
                moved = false;
                downX = lastX = x;
                downY = lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchItem == null) {
                    return false;
                }
                // Until the finger passes the slop, nothing moves and the gesture can still end as
                // a tap.
                if (!moved && Math.hypot(x - downX, y - downY) < touchSlop) {
                    return true;
                }
                // Unfocused items and the two top handles cannot be dragged; such a gesture is
                // swallowed and ends with neither a click nor an adjustment.
                if (touchItem != focused || touchTarget == HandleType.LEFT_TOP_HANDLE
                        || touchTarget == HandleType.RIGHT_TOP_HANDLE) {
                    return true;
                }
                moved = true;
                if (touchTarget == HandleType.SCALE_HANDLE) {
                    scaleAndRotate(touchItem, lastX, lastY, x, y);
                } else {
                    // The center follows the finger by the change since the last event, not since
                    // down, so steps add up without drift.
                    touchItem.setCenterX(touchItem.getCenterX() + x - lastX);
                    touchItem.setCenterY(touchItem.getCenterY() + y - lastY);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (touchItem != null) {
                    T item = touchItem;
                    HandleType target = touchTarget;
                    touchItem = null;
                    if (moved) {
                        if (listener != null) {
                            listener.onItemAdjust(item, target);
                        }
                    } else if (item != focused) {
                        focusItem(item);
                    } else if (listener != null) {
                        listener.onItemClick(item, target);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without any listener call, though a drag already
                // done stays in place.
                touchItem = null;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** Turns and scales the item about its center as the handle moves from (x0, y0) to (x1, y1). */
    private void scaleAndRotate(T item, float x0, float y0, float x1, float y1) {
        float cx = item.getCenterX();
        float cy = item.getCenterY();
        double d0 = Math.hypot(x0 - cx, y0 - cy);
        double d1 = Math.hypot(x1 - cx, y1 - cy);
        // Example: the handle moving from 100 px to 120 px from the center scales by 1.2.
        // Distances of 1 px or less are skipped so the ratio cannot blow up near the center.
        if (d0 > 1 && d1 > 1) {
            item.scale((float) (d1 / d0));
        }
        double a0 = Math.toDegrees(Math.atan2(y0 - cy, x0 - cx));
        double a1 = Math.toDegrees(Math.atan2(y1 - cy, x1 - cx));
        // The rotation grows by the change in the handle's angle about the center; moving from 0°
        // to 30° adds 30°. Java's % keeps the sign, so the result lies between -360 and 360.
        item.setRotation((float) ((item.getRotation() + a1 - a0) % 360));
    }
}
