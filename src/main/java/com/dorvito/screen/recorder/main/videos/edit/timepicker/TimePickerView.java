/*
 * A horizontal row of three NumberPickers for minutes, seconds and tenths, separated by ":" and
 * ".". setRange stores the limits in milliseconds, caps the minute wheel and sets the wheels to
 * the clamped value. getTime adds the wheels back up and clamps again, because the seconds and
 * tenths wheels always run their full span and can combine into a time outside the limits. A
 * listener is told when any wheel starts being dragged and when it stops.
 */
package com.dorvito.screen.recorder.main.videos.edit.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Picks a time in 100 ms steps (minutes : seconds . tenths) within a range.
 */
public class TimePickerView extends LinearLayout {

    public interface TimeScrollListener {
        void onScrollStart();

        void onScrollEnd();
    }

    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    private final NumberPicker tenthPicker;
    private int min;
    private int max;
    private TimeScrollListener scrollListener;

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        minutePicker = addPicker(context, 0, 59);
        addSeparator(context, ":");
        secondPicker = addPicker(context, 0, 59);
        addSeparator(context, ".");
        tenthPicker = addPicker(context, 0, 9);
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // wheels change by scrolling rather than typing.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnScrollListener((view, state) -> {
            if (scrollListener == null) {
                return;
            }
            // Only touch-scroll and idle are passed on. The fling state in between reports
            // nothing, so onScrollEnd comes once the wheel has settled.
            if (state == NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                scrollListener.onScrollStart();
            } else if (state == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
                scrollListener.onScrollEnd();
            }
        });
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void addSeparator(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnTimeScrollingListener(TimeScrollListener listener) {
        this.scrollListener = listener;
    }

    /** Limits the time to min..max (milliseconds) and shows value. */
    public void setRange(int min, int max, int value) {
        // A negative min becomes 0, and a max below min becomes min.
        this.min = Math.max(0, min);
        this.max = Math.max(this.min, max);
        minutePicker.setMaxValue(Math.max(0, this.max / 60000));
        int v = Math.max(this.min, Math.min(this.max, value));
        // With min 0, max 125000 and value 83400, the minute wheel runs 0..2 and shows 1, with 23
        // seconds and 4 tenths; any remainder under 100 ms is dropped.
        minutePicker.setValue(v / 60000);
        secondPicker.setValue(v / 1000 % 60);
        tenthPicker.setValue(v / 100 % 10);
    }

    /** The picked time in milliseconds, kept within the range. */
    public long getTime() {
        // 1:23.4 gives 60000 + 23000 + 400 = 83400.
        long time = minutePicker.getValue() * 60000L + secondPicker.getValue() * 1000L + tenthPicker.getValue() * 100L;
        return Math.max(min, Math.min(max, time));
    }
}
