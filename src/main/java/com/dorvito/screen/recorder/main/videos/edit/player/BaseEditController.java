/*
 * Abstract base for the editor's playback controller views. All three constructors funnel into one
 * that calls initViews, and subclasses return the pause button, time labels and seek bar that the
 * inherited media-controller logic drives.
 */
package com.dorvito.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.screen.recorder.main.player.controller.BaseMediaController;

public abstract class BaseEditController extends BaseMediaController {

    public BaseEditController(Context context) {
        this(context, null);
    }

    public BaseEditController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseEditController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initViews runs inside the superclass constructor chain, before a subclass's own field
        // initializers run, so subclass fields assigned in it must not have initializers or they
        // would be reset afterwards.
        initViews();
    }

    public abstract void setPlayState(boolean play);

    protected abstract void initViews();

    @Override
    protected abstract ImageView getPauseButton();

    @Override
    protected abstract TextView getTotalTimeTextView();

    @Override
    protected abstract TextView getPlayTimeTextView();

    @Override
    protected abstract SeekBar getProgressSeekBar();

    @Override
    public void setOnPauseClickListener(OnClickListener listener) {
        ImageView view = getPauseButton();
        // A null pause button makes this call do nothing.
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    protected abstract boolean canSeek();
}
