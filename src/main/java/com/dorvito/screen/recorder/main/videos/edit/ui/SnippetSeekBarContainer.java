/*
 * Keeps a list of snippets sorted by start, plus a center time tied to the horizontal scroll
 * offset of a thumbnail RecyclerView. An overlay view on top draws the snippets and drags the ends
 * of the selected one. A user scroll turns the offset into the center value, recomputes which
 * snippets are under the center line and calls the listeners; code calls instead set the center
 * value and scroll the strip to match. Times map to pixels linearly over the adapter's content
 * width, so positions are only real after build.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.CenterSnippetListener;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.CenterValueListener;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.SlideListener;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.Snippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A scrollable timeline of thumbnails with snippets (ranges) drawn over it. The time under the
 * center line is the center value; the snippets under it are selected, and the selected one gets
 * handles to drag its ends. With the occupy checker on, snippets may not overlap.
 */
public class SnippetSeekBarContainer extends FrameLayout {
    /**
     * The smallest length a handle drag leaves a snippet, in ms. addSnippet and updateSnippet do
     * not apply it.
     */
    private static final long MIN_SNIPPET_LENGTH = 1000;

    private final RecyclerView strip;
    private final SnippetOverlay overlay;
    private TimelineDecoration adapter;
    private TimelineDecoration.ThumbnailDecorator decorator;

    /**
     * Re-sorted by start after every change, so index order is start order.
     */
    private final List<Snippet> snippets = new ArrayList<>();
    /**
     * Holds the snippets under the center line, in start order. Its first entry is the selected
     * snippet.
     */
    private final Set<Snippet> centerSnippets = new LinkedHashSet<>();
    /**
     * Ids start at 1 and only grow, so the -1 from addSnippetAtCenter never matches a snippet.
     */
    private long nextId = 1;
    private long duration;
    private long centerValue;
    private boolean needOccupyChecker = true;

    private int thumbnailWidth;
    private int thumbnailHeight;
    private int handleWidth;

    private CenterSnippetListener centerSnippetListener;
    private CenterValueListener centerValueListener;
    private SlideListener slideListener;
    /**
     * True from the start of a finger drag of the strip until the strip is idle again, including
     * any fling.
     */
    private boolean userScrolling;

    public SnippetSeekBarContainer(Context context) {
        this(context, null);
    }

    public SnippetSeekBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbnailWidth = (int) (40 * density);
        thumbnailHeight = (int) (48 * density);
        handleWidth = (int) (12 * density);

