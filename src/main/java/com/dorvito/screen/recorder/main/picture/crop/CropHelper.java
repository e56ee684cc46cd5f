/*
 * Holds a crop box in view pixels and keeps it inside a limit area, which starts as the whole
 * bound. setup() must run first; it sets the bound, resets the limit to it, and clamps the box.
 * setLimitRect() can then narrow the limit. hitTest() turns a touch into edge bits or MOVE, and
 * drag() applies finger deltas for those bits, clamping to the limit and a minimum size.
 * hasChanges() compares the box with where setup left it.
 */
package com.dorvito.screen.recorder.main.picture.crop;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds the crop box of a CropImageView in view pixels and moves or resizes it by touch. The box
 * always stays inside the bound given to setup (and inside the limit rect when one is set).
 */
public class CropHelper {
    public enum HandleLocation {
        In, Out
    }

    /**
     * The edge values are bit flags that hitTest combines. A corner grab gives, for example,
     * EDGE_LEFT | EDGE_TOP = 3. MOVE is only ever returned alone.
     */
    static final int EDGE_LEFT = 1;
    static final int EDGE_TOP = 2;
    static final int EDGE_RIGHT = 4;
    static final int EDGE_BOTTOM = 8;
    static final int MOVE = 16;

    private final Rect bound = new Rect();
    /**
     * This is the area the box may cover. It is always the bound or a part of it.
     */
    private final RectF limit = new RectF();
    private final RectF cropRect = new RectF();
    /**
     * This is the box as setup left it, kept so hasChanges can compare against it.
     */
    private final RectF initialRect = new RectF();
    private final float touchSlop;
    private final float minSide;
    private boolean limitSize;
    /**
     * Stored for the view to read back; nothing in this class acts on it.
     */
    private HandleLocation handleLocation = HandleLocation.Out;

    public CropHelper(CropImageView view) {
        float density = view.getResources().getDisplayMetrics().density;
        // At density 2, the touch margin is 48 px and the smallest side is 96 px.
        touchSlop = 24 * density;
        minSide = 48 * density;
    }

    /**
     * With limitSize the box keeps at least a quarter of the bound's width and height.
     */
    public void setup(Rect bound, RectF cropRect, boolean limitSize) {
        this.bound.set(bound);
        // Any earlier setLimitRect is discarded here, so it has to be called again after setup.
        this.limit.set(bound);
        this.limitSize = limitSize;
        this.cropRect.set(cropRect);
        clampInside(this.cropRect);
        // The box is clamped before the copy, so the starting box counts as unchanged.
        initialRect.set(this.cropRect);
    }

    public Rect getCropRect() {
        Rect rect = new Rect();
        // Each side is rounded to the nearest whole pixel.
        cropRect.round(rect);
        return rect;
    }

    RectF getCropRectF() {
        return cropRect;
    }

    Rect getBound() {
        return bound;
    }

    boolean hasChanges() {
        return !cropRect.equals(initialRect);
    }

    void setLimitSize(boolean limitSize) {
        this.limitSize = limitSize;
    }

    HandleLocation getHandleLocation() {
        return handleLocation;
    }

    void setHandleLocation(HandleLocation handleLocation) {
        this.handleLocation = handleLocation;
    }

    /**
     * Narrows the area the box may cover, e.g. to the picture shown inside the bound.
     */
    void setLimitRect(RectF rect) {
        limit.set(bound.left, bound.top, bound.right, bound.bottom);
        // RectF.intersect narrows limit to the overlap. When the rect misses the bound, the whole
        // bound stays the limit.
        if (rect != null && !rect.isEmpty() && !limit.intersect(rect)) {
            limit.set(bound.left, bound.top, bound.right, bound.bottom);
        }
        // Both boxes are clamped the same way, so a box equal to the initial one before the call
        // still equals it after.
        clampInside(cropRect);
        clampInside(initialRect);
    }

    /**
     * Returns the edges (or MOVE) grabbed at x, y; 0 when the touch misses the box.
     */
    int hitTest(float x, float y) {
        int edges = 0;
        // A touch counts for an edge only within the box grown by touchSlop on every side.
        boolean inY = y > cropRect.top - touchSlop && y < cropRect.bottom + touchSlop;
        boolean inX = x > cropRect.left - touchSlop && x < cropRect.right + touchSlop;
        // Left is tested before right, so in a box narrower than two slops the left edge wins a
        // touch near both. Top wins over bottom the same way.
        if (inY && Math.abs(x - cropRect.left) < touchSlop) {
            edges |= EDGE_LEFT;
        } else if (inY && Math.abs(x - cropRect.right) < touchSlop) {
            edges |= EDGE_RIGHT;
        }
        if (inX && Math.abs(y - cropRect.top) < touchSlop) {
            edges |= EDGE_TOP;
        } else if (inX && Math.abs(y - cropRect.bottom) < touchSlop) {
            edges |= EDGE_BOTTOM;
        }
        // For example, with a slop of 48 and a box of (100,100,500,400), a touch at (110,105)
        // gives LEFT|TOP = 3, a touch at (300,250) gives MOVE, and a touch at (700,250) gives 0.
        if (edges == 0 && cropRect.contains(x, y)) {
            edges = MOVE;
        }
        return edges;
    }

    void drag(int edges, float dx, float dy) {
        if (edges == MOVE) {
            // The offset is clamped so the whole box stays inside the limit. For example, with the
            // box's left at 30, the limit's left at 0 and dx at -50, the box moves by -30.
            dx = Math.max(limit.left - cropRect.left, Math.min(dx, limit.right - cropRect.right));
            dy = Math.max(limit.top - cropRect.top, Math.min(dy, limit.bottom - cropRect.bottom));
            cropRect.offset(dx, dy);
            return;
        }
        // The minimum size never exceeds the limit. With limitSize, a bound 1080 wide at density 2
        // gives max(96, 270) = 270.
        float minWidth = Math.min(limit.width(), limitSize ? Math.max(minSide, bound.width() / 4f) : minSide);
        float minHeight = Math.min(limit.height(), limitSize ? Math.max(minSide, bound.height() / 4f) : minSide);
        if ((edges & EDGE_LEFT) != 0) {
            // Each moved edge stays inside the limit and at least the minimum size away from the
            // opposite edge.
            cropRect.left = Math.max(limit.left, Math.min(cropRect.left + dx, cropRect.right - minWidth));
        } else if ((edges & EDGE_RIGHT) != 0) {
            cropRect.right = Math.min(limit.right, Math.max(cropRect.right + dx, cropRect.left + minWidth));
        }
        if ((edges & EDGE_TOP) != 0) {
            cropRect.top = Math.max(limit.top, Math.min(cropRect.top + dy, cropRect.bottom - minHeight));
        } else if ((edges & EDGE_BOTTOM) != 0) {
            cropRect.bottom = Math.min(limit.bottom, Math.max(cropRect.bottom + dy, cropRect.top + minHeight));
        }
    }

    private void clampInside(RectF rect) {
        // A box that misses the limit entirely becomes the whole limit. Otherwise it is cut to the
        // overlap, which can leave it below the minimum size.
        if (!rect.intersect(limit)) {
            rect.set(limit);
        }
    }
}
