/*
 * A vertical layout that pairs a RangeSeekBar in keep mode with a row of text showing the picked
 * start and end and the volume. setDataSource sets the scale to the file's length and selects all
 * of it. After that, setRange and user drags move the cursors, and every cursor event from the bar
 * refreshes the range text. getRange reads the cursors directly, so it always reports what the bar
 * holds at that moment.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;

import java.util.Locale;

/**
 * Picks the part of a music file to use, in milliseconds of the file, and shows the volume it
 * will play at.
 */
public class BGMRangePickView extends LinearLayout implements RangeSeekBar.OnCursorChangeListener {
    private final RangeSeekBar seekBar;
    private final TextView rangeText;
    private final TextView volumeText;

    public BGMRangePickView(Context context) {
        this(context, null);
    }

    public BGMRangePickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        seekBar = new RangeSeekBar(context);
        // Mode 1 dims the audio outside the cursors, so the part between them reads as the part
        // kept.
        seekBar.setMaskMode(1);
        seekBar.addOnCursorChangeListener(this);
        // The bar is 40 density-independent pixels tall, converted to physical pixels for this
        // screen.
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (40 * getResources().getDisplayMetrics().density)));
        LinearLayout row = new LinearLayout(context);
        rangeText = new TextView(context);
        // Zero width with weight 1 lets the range text take all the space the volume text leaves
        // over.
        row.addView(rangeText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        volumeText = new TextView(context);
        row.addView(volumeText);
        addView(row);
    }

    /** Reads the length of the music file; the whole file is picked until setRange. */
    public void setDataSource(String path) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration entry, or one the retriever cannot read, leaves duration at 0.
            duration = value != null ? Long.parseLong(value) : 0;
        } catch (RuntimeException e) {
            duration = 0;
        } finally {
            try {
                // The retriever is released whether or not reading succeeded; a failure in release
                // itself is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // The scale is never below 1. For a 183500 ms file the bar runs 0..183500 and both cursors
        // span it. A length of 0 gives a scale of 1 with both cursors at 0.
        seekBar.setMax((int) Math.max(duration, 1));
        seekBar.setCursorValues(0, duration);
        updateRangeText();
    }

    public void setRange(Pair<Integer, Integer> range) {
        seekBar.setCursorValues(range.first, range.second);
        updateRangeText();
    }

    public Pair<Integer, Integer> getRange() {
        return new Pair<>(seekBar.getLeftCursorValue(), seekBar.getRightCursorValue());
    }

    public void setAudioVolume(float volume) {
        // Locale.US keeps Western digits in the text; a volume of 0.75 shows as 75%.
        volumeText.setText(String.format(Locale.US, "%d%%", Math.round(volume * 100)));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    private void updateRangeText() {
        rangeText.setText(RangeSeekBarContainer.formatTime(seekBar.getLeftCursorValue(), seekBar.getMax())
                + " - " + RangeSeekBarContainer.formatTime(seekBar.getRightCursorValue(), seekBar.getMax()));
    }

    @Override
    public void onCursorMove(RangeSeekBar bar, long value, boolean fromUser) {
        updateRangeText();
    }

    @Override
    public void onCursorRelease(RangeSeekBar bar, long value, boolean fromUser) {
        updateRangeText();
    }
}
