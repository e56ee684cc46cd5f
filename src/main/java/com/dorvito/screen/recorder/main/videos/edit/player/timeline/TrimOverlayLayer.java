/*
 * When enabled and the project's watermark is enabled, this renderer places a new
 * SaveCallbackHolder overlay on the player, sized to the player's last laid-out width and height;
 * otherwise it removes the overlay it added. A layout listener registered in the constructor keeps
 * that size current and resizes any overlay already in place.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import android.view.View;

import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.ui.SaveCallbackHolder;

public class TrimOverlayLayer extends BaseRenderer {
    private SaveCallbackHolder indicatorView;
    /**
     * Holds the player's width and height from the last layout, not offsets; both stay 0 until the
     * first layout.
     */
    private int[] viewOffset = new int[2];

    public TrimOverlayLayer(VideoRenderPlayer player) {
        super(player);
        player.addLayoutChangeListener(new VideoRenderPlayer.LayoutChangeListener() {
            @Override
            public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                viewOffset[0] = right - left;
                viewOffset[1] = bottom - top;
                if (indicatorView != null) {
                    indicatorView.setSize(viewOffset[0], viewOffset[1]);
                }
            }
        });
    }

    @Override
    protected void onBind(EditProject project) {
        // A disabled layer returns early and leaves any overlay from an earlier bind in place.
        if (!enabled) {
            return;
        }
        if (project.watermark != null && project.watermark.enabled) {
            // Removing the previous overlay before adding a new one keeps a single overlay across
            // repeated binds.
            if (indicatorView != null) {
                player.removeOverlayView(indicatorView);
            }
            indicatorView = new SaveCallbackHolder(player.getContext());
            indicatorView.setVisible(false);

            // Before the first layout the size is skipped; the layout listener sets it once a
            // layout arrives.
            if (viewOffset[0] > 0 && viewOffset[1] > 0) {
                indicatorView.setSize(viewOffset[0], viewOffset[1]);
            }
            player.addOverlayView(indicatorView);
        } else {
            if (indicatorView != null) {
                player.removeOverlayView(indicatorView);
                indicatorView = null;
            }
        }
    }
}
