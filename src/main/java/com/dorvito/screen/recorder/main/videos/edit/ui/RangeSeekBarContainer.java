/*
 * Lays out a RangeSeekBar child above a row of three equal-width texts, and keeps the left and
 * right texts showing the bar's two cursor times. A tap on either text opens a time picker dialog
 * that writes the chosen time back into the bar. onFinishInflate finds the bar and builds the row,
 * so the texts and the click handling exist only for a container inflated from XML. updateTexts
 * runs on every cursor move or release and again on attach.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.dorvito.screen.recorder.ui.CustomDialog;

import java.util.Locale;

/**
 * Holds a RangeSeekBar (its child in the layout) with the cursor times under it. Tapping a time
 * lets the user type the cursor's time precisely.
 */
public class RangeSeekBarContainer extends LinearLayout implements RangeSeekBar.OnCursorChangeListener {

    public interface RangeSeekBarContainerListener {
        void onSideTextClick(boolean alignLeft);

        void onCursorValueInput(boolean leftCursor, int time);
    }

    private RangeSeekBar seekBar;
    private TextView leftText;
    private TextView rightText;
    private RangeSeekBarContainerListener listener;

    public RangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Formats as m:ss.t, or h:mm:ss.t when total is an hour or more. */
    public static String formatTime(long time, long total) {
        // Negative times print as zero. For example, 65300 ms with a total of 120000 gives tenths
        // 3, seconds 5 and minutes 1, so "01:05.3". 3725400 ms with a total of an hour or more
        // gives "1:02:05.4".
        time = Math.max(time, 0);
        long tenths = time / 100 % 10;
        long seconds = time / 1000 % 60;
        long minutes = time / 60000;
        // The hour form is chosen by total, not by time, so every time on one bar prints in the
        // same format.
        if (total >= 3600000L) {
            return String.format(Locale.US, "%d:%02d:%02d.%d", minutes / 60, minutes % 60, seconds, tenths);
        }
        return String.format(Locale.US, "%02d:%02d.%d", minutes, seconds, tenths);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If there is more than one RangeSeekBar child, the last one found wins.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RangeSeekBar) {
                seekBar = (RangeSeekBar) getChildAt(i);
            }
        }
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        leftText = addText(row, R.id.rangebar_container_lefttext, Gravity.START);
        addText(row, R.id.rangebar_container_centertext, Gravity.CENTER);
        rightText = addText(row, R.id.rangebar_container_righttext, Gravity.END);
        // The row is added after the inflated children, so in this vertical layout it sits below
        // the bar.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Without a bar the texts get no listeners and stay empty, because updateTexts reads the
        // bar.
        if (seekBar != null) {
            seekBar.addOnCursorChangeListener(this);
            leftText.setOnClickListener(v -> onSideClick(true));
            rightText.setOnClickListener(v -> onSideClick(false));
        }
    }

    private TextView addText(LinearLayout row, int id, int gravity) {
        TextView text = new TextView(getContext());
        text.setId(id);
        text.setGravity(gravity);
        // Zero width with weight 1 splits the row into three equal columns, whatever the lengths
        // of the texts.
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return text;
    }

    public void setRangeSeekBarContainerListener(RangeSeekBarContainerListener listener) {
        this.listener = listener;
    }

    private void updateTexts() {
        // Both texts use the bar's max as the total, so they share one format.
        leftText.setText(formatTime(seekBar.getLeftCursorValue(), seekBar.getMax()));
        rightText.setText(formatTime(seekBar.getRightCursorValue(), seekBar.getMax()));
    }

    @Override
    public void onCursorMove(RangeSeekBar bar, long value, boolean fromUser) {
        updateTexts();
    }

    @Override
    public void onCursorRelease(RangeSeekBar bar, long value, boolean fromUser) {
        updateTexts();
    }

    private void onSideClick(final boolean left) {
        // The listener hears of the tap before the dialog opens, whether or not the user then
        // confirms.
        if (listener != null) {
            listener.onSideTextClick(left);
        }
        final TimePickerView picker = new TimePickerView(getContext());
        if (left) {
            // The left cursor may be set from 0 up to the right cursor, and the right cursor from
            // the left cursor up to max, so the cursors cannot cross. Each picker starts at that
            // cursor's current value.
            picker.setRange(0, seekBar.getRightCursorValue(), seekBar.getLeftCursorValue());
        } else {
            picker.setRange(seekBar.getLeftCursorValue(), seekBar.getMax(), seekBar.getRightCursorValue());
        }
        CustomDialog dialog = new CustomDialog(getContext());
        dialog.setView(picker);
        dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
            // The picker time is cut to int before the bar and the listener get it. Nothing
            // happens on cancel.
            int time = (int) picker.getTime();
            seekBar.setCursorValue(left, time);
            if (listener != null) {
                listener.onCursorValueInput(left, time);
            }
            d.dismiss();
        });
        dialog.setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss());
        dialog.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fills the texts once on attach, before any cursor has moved.
        if (seekBar != null) {
            updateTexts();
        }
    }
}
