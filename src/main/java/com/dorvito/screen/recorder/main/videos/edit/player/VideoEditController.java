/*
 * Edit-screen controller that inflates its own layout into itself and keeps references to the play
 * button, seek bar, time labels and a full-screen button. It hands these to the base controller
 * through the getter overrides. Seeking is always allowed, and setPlayState switches the play
 * button image between play and pause icons.
 */
package com.dorvito.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;

public class VideoEditController extends BaseEditController {
    /**
     * These fields are assigned in initViews during the superclass constructor, so giving any of
     * them an initializer would overwrite those assignments.
     */
    private SeekBar progressBar;
    private ImageView playButton;
    private TextView totalTimeText;
    private TextView playTimeText;
    private ImageView fullScreenButton;

    public VideoEditController(Context context) {
        this(context, null);
    }

    public VideoEditController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Inflates with this view as parent, so the children are attached here and findViewById
        // can find them.
        inflate(context, R.layout.durec_video_edit_controller, this);
        playButton = (ImageView) findViewById(R.id.edit_media_controller_play_btn);
        progressBar = (SeekBar) findViewById(R.id.edit_media_controller_progress);
        playTimeText = (TextView) findViewById(R.id.edit_media_controller_cur_time);
        totalTimeText = (TextView) findViewById(R.id.edit_media_controller_total_time);
        fullScreenButton = (ImageView) findViewById(R.id.edit_media_controller_full_screen);
    }

    @Override
    protected ImageView getPauseButton() {
        return playButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeText;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeText;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

    @Override
    public void setPlayState(boolean play) {
        // While playing, the button shows the pause icon; otherwise it shows the play icon.
        playButton.setImageResource(play ? R.drawable.durec_video_edit_controller_pause_selector
                : R.drawable.durec_video_edit_controller_play_selector);
    }

    public void setFullScreenVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so the hidden button takes no layout space.
        fullScreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ImageView getFullScreenButton() {
        return fullScreenButton;
    }

    @Override
    protected boolean canSeek() {
        return true;
    }
}
