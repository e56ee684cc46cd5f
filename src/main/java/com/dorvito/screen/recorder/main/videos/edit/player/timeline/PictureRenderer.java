/*
 * Overlays the project's image clips on the video and shows each picture only while playback is
 * inside its time range. The constructor records the video view size, adds a non-editable picture
 * wall as an overlay, and waits for the first rendered frame before drawing. onBind loads the
 * pictures and registers a position listener that redraws on each update. Drawing is skipped until
 * a frame has rendered and the view size is known.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import com.dorvito.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.activities.picture.PictureWallController;
import com.dorvito.screen.recorder.main.videos.edit.activities.trim.TrimRangeUtils;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.ClipInfo;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.ImageTrack;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class PictureRenderer extends BaseRenderer {
    private PictureWallController pictureView;
    private List<ClipInfo> pictures;
    /**
     * Project duration as converted by TrimRangeUtils.toRealTime, used as the bound when clamping
     * picture times.
     */
    private long duration;

    private int[] videoSize = new int[2];
    /**
     * Set by the first rendered frame and cleared by onRelease.
     */
    private boolean ready = false;

    public PictureRenderer(VideoRenderPlayer player) {
        super(player);
        player.addViewSizeListener(new DuExoGLVideoView.VideoSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                videoSize[0] = width;
                videoSize[1] = height;
            }
        });
        player.addRenderedListener(new ExoVideoPlayer.OnRenderedToSurfaceListener() {
            @Override
            public void onRenderedToSurface() {
                // Draws once on the first rendered frame, so pictures due at the current position
                // appear without waiting for a position update.
                if (!ready) {
                    ready = true;
                    drawPictures(player.getCurrentPosition(), pictures);
                }
            }
        });

        pictureView = new PictureWallController(player.getContext(), null);
        pictureView.setEditable(false);
        player.addOverlayView(pictureView.getView());
    }

    @Override
    protected void onBind(EditProject clip) {
        if (!enabled) {
            return;
        }
        // Uses the clip argument, which is the same object bindClip has stored in this.clip.
        duration = TrimRangeUtils.toRealTime(clip, player.getDuration());

        ImageTrack track = clip.imageTrack;
        pictureView.clearFocus();
        // Without image clips, earlier pictures are hidden and no longer drawn.
        if (track == null || track.clips == null) {
            if (pictures != null) {
                for (ClipInfo info : pictures) {
                    pictureView.deselectPicture(info.id);
                }
            }
            pictures = null;
            return;
        }

        pictures = track.clips;
        // Each picture is added to the wall hidden, and drawPictures then selects the ones due at
        // the current time.
        for (ClipInfo info : pictures) {
            pictureView.addPictureFromClip(info);
            pictureView.deselectPicture(info.id);
        }

        // The listener reads the pictures field when it is called, so it draws whatever list the
        // latest bind stored and nothing once that list is null.
        player.addPositionListener(new VideoRenderPlayer.PositionListener() {
            @Override
            public void onPositionChanged(int position, int duration) {
                drawPictures(position, pictures);
            }
        });
        drawPictures(player.getCurrentPosition(), pictures);
    }

    private void drawPictures(int time, List<ClipInfo> pictures) {
        if (pictures == null) {
            return;
        }
        if (!ready) {
            Logger.debug("PictureRender", "draw picture before player rendered.");
            return;
        }
        if (videoSize[0] == 0 || videoSize[1] == 0) {
            Logger.debug("PictureRender", "failed to get video view size.");
            return;
        }
        for (ClipInfo pic : pictures) {
            // Inside its inclusive range, a picture shows only if its clamped span is at least
            // 1000. For example, a picture from 2000 to 2600 that clamping leaves unchanged spans
            // 600 and stays hidden.
            if (time >= pic.startTime && time <= pic.endTime) {
                long startTime = TrimRangeUtils.clampTime(clip, pic.startTime, duration);
                long endTime = TrimRangeUtils.clampTime(clip, pic.endTime, duration);
                if (endTime - startTime >= 1000) {
                    pictureView.selectPicture(pic.id);
                } else {
                    pictureView.deselectPicture(pic.id);
                }
            } else {
                pictureView.deselectPicture(pic.id);
            }
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Drawing then waits for the next rendered frame.
        ready = false;
    }
}
