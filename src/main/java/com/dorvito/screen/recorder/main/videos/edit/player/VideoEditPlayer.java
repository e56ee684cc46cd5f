/*
 * Edit-screen video player that inflates its own layout and places a VideoEditController inside a
 * container from that layout. Full-screen button visibility and click handling are passed on to
 * that controller. Both calls do nothing until createMediaController has stored the controller.
 */
package com.dorvito.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.capturefree.recorder.R;

public class VideoEditPlayer extends VideoRenderPlayer {
    private VideoEditController controller;

    public VideoEditPlayer(Context context) {
        super(context);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        View.inflate(getContext(), R.layout.durec_video_edit_player, this);
    }

    @Override
    protected BaseEditController createMediaController() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.edit_player_controller_container);
        // Inflating with the container as root attaches the controller layout to it and returns
        // the container, so the controller is then looked up by id inside it.
        View controllerView = LayoutInflater.from(getContext()).inflate(R.layout.durec_edit_player_base_controller, layout);
        // The cast assumes the view with this id in the layout is a VideoEditController.
        controller = (VideoEditController) controllerView.findViewById(R.id.edit_video_render_controller);
        return controller;
    }

    public void updateOverlayLayout(boolean freePlayEnable) {
        if (controller != null) {
            controller.setFullScreenVisible(freePlayEnable);
        }
    }

    public void setOnShowFullScreenClickListener(OnClickListener listener) {
        if (controller != null) {
            controller.getFullScreenButton().setOnClickListener(listener);
        }
    }
}
