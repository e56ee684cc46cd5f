/*
 * A render player for the edit preview that inflates its own layout and builds a
 * VideoEditPreviewController inside a controller container. A touch on that container toggles
 * between play and pause. The back and save setters forward straight to the controller, so
 * createMediaController must have run first; before that the controller field is null and they
 * throw NullPointerException. Fading the controls in or out is also mirrored onto
 * visibilityListener when one is set.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.videos.edit.player.BaseEditController;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class VideoEditPreviewPlayer extends VideoRenderPlayer {

    private VideoEditPreviewController controller;

    public VideoEditPreviewPlayer(Context context) {
        super(context);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPreviewPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        View.inflate(getContext(), R.layout.durec_video_edit_preview_player, this);
    }

    @Override
    protected BaseEditController createMediaController() {
        ViewGroup container = (ViewGroup) findViewById(R.id.edit_preview_player_controller_container);
        container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles, so one tap flips the state once, based on the playing
                // flag, instead of once per move or up event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (playing) {
                        pause();
                    } else {
                        play();
                    }
                }
                // Returning false leaves the event unconsumed, so the container's normal touch
                // handling still runs after the toggle.
                return false;
            }
        });

        // Inflating with the container as root attaches the new views and returns the container,
        // so the lookup by id finds the controller just added.
        controller = (VideoEditPreviewController) LayoutInflater.from(getContext())
                .inflate(R.layout.durec_edit_player_preview_controller, container)
                .findViewById(R.id.edit_video_preview_controller);
        return controller;
    }

    public void setOnBackClickListener(OnClickListener listener) {
        controller.getBackButton().setOnClickListener(listener);
    }

    public void setOnSaveClickListener(OnClickListener listener) {
        controller.getSaveButton().setOnClickListener(listener);
    }

    public void setSaveButtonVisibility(int visibility) {
        controller.getSaveButton().setVisibility(visibility);
    }

    public void setSaveButtonText(int textRes) {
        // textRes is a string resource id, resolved to text here before it is set.
        controller.getSaveButton().setText(getResources().getString(textRes));
    }
    
    @Override
    protected void fadeOut() {
        super.fadeOut();
        if (visibilityListener != null) {
            visibilityListener.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void fadeIn() {
        super.fadeIn();
        if (visibilityListener != null) {
            visibilityListener.setVisibility(VISIBLE);
        }
    }
}
