/*
 * Shows the project's captions over the video through a CaptionPreviewView overlay. It records the
 * video view size and waits for the first rendered frame before drawing. onBind loads the caption
 * list, creates the overlay once, and registers a position listener that redraws on each update.
 * drawSubtitles caches the current caption and searches the list only when playback leaves that
 * caption's range.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import com.dorvito.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.activities.caption.CaptionPreviewView;
import com.dorvito.screen.recorder.main.videos.edit.activities.trim.TrimRangeUtils;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.CaptionItem;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.SnippetList;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.List;

public class SubtitleRenderer extends BaseRenderer {
    private CaptionPreviewView subtitleView;
    private List<CaptionItem> subtitles;
    /**
     * Cached caption for the current time; null means the next draw searches again.
     */
    private CaptionItem currentSubtitle;
    /**
     * Project duration from TrimRangeUtils.toRealTime, passed as the bound to clampTime.
     */
    private long offset;

    private int[] videoSize = new int[2];
    private boolean ready = false;

    public SubtitleRenderer(VideoRenderPlayer player) {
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
                if (!ready) {
                    ready = true;
                    drawSubtitles(player.getCurrentPosition(), subtitles);
                }
            }
        });
    }

    @Override
    protected void onBind(EditProject clip) {
        if (!enabled) {
            return;
        }
        // this.clip is the project that bindClip has just stored, the same object as the clip
        // argument.
        offset = TrimRangeUtils.toRealTime(this.clip, player.getDuration());

        // Cleared so that a caption from the previous project is not reused.
        currentSubtitle = null;
        SnippetList subtitleList = clip.snippetList;
        if (subtitleList == null || subtitleList.items == null) {
            // Removing the overlay and setting it to null also makes drawSubtitles return early,
            // even though the old subtitles list is kept.
            if (subtitleView != null) {
                player.removeOverlayView(subtitleView);
                subtitleView = null;
            }
            return;
        }

        subtitles = subtitleList.items;
        // The overlay is created once and reused across binds until it is released or a bind has
        // no captions.
        if (subtitleView == null) {
            subtitleView = new CaptionPreviewView(player.getContext());
            player.addOverlayView(subtitleView);
        }

        player.addPositionListener(new VideoRenderPlayer.PositionListener() {
            @Override
            public void onPositionChanged(int position, int duration) {
                drawSubtitles(position, subtitles);
            }
        });
        drawSubtitles(player.getCurrentPosition(), subtitles);
    }

    private void drawSubtitles(int time, List<CaptionItem> subtitles) {
        if (subtitleView == null) {
            return;
        }
        if (!ready) {
            Logger.debug("SubtitleRender", "draw subtitle before player rendered.");
            return;
        }
        if (videoSize[0] == 0 || videoSize[1] == 0) {
            Logger.debug("SubtitleRender", "failed to get video view size.");
            return;
        }
        // Searches only when nothing is cached or time has left the cached caption's inclusive
        // range. For example, a cached caption from 1000 to 4000 is kept for any time from 1000 to
        // 4000.
        if (currentSubtitle == null || (time < currentSubtitle.startTime || time > currentSubtitle.endTime)) {
            currentSubtitle = findSubtitleAt(time, subtitles);
        }
        // drop captions shorter than one second after clamping
        if (currentSubtitle != null && clip != null) {
            long startTime = TrimRangeUtils.clampTime(this.clip, currentSubtitle.startTime, offset);
            long endTime = TrimRangeUtils.clampTime(this.clip, currentSubtitle.endTime, offset);
            // Dropping the caption clears the cache, so the next draw searches again.
            if (endTime - startTime < 1000) {
                currentSubtitle = null;
            }
        }

        // Called with null when no caption applies.
        subtitleView.setCaption(currentSubtitle);
    }

    private CaptionItem findSubtitleAt(int time, List<CaptionItem> subtitles) {
        // Returns the first caption whose inclusive range contains time, or null for a null list
        // or when nothing matches.
        if (subtitles == null) {
            return null;
        }
        for (CaptionItem item : subtitles) {
            if (time >= item.startTime && time <= item.endTime) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        ready = false;
        // Release removes the overlay, so the next bind with captions creates a new one.
        if (subtitleView != null) {
            player.removeOverlayView(subtitleView);
            subtitleView = null;
        }
    }
}