        strip = new RecyclerView(context);
        strip.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        strip.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Programmatic scrolls never enter the dragging state, so only a finger drag
                // starts a slide of type 0.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !userScrolling) {
                    userScrolling = true;
                    if (slideListener != null) {
                        slideListener.onSlideStart(0);
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && userScrolling) {
                    userScrolling = false;
                    if (slideListener != null) {
                        slideListener.onSlideEnd(0);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skips scrolls made by scrollToCenterValue, so a center value set by code does
                // not echo back to the listeners.
                if (!userScrolling) {
                    return;
                }
                // The scroll offset is the center time in pixel units. For example, with a content
                // width of 4000 and a duration of 80000 ms, an offset of 1000 gives 20000 ms.
                centerValue = pixelToTime(recyclerView.computeHorizontalScrollOffset());
                updateCenterSnippets();
                overlay.invalidate();
                if (slideListener != null) {
                    slideListener.onSlide(0, centerValue);
                }
                if (centerValueListener != null) {
                    centerValueListener.onCenterValueChanged(centerValue);
                }
            }
        });
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        overlay = new SnippetOverlay(context);
        // Added after the strip, so it draws on top and gets touches first.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setNeedOccupyChecker(boolean needOccupyChecker) {
        this.needOccupyChecker = needOccupyChecker;
    }

    public void setCenterSnippetListener(CenterSnippetListener listener) {
        this.centerSnippetListener = listener;
    }

    public void setCenterValueChangeListener(CenterValueListener listener) {
        this.centerValueListener = listener;
    }

    public void setSlideListener(SlideListener listener) {
        this.slideListener = listener;
    }

    /** Thumbnail width and height and the width of a snippet handle, in pixels. */
    public void setSizes(int thumbnailWidth, int thumbnailHeight, int handleWidth) {
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
        this.handleWidth = handleWidth;
    }

    public void setDuration(long duration) {
        this.duration = Math.max(duration, 0);
    }

    public void setDecoration(TimelineDecoration.ThumbnailDecorator decorator) {
        this.decorator = decorator;
    }

    /** Creates the thumbnail strip; call after setDuration, setSizes and setDecoration. */
    public void build() {
        adapter = new TimelineDecoration(decorator, thumbnailWidth, thumbnailHeight);
        // The spacer is half the view width. If the view is not laid out yet this is 0, and
        // onSizeChanged sets it again.
        adapter.setSpacerWidth(getWidth() / 2);
        strip.setAdapter(adapter);
        scrollToCenterValue();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (adapter != null) {
            adapter.setSpacerWidth(w / 2);
            // Posted so the scroll runs after the new spacer width has been laid out.
            post(this::scrollToCenterValue);
        }
    }

    public void refresh() {
        updateCenterSnippets();
        overlay.invalidate();
    }

    /** Moves the timeline so value is under the center line; no CenterValueListener call. */
    public void setSnippetSeekBarCenterValue(long value) {
        // Ignored while the user drags the strip, so outside updates do not fight the finger.
        if (userScrolling) {
            return;
        }
        centerValue = clamp(value, 0, duration);
        scrollToCenterValue();
        updateCenterSnippets();
        overlay.invalidate();
    }

    private void scrollToCenterValue() {
        // scrollBy is relative, so only the difference from the current offset is scrolled, and
        // nothing happens when the strip is already in place.
        int target = timeToPixel(centerValue);
        int offset = strip.computeHorizontalScrollOffset();
        if (target != offset) {
            strip.scrollBy(target - offset, 0);
        }
    }

    // ---- snippets ----

    /** Adds a snippet from start lasting length; returns its id. */
    public long addSnippet(long start, long length) {
        Snippet snippet = new Snippet();
        snippet.id = nextId++;
        // Start and end are clamped to the bar and end is kept at or after start, so a negative
        // length gives an empty snippet. Overlaps are not checked here; callers use
        // isRangeAvailable or hasSpaceFor first.
        snippet.start = clamp(start, 0, duration);
        snippet.end = clamp(start + length, snippet.start, duration);
        snippets.add(snippet);
        sortSnippets();
        refresh();
        return snippet.id;
    }

    /** Adds a snippet at the center value, at most length long; returns its id or -1. */
    public long addSnippetAtCenter(long length) {
        long free = freeSpaceAtCenter();
        if (free <= 0) {
            return -1;
        }
        // For example, with duration 60000, center 10000 and the next snippet starting at 15000, a
        // length of 8000 gives a snippet of 10000..15000.
        return addSnippet(centerValue, Math.min(length, free));
    }

    /** Whether a snippet of this length fits at the center value. */
    public boolean hasSpaceFor(long length) {
        // The free space is never negative, so a length of zero or less always fits.
        return freeSpaceAtCenter() >= length;
    }

    private long freeSpaceAtCenter() {
        long limit = duration;
        if (needOccupyChecker) {
            for (Snippet s : snippets) {
                // This is a half-open test: a center value equal to a snippet's end counts as
                // free, so a new snippet may start right where another one ends.
                if (s.start <= centerValue && centerValue < s.end) {
                    return 0;
                }
                if (s.start > centerValue) {
                    // The nearest snippet starting after the center bounds the space. Without the
                    // checker, only the end of the bar does.
                    limit = Math.min(limit, s.start);
                }
            }
        }
        return limit - centerValue;
    }

    /** Whether start..start+length lies on the bar and, with the occupy checker, overlaps no snippet. */
    public boolean isRangeAvailable(long start, long length) {
        long end = start + length;
        if (start < 0 || end > duration || length <= 0) {
            return false;
        }
        if (needOccupyChecker) {
            for (Snippet s : snippets) {
                // This is a half-open overlap test, so ranges that only touch, such as 5000..8000
                // and 8000..9000, are allowed.
                if (start < s.end && s.start < end) {
                    return false;
                }
            }
        }
        return true;
    }

    public void updateSnippet(long id, long start, long end) {
        Snippet snippet = getSnippet(id);
        if (snippet == null) {
            return;
        }
        snippet.start = clamp(start, 0, duration);
        snippet.end = clamp(end, snippet.start, duration);
        sortSnippets();
        // Only a snippet that was under the center line before this change gets onSnippetChanged.
        // refresh may then select or deselect it.
        if (centerSnippets.contains(snippet) && centerSnippetListener != null) {
            centerSnippetListener.onSnippetChanged(snippet);
        }
        refresh();
    }

    public boolean removeSnippet(long id) {
        Snippet snippet = getSnippet(id);
        if (snippet == null) {
            return false;
        }
        // If the snippet was selected, the listener gets onSnippetDeselected before
        // onSnippetRemoved.
        snippets.remove(snippet);
        if (centerSnippets.remove(snippet) && centerSnippetListener != null) {
            centerSnippetListener.onSnippetDeselected(snippet);
        }
        if (centerSnippetListener != null) {
            centerSnippetListener.onSnippetRemoved(snippet);
        }
        refresh();
        return true;
    }

    public Snippet getSnippet(long id) {
        for (Snippet s : snippets) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** The snippet at this index in start order, or null. */
    public Snippet getSnippetAt(int index) {
        return index >= 0 && index < snippets.size() ? snippets.get(index) : null;
    }

    /** Index of the last snippet that ends at or before time, -1 if none. */
    public int indexAt(int time) {
        // Scans the whole list, because sorting by start does not put the ends in order when
        // snippets overlap.
        int index = -1;
        for (int i = 0; i < snippets.size(); i++) {
            if (snippets.get(i).end <= time) {
                index = i;
            }
        }
        return index;
    }

    public Snippet getSelectedSnippet() {
        // The set keeps start order, so the earliest-starting snippet under the center line is the
        // selected one.
        return centerSnippets.isEmpty() ? null : centerSnippets.iterator().next();
    }

    public int getSelectedIndex() {
        Snippet selected = getSelectedSnippet();
        // Snippet does not override equals, so indexOf finds this same object.
        return selected == null ? -1 : snippets.indexOf(selected);
    }

    public List<Snippet> getCenterSnippets() {
        // Both getters return copies of the list that hold the same Snippet objects. Changing
        // start or end on those objects skips the sort and the listeners.
        return new ArrayList<>(centerSnippets);
    }

    public List<Snippet> getAllSnippets() {
        return new ArrayList<>(snippets);
    }

    /** Moves the timeline to the start of the snippet, which then is selected. */
    public void scrollTo(long id) {
        Snippet snippet = getSnippet(id);
        if (snippet != null) {
            // Does nothing while the user drags the strip. A snippet that ends exactly at this
            // start is also under the center line, and because it sorts first it would be the
            // selected one.
            setSnippetSeekBarCenterValue(snippet.start);
        }
    }

    public void selectSnippet(long id) {
        scrollTo(id);
    }

    private void sortSnippets() {
        Collections.sort(snippets, (a, b) -> Long.compare(a.start, b.start));
    }

    private void updateCenterSnippets() {
        // Both ends are inclusive here, unlike the half-open checks for free space and overlap.
        Set<Snippet> now = new LinkedHashSet<>();
        for (Snippet s : snippets) {
            if (s.start <= centerValue && centerValue <= s.end) {
                now.add(s);
            }
        }
        List<Snippet> left = new ArrayList<>();
        for (Snippet s : centerSnippets) {
            if (!now.contains(s)) {
                left.add(s);
            }
        }
        List<Snippet> entered = new ArrayList<>();
        for (Snippet s : now) {
            if (!centerSnippets.contains(s)) {
                entered.add(s);
            }
        }
        // The set is replaced before any callback, so listeners that read getSelectedSnippet see
        // the new state. Deselections are reported before selections.
        centerSnippets.clear();
        centerSnippets.addAll(now);
        if (centerSnippetListener != null) {
            for (Snippet s : left) {
                centerSnippetListener.onSnippetDeselected(s);
            }
            for (Snippet s : entered) {
                centerSnippetListener.onSnippetSelected(s);
            }
        }
    }

    // ---- time and pixels ----

    private int contentWidth() {
        return adapter != null ? adapter.getContentWidth() : 0;
    }

    private int timeToPixel(long time) {
        // Multiplies in long before dividing: 20000 ms with a content width of 4000 and a duration
        // of 80000 gives 1000 px. A zero duration maps every time to 0.
        return duration > 0 ? (int) (time * contentWidth() / duration) : 0;
    }

    private long pixelToTime(float pixel) {
        int width = contentWidth();
        // Rounds down and clamps to 0..duration. Before build the width is 0, so every pixel gives
        // 0.
        return width > 0 ? clamp((long) (pixel * duration / width), 0, duration) : 0;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Draws the snippets, the center line and the handles, and drags the handles. */
    private class SnippetOverlay extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * The snippet whose handle is held, or null when no drag is running. dragType is 1 for the
         * start handle and 2 for the end handle, matching the slide types.
         */
        private Snippet dragging;
        private int dragType;

        SnippetOverlay(Context context) {
            super(context);
            fillPaint.setColor(0x6600A0FF);
            selectedPaint.setColor(0x99FF9800);
            handlePaint.setColor(Color.WHITE);
            linePaint.setColor(Color.RED);
            linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        private float xOf(long time) {
            // The center line is at half the width, and a time is drawn at its pixel distance from
            // the center value. For example, width 1000, center at 1000 px and a time at 1200 px
            // give x 700.
            return getWidth() / 2f + timeToPixel(time) - timeToPixel(centerValue);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Snippet selected = getSelectedSnippet();
            for (Snippet s : snippets) {
                rect.set(xOf(s.start), 0, xOf(s.end), getHeight());
                canvas.drawRect(rect, s == selected ? selectedPaint : fillPaint);
            }
            if (selected != null) {
                float left = xOf(selected.start);
                float right = xOf(selected.end);
                // The handles are drawn outside the range, left of the start and right of the end.
                canvas.drawRect(left - handleWidth, 0, left, getHeight(), handlePaint);
                canvas.drawRect(right, 0, right + handleWidth, getHeight(), handlePaint);
            }
            canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), linePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    Snippet selected = getSelectedSnippet();
                    // Returning false lets the touch go to the strip below, so the timeline still
                    // scrolls.
                    if (selected == null) {
                        return false;
                    }
                    float x = event.getX();
                    float left = xOf(selected.start);
                    float right = xOf(selected.end);
                    // Each hit zone reaches two handle widths outward and half a width inward from
                    // its edge. Where the zones overlap on a short snippet, the start handle wins.
                    if (x >= left - handleWidth * 2 && x <= left + handleWidth / 2f) {
                        dragType = 1;
                    } else if (x >= right - handleWidth / 2f && x <= right + handleWidth * 2) {
                        dragType = 2;
                    } else {
                        return false;
                    }
                    dragging = selected;
                    if (slideListener != null) {
                        slideListener.onSlideStart(dragType);
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                    if (dragging != null) {
                        // The finger's offset from the center line is added to the center's pixel
                        // to get a time. The strip does not scroll while a handle moves.
                        long time = pixelToTime(timeToPixel(centerValue) + event.getX() - getWidth() / 2f);
                        long value = dragType == 1 ? moveStart(dragging, time) : moveEnd(dragging, time);
                        if (slideListener != null) {
                            slideListener.onSlide(dragType, value);
                        }
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging != null) {
                        Snippet snippet = dragging;
                        dragging = null;
                        // Re-sorted because, without the occupy checker, a start drag can pass
                        // other snippets. The center set is recomputed because the moved edge may
                        // have left the center line.
                        sortSnippets();
                        updateCenterSnippets();
                        if (centerSnippets.contains(snippet) && centerSnippetListener != null) {
                            centerSnippetListener.onSnippetChanged(snippet);
                        }
                        if (slideListener != null) {
                            slideListener.onSlideEnd(dragType);
                        }
                        invalidate();
                    }
                    return true;
                default:
                    return false;
            }
        }

        private long moveStart(Snippet snippet, long time) {
            long min = 0;
            if (needOccupyChecker) {
                for (Snippet s : snippets) {
                    // The new start may not go below the end of any other snippet that ends at or
                    // before the current start.
                    if (s != snippet && s.end <= snippet.start) {
                        min = Math.max(min, s.end);
                    }
                }
            }
            // Here clamp lets the lower bound win over the upper one. For example, a snippet of
            // 5000..8000 after one ending at 4500 can start anywhere in 4500..7000. If a neighbor
            // ends later than end minus 1000, the start is held at that neighbor's end even though
            // the snippet becomes shorter than 1000.
            snippet.start = clamp(time, min, snippet.end - MIN_SNIPPET_LENGTH);
            return snippet.start;
        }

        private long moveEnd(Snippet snippet, long time) {
            long max = duration;
            if (needOccupyChecker) {
                for (Snippet s : snippets) {
                    if (s != snippet && s.start >= snippet.end) {
                        max = Math.min(max, s.start);
                    }
                }
            }
            // The lower bound is capped at max, so a next snippet closer than 1000 wins over the
            // minimum length. For example, 5000..8000 with the next snippet at 12000 can end
            // anywhere in 6000..12000.
            snippet.end = clamp(time, Math.min(snippet.start + MIN_SNIPPET_LENGTH, max), max);
            return snippet.end;
        }
    }
}
