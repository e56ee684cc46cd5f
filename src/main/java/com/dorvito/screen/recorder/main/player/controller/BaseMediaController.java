/*
 * Fills a controller bar's widgets from playback values the caller passes in; it holds no player
 * itself. The subclass supplies the button, the two time labels and the seek bar. Any of them may
 * be null, and that part is then skipped. Times are shown through TimeUtil.formatDuration after
 * negative values are clamped to 0.
 */
package com.dorvito.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.screen.recorder.utils.TimeUtil;

/**
 * A player's controller bar: a play/pause button, the play time, the seek bar and the total time,
 * which the subclass lays out and hands over.
 */
public abstract class BaseMediaController extends FrameLayout {
    protected final Context context;

    public BaseMediaController(Context context) {
        this(context, null);
    }

    public BaseMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    protected abstract ImageView getPauseButton();

    protected abstract TextView getTotalTimeTextView();

    protected abstract TextView getPlayTimeTextView();

    protected abstract SeekBar getProgressSeekBar();

    /** Whether the user may drag the seek bar. */
    protected abstract boolean canSeek();

    public abstract void setOnPauseClickListener(OnClickListener listener);

    /** The position and length (ms) and how much is buffered (%). */
    public void setProgress(int position, int duration, int bufferPercent) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            // setMax() comes before setProgress() so the position is not clipped to an older,
            // smaller max. The buffered part is a share of the duration: 60000 ms at 25% gives a
            // secondary progress of 15000.
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            seekBar.setSecondaryProgress(duration * bufferPercent / 100);
        }
        setTime(getPlayTimeTextView(), position);
        setTime(getTotalTimeTextView(), duration);
    }

    public void setMax(int duration) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            seekBar.setMax(duration);
        }
        setTime(getTotalTimeTextView(), duration);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            // The seek bar's enabled state is decided only here, from canSeek(), when the listener
            // is attached.
            seekBar.setEnabled(canSeek());
            seekBar.setOnSeekBarChangeListener(listener);
        }
    }

    private void setTime(TextView view, int ms) {
        if (view != null) {
            view.setText(TimeUtil.formatDuration(Math.max(ms, 0)));
        }
    }
}
