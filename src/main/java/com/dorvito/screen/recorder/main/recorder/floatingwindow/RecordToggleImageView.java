/*
 * An image view that swaps between two icons loaded once in the constructor. It starts with the
 * start icon. showStartIcon sets the recording flag to true and showStopIcon sets it to false,
 * each also swapping the drawable.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;

import com.dorvito.capturefree.recorder.R;

public class RecordToggleImageView extends AppCompatImageView {

    private final Drawable startDrawable;
    private final Drawable stopDrawable;
    private boolean visible = true;
    /**
     * Only the two show methods change it. It starts false while the start icon is displayed.
     */
    private boolean recording;

    public RecordToggleImageView(Context context) {
        super(context);
        // Both drawables are loaded once and reused, so toggling never reloads resources.
        startDrawable = getResources().getDrawable(R.drawable.durec_float_rec_videos_1);
        setImageDrawable(startDrawable);
        stopDrawable = getResources().getDrawable(R.drawable.durec_float_rec_stop_selector);
    }

    public void showStartIcon() {
        recording = true;
        setImageDrawable(startDrawable);
    }

    public void showStopIcon() {
        recording = false;
        setImageDrawable(stopDrawable);
    }

    public void updateState() {
        boolean wasRecording = this.recording;
    }

    public void clearState() {
        boolean wasRecording = this.recording;
    }
}
