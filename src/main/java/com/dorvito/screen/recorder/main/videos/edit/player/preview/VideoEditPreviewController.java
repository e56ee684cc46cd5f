/*
 * A playback control bar for the edit preview. It inflates its layout into itself and keeps
 * references to the back, save, pause, seek bar, time label and info views, handing them out
 * through getters. The base controller reaches the pause button, time labels and seek bar through
 * the overridden getters. The preview player uses the back, save and info getters to attach its
 * own handlers. The pause icon follows the play state, and seeking is always permitted.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.player.BaseEditController;

public class VideoEditPreviewController extends BaseEditController {

    private ImageView backButton;
    private TextView saveButton;

    private ImageView pauseButton;
    private SeekBar progressBar;
    private TextView playTimeView;
    private TextView totalTimeView;
    private ImageView infoButton;

    public VideoEditPreviewController(Context context) {
        this(context, null);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Inflates with this view as the parent, so the children found below live inside it; every
        // getter returns null until this method has run.
        View.inflate(context, R.layout.durec_video_edit_preview_controller_layout, this);
        backButton = (ImageView) findViewById(R.id.media_controller_back);
        saveButton = (TextView) findViewById(R.id.media_controller_save);
        pauseButton = (ImageView) findViewById(R.id.media_controller_pause);
        progressBar = (SeekBar) findViewById(R.id.media_controller_progress);
        playTimeView = (TextView) findViewById(R.id.media_controller_cur_time);
        totalTimeView = (TextView) findViewById(R.id.media_controller_total_time);
        infoButton = (ImageView) findViewById(R.id.media_controller_info);
    }

    @Override
    protected ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeView;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeView;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

    protected ImageView getBackButton() {
        return backButton;
    }

    protected TextView getSaveButton() {
        return saveButton;
    }

    protected ImageView getInfoButton() {
        return infoButton;
    }

    @Override
    public void setPlayState(boolean isPlaying) {
        // A playing state shows the pause drawable and a paused state shows the play drawable, so
        // the icon offers the opposite action.
        pauseButton.setImageResource(isPlaying ? R.drawable.durec_media_controller_pause_selector :
                R.drawable.durec_media_controller_play_selector);
    }

    @Override
    protected boolean canSeek() {
        return true;
    }
}
