/*
 * Previews an edited video by playing the source in a DuExoGLVideoView, with optional intro and
 * outro timers before and after it and one seek bar spanning all three. Player callbacks are
 * fanned out to listener lists, and on prepare every renderer in renderMap is bound to the
 * EditProject and the seek bar maximum is computed. Positions are translated between player time
 * and seek-bar progress by whichever trim, cut or speed edit the flags enable, so
 * setTimeRenderFlags must come before setVideoEditPlayerInfo and before preparation. The three
 * parts are driven through the PlaybackTimer interface: start, the seek bar listener chain and the
 * timer listeners hand playback from intro to video to outro.
 */
package com.dorvito.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.player.BaseMediaController;
import com.dorvito.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroTemplateContainer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.BackgroundRenderer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.BaseRenderer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.BgmRenderer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.CropRenderer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.PictureRenderer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.PositionRenderer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.SubtitleRenderer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TrimOverlayLayer;
import com.dorvito.screen.recorder.main.videos.edit.player.timer.HandlerPlaybackTimer;
import com.dorvito.screen.recorder.main.videos.edit.player.timer.PlaybackTimer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class VideoRenderPlayer extends BaseMediaController {

    /**
     * Bit flags read by testFlag from the value passed to setTimeRenderFlags; each enables one
     * kind of time edit. A combined value such as FLAG_TRIM_RENDER | FLAG_SPEED_RENDER = 2 | 8 =
     * 10 enables both, and testFlag(FLAG_REMOVE_RENDER) on it gives 10 & 4 = 0, so false.
     */
    private static final int FLAG_TRIM_RENDER = 1 << 1;
    private static final int FLAG_REMOVE_RENDER = 1 << 2;
    private static final int FLAG_SPEED_RENDER = 1 << 3;
    private static final int FLAG_INTRO_OUTRO_RENDER = 1 << 4;
    /**
     * Keys of renderMap; enableRenders looks renderers up by these strings.
     */
    private static final String BACKGROUND_RENDER = "BackgroundRender";
    private static final String BGM_RENDER = "BGMRender";
    private static final String ROTATE_RENDER = "RotateRender";
    private static final String CROP_RENDER = "CropRender";
    private static final String PICTURE_RENDER = "PictureRender";
    private static final String SUBTITLE_RENDER = "SubtitleRender";
    private static final String WATERMARK_RENDER = "WaterMarkRender";

    /**
     * Edit description set by setVideoEditPlayerInfo; start, updateProgress and
     * ProgressSeekBarListener return early while it is null.
     */
    private EditProject videoEditInfo;
    /**
     * The three timed parts in play order. Intro and outro may be null, while videoSection is set
     * in the constructor to an adapter over this player, and updateSectionsPosition dereferences
     * it without a check.
     */
    private PlaybackTimer videoSection;
    private PlaybackTimer introSection;
    private PlaybackTimer outroSection;
    private IntroOutroTemplateContainer introOutroContainer;
    private FrameLayout videoViewPanel;
    private View videoViewContainer;
    private FrameLayout backgroundContainer;
    private FrameLayout overlayContainer;
    private DuExoGLVideoView videoView;
    /**
     * Time requested from updateSectionsPosition before the player knew its duration; -1 means
     * none, and onPrepared applies and clears it.
     */
    private int pendingSeek = -1;
    /**
     * Measured once in onLayout; -1 until then, and updateLayoutSize does nothing until both are
     * positive.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Chooses a 9:16 rather than 16:9 panel when intro or outro templates are shown; taken from
     * the intro, or else the outro, in setVideoEditPlayerInfo.
     */
    private boolean portrait = false;

    public VideoRenderPlayer(Context context) {
        this(context, null);
    }

    public VideoRenderPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: init() runs first and must leave the layout's views findable, because
     * bindViews casts and uses them directly; initRenders then fills renderMap, and only after
     * that are the controller created and the video adapter installed. Since init() runs inside
     * this constructor, a subclass's own field initializers have not run yet when it is called.
     */
    public VideoRenderPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();

        bindViews();

        initRenders();

        mediaController = createMediaController();
        mediaController.setOnPauseClickListener(new PlayPauseClickListener());

        // Adapter that makes the video player look like a PlaybackTimer measured in edited
        // progress: setProgress seeks through the trim, cut or speed mapping, getDuration is the
        // edited length, reset only pauses, and stop releases the player and every renderer.
        setVideoSection(new PlaybackTimer() {
            @Override
            public void setListener(TimerListener listener) {

            }

            @Override
            public void setProgress(int progress) {
                VideoRenderPlayer.this.seekToProgress(progress);
            }

            @Override
            public int getDuration() {
                return VideoRenderPlayer.this.getMaxProgress();
            }

            @Override
            public int getProgress() {
                return VideoRenderPlayer.this.getProgress();
            }

            @Override
            public void start() {
                VideoRenderPlayer.this.startVideo();
            }

            @Override
            public void reset() {
                VideoRenderPlayer.this.pauseVideo();
            }

            @Override
            public void stop() {
                VideoRenderPlayer.this.releaseAll();
            }

            @Override
            public boolean isRunning() {
                return VideoRenderPlayer.this.isVideoPlaying();
            }
        });
    }

    /**
     * Runs when the source is ready: sizes the seek bar and binds every renderer to the edit, then
     * applies a deferred section position, because updateSectionsPosition cannot split time before
     * the duration is known, and finally forwards to registered listeners.
     */
    private ExoVideoPlayer.OnPreparedListener preparedListener
            = new ExoVideoPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(ExoVideoPlayer mp) {
            Logger.debug("VideoRenderPlayer", "prepare");
            if (videoEditInfo != null) {
                EditProject editInfo = videoEditInfo;
                initSeekBar(editInfo);
                Set<String> set = renderMap.keySet();
                for (String key : set) {
                    BaseRenderer r = renderMap.get(key);
                    r.bindClip(editInfo);
                }
            }

            if (pendingSeek >= 0) {
                updateSectionsPosition(pendingSeek);
                pendingSeek = -1;
            }
            hideAfterDelay();

            if (preparedListeners != null) {
                for (ExoVideoPlayer.OnPreparedListener listener : preparedListeners) {
                    listener.onPrepared(mp);
                }
            }
        }
    };
    private ExoVideoPlayer.OnCompletionListener completionListener = new ExoVideoPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(ExoVideoPlayer mp) {
            handleCompletion(mp);
        }
    };

    private ExoVideoPlayer.OnVideoSizeChangedListener videoSizeListener = new ExoVideoPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoVideoPlayer player, int width, int height, int unAppliedDeg, float pixelRatio) {
            if (sizeListeners != null) {
                for (ExoVideoPlayer.OnVideoSizeChangedListener l : sizeListeners) {
                    l.onVideoSizeChanged(player, width, height, unAppliedDeg, pixelRatio);
                }
            }
        }
    };

    private DuExoGLVideoView.VideoSizeListener viewSizeListener = new DuExoGLVideoView.VideoSizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            Logger.debug("VideoRenderPlayer", "video view size:" + width + "*" + height);
            if (viewSizeListeners != null) {
                for (DuExoGLVideoView.VideoSizeListener l : viewSizeListeners) {
                    l.onSizeChanged(width, height);
                }
            }
        }
    };

    /**
     * Every listener is called; the result is true if any of them returned true, and false when
     * none are registered.
     */
    private ExoVideoPlayer.OnErrorListener errorListener = new ExoVideoPlayer.OnErrorListener() {
        @Override
        public boolean onError(ExoVideoPlayer player, Exception e) {
            boolean res = false;
            if (errorListeners != null) {
                for (ExoVideoPlayer.OnErrorListener l : errorListeners) {
                    boolean r = l.onError(player, e);
                    if (!res) {
                        res = r;
                    }
                }
            }
            return res;
        }
    };

    private ExoVideoPlayer.PlayerStateListener stateListener = new ExoVideoPlayer.PlayerStateListener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState, int fromState) {
            if (stateListeners != null) {
                for (ExoVideoPlayer.PlayerStateListener listener : stateListeners) {
                    listener.onStateChanged(playWhenReady, playbackState, fromState);
                }
            }
        }
    };

    private ExoVideoPlayer.OnRenderedToSurfaceListener renderedListener = new ExoVideoPlayer.OnRenderedToSurfaceListener() {
        @Override
        public void onRenderedToSurface() {
            if (renderedListeners != null) {
                for (ExoVideoPlayer.OnRenderedToSurfaceListener listener : renderedListeners) {
                    listener.onRenderedToSurface();
                }
            }
        }
    };

    /**
     * Listener lists filled by the add methods, which skip an entry already present by equals; the
     * player callbacks above iterate them in registration order.
     */
    protected List<ExoVideoPlayer.PlayerStateListener> stateListeners = new ArrayList<>();

    protected List<ExoVideoPlayer.OnPreparedListener> preparedListeners = new ArrayList<>();

    protected List<ExoVideoPlayer.OnCompletionListener> completionListeners = new ArrayList<>();

    protected List<ExoVideoPlayer.OnVideoSizeChangedListener> sizeListeners = new ArrayList<>();

    protected List<DuExoGLVideoView.VideoSizeListener> viewSizeListeners = new ArrayList<>();

    protected List<ExoVideoPlayer.OnErrorListener> errorListeners = new ArrayList<>();

    protected List<ExoVideoPlayer.OnRenderedToSurfaceListener> renderedListeners = new ArrayList<>();

    public List<PositionListener> progressListeners = new ArrayList<>();

    public List<LayoutChangeListener> layoutListeners = new ArrayList<>();

    /**
     * Caller's seek bar listener, notified after this player has handled each event, with progress
     * already mapped to a player position.
     */
    private SeekBar.OnSeekBarChangeListener userSeekListener;

    /**
     * Seek bar maximum for the video alone, kept so setIntroSection and setOutroSection can add
     * the section durations again through setMax.
     */
    private int totalDuration;

    /**
     * Called first in the constructor, before any view lookup.
     */
    protected abstract void init();

    private int flags;
    /**
     * Holds the speed entries set in initSeekBar, or none when speed is off; the position listener
     * added in initRenders reads the playback speed from it.
     */
    private ClipTimeMapper speedMapper = new ClipTimeMapper();

    /**
     * Replaces the map created by the field initializer with one renderer per key. The position
     * listener added here applies the value speedMapper returns for each reported position as
     * playback speed, so speed entries take effect as playback crosses them; it acts only while
     * FLAG_SPEED_RENDER is set.
     */
    private void initRenders() {
        renderMap = new HashMap<>();
        renderMap.put(CROP_RENDER, new CropRenderer(this));
        renderMap.put(ROTATE_RENDER, new PositionRenderer(this));
        renderMap.put(BACKGROUND_RENDER, new BackgroundRenderer(this));
        renderMap.put(BGM_RENDER, new BgmRenderer(this));
        renderMap.put(PICTURE_RENDER, new PictureRenderer(this));
        renderMap.put(SUBTITLE_RENDER, new SubtitleRenderer(this));
        renderMap.put(WATERMARK_RENDER, new TrimOverlayLayer(this));
        addPositionListener(new PositionListener() {
            @Override
            public void onPositionChanged(int progress, int max) {
                if (testFlag(FLAG_SPEED_RENDER)) {
                    float speed = speedMapper.toProgress(progress);
                    setPlaybackSpeed(speed);
                }
            }
        });

    }

    protected abstract BaseEditController createMediaController();

    /**
     * Wires every player callback to the fan-out listeners above. Overlay layout changes are
     * forwarded only when the bounds really moved, so repeated layouts at the same size reach no
     * listener.
     */
    private void bindViews() {
        videoViewPanel = (FrameLayout) findViewById(R.id.video_view_panel);
        videoViewContainer = findViewById(R.id.video_view_container);
        backgroundContainer = (FrameLayout) findViewById(R.id.durec_video_bg_container);
        overlayContainer = (FrameLayout) findViewById(R.id.overlay_container);
        videoView = (DuExoGLVideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnVideoSizeChangedListener(videoSizeListener);
        videoView.setOnVideoViewSizeChangedListener(viewSizeListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnStateChangedListener(stateListener);
        videoView.setOnRenderedToSurfaceListener(renderedListener);
        overlayContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    if (layoutListeners != null) {
                        for (LayoutChangeListener l : layoutListeners) {
                            l.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                        }
                    }
                }
            }
        });

        introOutroContainer = (IntroOutroTemplateContainer) findViewById(R.id.intro_outro_container);
    }

    /**
     * Null or empty paths are ignored, leaving the current source.
     */
    public void setVideoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoView.setVideoPath(path);
    }

    /**
     * Any previous background view is removed first. With null the container is hidden, which
     * makes updateLayoutSize drop the 16:9 video box and realign the overlay to the video.
     */
    public void setBackgroundView(View bgView) {
        backgroundContainer.removeAllViews();
        if (bgView != null) {
            backgroundContainer.addView(bgView);
            backgroundContainer.setVisibility(View.VISIBLE);
        } else {
            backgroundContainer.setVisibility(View.GONE);
        }
        updateLayoutSize();
    }


    public void setPlaybackSpeed(float speed) {
        videoView.setPlaybackSpeed(speed);
    }

    public void setVolume(float volume) {
        videoView.setVolume(volume);
    }

    public void setCropRect(RectF rect) {
        videoView.setContentRect(rect, true);
    }

    /**
     * Same as queryCropRect with hasApplied false.
     */
    public RectF getCropRect(int unAppliedDeg) {
        return queryCropRect(unAppliedDeg, false);
    }

    public RectF queryCropRect(int unAppliedDeg, boolean hasApplied) {
        return videoView.applyRotation(unAppliedDeg, hasApplied);
    }

    /**
     * Requires an edit to have been set; resumes whichever section the current progress falls in,
     * or restarts from the beginning when everything has played.
     */
    public final void start() {
        if (videoEditInfo == null) {
            return;
        }
        updateSectionPlayback();
        hideAfterDelay();
    }

    /**
     * Sums section progress into one timeline and picks what to play; outro progress counts only
     * once the video has reached its end. With intro 3000, video 10000 and outro 2000 ms: intro
     * 1200 with video 0 gives 1200 < 3000, so the intro resumes at 1200; video at its end with
     * outro 500 gives 13500 > 13000, so the outro resumes at 500; a total of 15000 rewinds all
     * three.
     */
    private void updateSectionPlayback() {
        if (videoSection == null || videoSection.getDuration() <= 0) {
            return;
        }

        int accumulate = 0;
        int introEnd = 0;
        int outroStart = 0;
        int outroEnd = 0;
        if (introSection != null) {
            accumulate += introSection.getProgress();
            introEnd += introSection.getDuration();
            outroStart += introSection.getDuration();
            outroEnd += introSection.getDuration();
        }
        boolean isVideoFinish = false;
        if (videoSection != null) {
            int videoProgress = videoSection.getProgress();
            if (videoProgress >= videoSection.getDuration()) {
                videoProgress = videoSection.getDuration();
                isVideoFinish = true;
            }
            accumulate += videoProgress;
            outroStart += videoSection.getDuration();
            outroEnd += videoSection.getDuration();
        }
        if (outroSection != null) {
            if (isVideoFinish) {
                accumulate += outroSection.getProgress();
            }
            outroEnd += outroSection.getDuration();
        }
        // At or past the end of every section: rewind all, then start from the intro, or from the
        // video when there is no intro.
        if (accumulate >= outroEnd) {
            if (introSection != null) {
                introSection.setProgress(0);
            }
            if (outroSection != null) {
                outroSection.setProgress(0);
            }
            if (videoSection != null) {
                videoSection.setProgress(0);
            }
            if (introSection != null) {
                introSection.start();
            } else {
                videoSection.start();
            }
        } else if (accumulate < introEnd) {
            if (introSection != null) {
                introSection.setProgress(accumulate);
                if (!introSection.isRunning()) {
                    introSection.start();
                }
                mediaController.setPlayState(introSection.isRunning());
            }
        } else if (accumulate > outroStart) {
            if (outroSection != null) {
                outroSection.setProgress(accumulate - outroStart);
                if (!outroSection.isRunning()) {
                    outroSection.start();
                }
                mediaController.setPlayState(outroSection.isRunning());
            }
        } else {
            startVideo();
        }
    }

    /**
     * Where source playback begins: the trim start when trimming is enabled and set, otherwise the
     * cut end when a cut begins at 0 (a cut of 0 to 5000 ms starts at 5000), otherwise 0. Assumes
     * videoEditInfo is non-null.
     */
    private long getTrimStart() {
        EditProject.TrimRange t = null;
        EditProject.CutRange c = null;
        if (testFlag(FLAG_TRIM_RENDER)) {
            t = videoEditInfo.trimRange;
        }

        if (testFlag(FLAG_REMOVE_RENDER)) {
            c = videoEditInfo.cutRange;
        }
        long startPosition = 0;
        if (t != null) {
            startPosition = t.start;
        } else {
            if (c != null && c.start == 0) {
                startPosition = c.end;
            }
        }
        return startPosition;
    }

    /**
     * Passes getTrimStart to the view rather than the current position, after setting the shared
     * state field to 2.
     */
    private void startVideo() {
        long startPosition = getTrimStart();
        state = 2;
        videoView.start(startPosition);
    }

    /**
     * Pauses every section and shows the controller; the play/pause click uses this as its pause
     * action.
     */
    public void resetPlayback() {
        pauseSections();
        showController(0);
    }

    /**
     * Intro and outro timers are reset unconditionally; the video is paused only while playing,
     * since its reset maps to pauseVideo.
     */
    public void pauseSections() {
        if (introSection != null) {
            introSection.reset();
        }
        if (outroSection != null) {
            outroSection.reset();
        }
        if (videoSection != null && videoSection.isRunning()) {
            videoSection.reset();
        }
    }

    private void pauseVideo() {
        videoView.pause();
    }

    /**
     * Stopping the video section goes through the adapter's stop, which releases the player and
     * every renderer; then message 2 is cleared from progressHandler, the same one
     * onStartTrackingTouch removes, and the template container stops its updates.
     */
    public void stop() {
        stopSections();
        progressHandler.removeMessages(2);
        introOutroContainer.stopProgressUpdates();
    }

    private void stopSections() {
        if (introSection != null) {
            introSection.stop();
        }
        if (outroSection != null) {
            outroSection.stop();
        }
        if (videoSection != null) {
            videoSection.stop();
        }
    }

    /**
     * Reached through the video adapter's stop; pauses all sections before releasing the view and
     * each renderer.
     */
    private void releaseAll() {
        resetPlayback();
        videoView.release();
        Set<String> set = renderMap.keySet();
        for (String key : set) {
            renderMap.get(key).release();
        }
    }

    /**
     * Reopens the source paused and rewinds every section to 0; if the duration is not known yet,
     * updateSectionsPosition stores the 0 in pendingSeek for onPrepared.
     */
    public void resetToStart() {
        videoView.reopen();
        videoView.pause();
        updateSectionsPosition(0);
        if (introOutroContainer != null) {
            introOutroContainer.startProgressUpdates();
        }
        hideAfterDelay();
    }

    /**
     * Once handleCompletion has set state 3, the full duration is reported instead of the view's
     * position, so progress shows the end.
     */
    public int getCurrentPosition() {
        int pos = videoView.getCurrentPosition();
        if (state == 3) {
            pos = getDuration();
        }
        return pos;
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return isAnySectionPlaying();
    }

    /**
     * True if any of the three sections runs; isPlaying uses this, so the play/pause button
     * reflects intro and outro playback too.
     */
    private boolean isAnySectionPlaying() {
        boolean playing = false;
        if (videoSection != null) {
            playing |= videoSection.isRunning();
        }
        if (introSection != null) {
            playing |= introSection.isRunning();
        }
        if (outroSection != null) {
            playing |= outroSection.isRunning();
        }
        return playing;
    }

    public boolean isVideoPlaying() {
        return videoView.isPlaying();
    }

    /**
     * A seek after completion moves state from 3 to 4, which stops getCurrentPosition from pinning
     * to the end and keeps handleCompletion and the trim-end check from starting the outro.
     * updateProgress then refreshes the controller at once.
     */
    public void seekTo(int msec) {
        videoView.seekTo(msec);

        if (state == 3) {
            state = 4;
        }
        updateProgress();
    }

    /**
     * Converts edited progress to a player position with mapProgressToPosition before seeking.
     */
    public void seekToProgress(int progress) {
        int msec = mapProgressToPosition(progress);
        seekTo(msec);
    }

    /**
     * set section position of show content according by what requested playing time
     */
    public void updateSectionsPosition(int time) {
        // Splits a time on the whole intro, video, outro timeline across the sections, filling
        // each earlier one to its full duration. With intro 3000, video 10000 and outro 2000 ms,
        // 14000 gives intro 3000, video 10000, outro 1000; 2000 gives intro 2000 with video and
        // outro at 0. Setting the video section seeks the player through the adapter, so this
        // needs the duration and defers without it.
        if (getDuration() <= 0) {
            pendingSeek = time;
            return;
        }
        int t = time;
        if (introSection != null) {
            if (t < introSection.getDuration()) {
                introSection.setProgress(t);
                t = 0;
            } else {
                introSection.setProgress(introSection.getDuration());
                t -= introSection.getDuration();
            }
        }

        if (t < videoSection.getDuration()) {
            videoSection.setProgress(t);
            t = 0;
        } else {
            videoSection.setProgress(videoSection.getDuration());
            t -= videoSection.getDuration();
        }

        if (outroSection != null) {
            if (t < outroSection.getDuration()) {
                outroSection.setProgress(t);
            } else {
                outroSection.setProgress(outroSection.getDuration());
            }
        }
    }

    /**
     * Captures the size once, the width from this view and the height from video_view_root, then
     * applies the layout; later layouts do not remeasure.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (viewWidth <= 0 || viewHeight <= 0) {
            viewWidth = getWidth();
            viewHeight = findViewById(R.id.video_view_root).getHeight();
            updateLayoutSize();
        }
    }

    /**
     * With templates the panel is the largest 16:9 box that fits, or 9:16 when portrait: 1080 by
     * 800 landscape gives scale min(67.5, 88.9) = 67.5 and a 1080 by 607 panel. With a background
     * the video box is 16:9 across the panel width, or the screen width when there are no
     * templates: 1080 wide gives 1080 * 9 / 16 = 607 high.
     */
    private void updateLayoutSize() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        boolean hasBg = backgroundContainer.getVisibility() == View.VISIBLE;
        boolean hasIntroAndOutro = introOutroContainer.hasTemplates();

        ViewGroup.LayoutParams lp = videoViewPanel.getLayoutParams();
        if (hasIntroAndOutro) {
            int containerRatioWidth = portrait ? 9 : 16;
            int containerRatioHeight = portrait ? 16 : 9;
            float scale = Math.min(viewWidth * 1f / containerRatioWidth, viewHeight * 1f / containerRatioHeight);
            lp.width = (int) (containerRatioWidth * scale);
            lp.height = (int) (containerRatioHeight * scale);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoViewPanel.setLayoutParams(lp);

        ViewGroup.LayoutParams vlp = videoViewContainer.getLayoutParams();
        if (hasBg) {
            int width = hasIntroAndOutro ? lp.width : DeviceRomUtils.getScreenWidth(getContext());
            int height = width * 9 / 16;
            vlp.width = width;
            vlp.height = height;
        } else {
            vlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            vlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoViewContainer.setLayoutParams(vlp);

        updateOverlayLayout(hasBg);
    }

    /**
     * With a background the overlay drops its alignment to video_view and keeps its own layout
     * params; without one it is pinned to the video's bounds so overlays line up with the picture.
     */
    private void updateOverlayLayout(boolean hasBg) {
        RelativeLayout.LayoutParams overlayLp = (RelativeLayout.LayoutParams) overlayContainer.getLayoutParams();
        if (hasBg) {
            overlayLp.removeRule(RelativeLayout.ALIGN_LEFT);
            overlayLp.removeRule(RelativeLayout.ALIGN_TOP);
            overlayLp.removeRule(RelativeLayout.ALIGN_RIGHT);
            overlayLp.removeRule(RelativeLayout.ALIGN_BOTTOM);
        } else {
            overlayLp.addRule(RelativeLayout.ALIGN_LEFT, R.id.video_view);
            overlayLp.addRule(RelativeLayout.ALIGN_TOP, R.id.video_view);
            overlayLp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video_view);
            overlayLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_view);
        }
        overlayContainer.setLayoutParams(overlayLp);
    }

    /**
     * Overrides the base class progress hook, also called here after seeks. Maps the player
     * position to edited progress and clamps it to 0 through the edited duration, so with an
     * edited length of 8000 a mapped 8100 becomes 8000. At the trim end it pauses and reports
     * completion itself, because the source continues past the trim end; inside a cut it jumps
     * past the cut.
     */
    @Override
    protected void updateProgress() {
        int position = getCurrentPosition();
        int duration = getDuration();
        int bufferPercent = videoView.getBufferPercentage();
        if (videoEditInfo == null) {
            Logger.debug("VideoRenderPlayer", "setProgress: mRenderInfo is null ");
            return;
        }
        int trimmedPosition = mapToTrimmedPosition(position, videoEditInfo);
        int trimmedDuration = getTrimmedDuration(duration, videoEditInfo);

        if (trimmedPosition < 0) {
            trimmedPosition = 0;
        }
        if (trimmedPosition >= trimmedDuration) {
            trimmedPosition = trimmedDuration;
        }

        // Reaching the trimmed end counts as completion: the outro starts only if it has not
        // begun, the video is still running and state is not 4; completion listeners get a null
        // player, and position listeners get the edited time.
        if (testFlag(FLAG_TRIM_RENDER) && videoEditInfo.trimRange != null) {
            if (trimmedPosition == trimmedDuration) {
                if (state != 4 && outroSection != null
                        && outroSection.getProgress() == 0 && videoSection.isRunning()) {
                    outroSection.start();
                }
                pauseVideo();
                notifyProgress(trimmedPosition, trimmedDuration, bufferPercent);
                showController(0);
                notifyCompletion(null);
                notifyProgressListeners((int) TimeMapper.toEditedTime(videoEditInfo, trimmedPosition), duration);
                return;
            }
        }

        if (testFlag(FLAG_REMOVE_RENDER) && videoEditInfo.cutRange != null) {
            EditProject.CutRange c = videoEditInfo.cutRange;
            // Only positions strictly inside the cut are skipped; start and end themselves
            // are not. The jump returns before notifyProgress(), so the controller updates on a
            // later call.
            if (position > c.start && position < c.end) {
                videoView.seekTo((int) c.end);

                if (state == 3) {
                    state = 4;
                }
                notifyProgressListeners(getCurrentPosition(), duration);
                return;
            }
        }
        // The controller gets edited progress, while position listeners get the raw player
        // position and duration.
        notifyProgress(trimmedPosition, trimmedDuration, bufferPercent);
        notifyProgressListeners(position, duration);
    }


    /**
     * Edited progress of the video alone, without intro or outro; needs videoEditInfo to be set.
     */
    public int getProgress() {
        return mapToTrimmedPosition(getCurrentPosition(), videoEditInfo);
    }

    /**
     * Whole-timeline progress: video plus full intro and outro progress, with no check of which
     * part is current.
     */
    public int getAllSectionProgress() {
        int progress = getProgress();
        if (introSection != null) {
            progress += introSection.getProgress();
        }
        if (outroSection != null) {
            progress += outroSection.getProgress();
        }
        Logger.debug("VideoRenderPlayer", "getAllSectionProgress:" + progress);
        return progress;
    }

    /**
     * Edited length of the video; the adapter reports this as the video section's duration.
     */
    public int getMaxProgress() {
        return getTrimmedDuration(getDuration(), videoEditInfo);
    }

    /**
     * Only one edit is applied, chosen in the order speed, trim, cut; a speed edit maps with the
     * whole EditProject, and the trim and cut values are then not consulted here. A null range or
     * a cleared flag skips that edit.
     */
    private int mapToTrimmedPosition(int pos, EditProject info) {

        EditProject.TrimRange t = null;
        EditProject.CutRange c = null;
        if (testFlag(FLAG_TRIM_RENDER)) {
            t = info.trimRange;
        }
        if (testFlag(FLAG_REMOVE_RENDER)) {
            c = info.cutRange;
        }
        int resultPosition = pos;
        if (testFlag(FLAG_SPEED_RENDER)) {
            resultPosition = (int) TimeMapper.toSourceTime(info, pos);
        } else if (t != null) {
            resultPosition = (int) TimeMapper.trimmedSourceTime(t, pos, null);
        } else if (c != null) {
            resultPosition = (int) TimeMapper.removedMidSourceTime(c, pos, null);
        }

        return resultPosition;
    }

    /**
     * Unlike the position mappings, every edit that is both present and enabled is passed together
     * to TimeMapper.mapTimeForEdits.
     */
    private int getTrimmedDuration(int duration, EditProject info) {
        EditProject.TrimRange t = null;
        EditProject.CutRange c = null;
        EditProject.SpeedSettings s = null;
        if (info.trimRange != null && testFlag(FLAG_TRIM_RENDER)) {
            t = info.trimRange;
        }

        if (info.cutRange != null && testFlag(FLAG_REMOVE_RENDER)) {
            c = info.cutRange;
        }
        if (info.speedSettings != null && testFlag(FLAG_SPEED_RENDER)) {
            s = info.speedSettings;
        }
        return (int) TimeMapper.mapTimeForEdits(t, c, s, duration);
    }

    /**
     * Turns video-only progress into whole-timeline values for the controller. Intro progress is
     * always added; outro progress only once the video part has reached its end. With intro 3000,
     * video 10000 and outro 2000: position 10000 gives 13000 >= 13000, so outro 500 is added for
     * 13500 of 15000; position 6000 gives 9000 and the outro is ignored.
     */
    private void notifyProgress(final int position, final int duration, int bufferPercent) {
        int allDuration = duration;
        int allTime = position;
        if (introSection != null) {
            allDuration += introSection.getDuration();
            allTime += introSection.getProgress();
        }
        if (outroSection != null) {
            allDuration += outroSection.getDuration();
            if (allTime >= allDuration - outroSection.getDuration()) {
                allTime += outroSection.getProgress();
            }
        }

        if (mediaController != null) {
            mediaController.setProgress(allTime, allDuration, bufferPercent);
        }
    }

    /**
     * Re-syncs the play/pause button with whether any section runs.
     */
    @Override
    public void onControllerHidden() {
        if (mediaController != null) {
            mediaController.setPlayState(isPlaying());
        }
    }

    @Override
    protected View getMediaController() {
        return mediaController;
    }

    /**
     * Flags must already be set, since the intro/outro branch depends on FLAG_INTRO_OUTRO_RENDER.
     * With that flag the template container is bound even to a null intro/outro; when one exists,
     * sections are paused and orientation comes from the intro, else the outro. The layout is
     * recomputed in every case, because templates change the panel size.
     */
    public void setVideoEditPlayerInfo(EditProject info) {
        this.videoEditInfo = info;
        if (testFlag(FLAG_INTRO_OUTRO_RENDER)) {
            EditProject.IntroOutro introOutro = videoEditInfo.introOutro;
            introOutroContainer.bindPlayer(this, introOutro);

            if (introOutro != null) {
                pauseSections();
                if (introOutro.intro != null) {
                    portrait = introOutro.intro.isVertical;
                } else if (introOutro.outro != null) {
                    portrait = introOutro.outro.isVertical;
                }
            }
            updateProgress();
            onControllerHidden();
        }
        updateLayoutSize();
    }

    /**
     * Replaces all flags at once rather than adding to them.
     */
    public void setTimeRenderFlags(int flag) {
        setFlags(flag);
    }

    /**
     * True only if every bit of flag is set.
     */
    public boolean hasFlag(int flag) {
        return testFlag(flag);
    }

    /**
     * Repeated completions while state is 3 are ignored. Unless a post-completion seek set state
     * 4, the intro is marked finished and the outro starts if it has not begun; then the view is
     * paused and completion listeners are told.
     */
    private void handleCompletion(ExoVideoPlayer mp) {
        if (state == 3) {
            return;
        }

        if (state != 4) {
            if (introSection != null) {
                introSection.setProgress(introSection.getDuration());
            }
            if (outroSection != null && outroSection.getProgress() == 0) {
                outroSection.start();
            }
        }
        state = 3;
        videoView.pause();
        notifyCompletion(mp);
        showController(0);
    }

    /**
     * Reverse direction of mapToTrimmedPosition with the same speed, trim, cut precedence:
     * seek-bar progress in, player position out.
     */
    private int mapProgressToPosition(int progress) {
        int position = progress;
        EditProject.TrimRange t = null;
        EditProject.CutRange c = null;
        if (testFlag(FLAG_TRIM_RENDER)) {
            t = videoEditInfo.trimRange;
        }

        if (testFlag(FLAG_REMOVE_RENDER)) {
            c = videoEditInfo.cutRange;
        }
        if (testFlag(FLAG_SPEED_RENDER)) {
            position = (int) TimeMapper.toEditedTime(videoEditInfo, progress);
        } else if (t != null) {
            position = (int) TimeMapper.toEditedTrimTime(t, progress, null);
        } else if (c != null) {
            position = (int) TimeMapper.toEditedRemoveMidTime(c, progress, null);
        }
        return position;
    }

    /**
     * Toggles on whole-timeline state, so tapping during the intro or outro pauses those timers
     * too.
     */
    private class PlayPauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                resetPlayback();
            } else {
                start();
            }
            onControllerHidden();
        }
    }

    /**
     * Runs on prepare. Builds the chain SectionSeekBarListener, then ProgressSeekBarListener, then
     * this delegate, so the delegate receives a player position rather than raw progress and
     * seekTo can use it directly. Then computes the video-only maximum from the enabled edit.
     */
    private void initSeekBar(EditProject editInfo) {

        SeekBar.OnSeekBarChangeListener delegate = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo(progress);
                }
                if (userSeekListener != null) {
                    userSeekListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the seeking flag is set, message 2 is removed from
                // progressHandler and the controller stays shown.
                showController(0);
                seeking = true;
                progressHandler.removeMessages(2);
                if (userSeekListener != null) {
                    userSeekListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;

                // Letting go before the end hides the controller later; at the end it stays shown.
                if (seekBar.getProgress() < seekBar.getMax()) {
                    hideAfterDelay();
                } else {
                    showController(0);
                }

                if (userSeekListener != null) {
                    userSeekListener.onStopTrackingTouch(seekBar);
                }
            }
        };
        ProgressSeekBarListener progressSeekBarListener = new ProgressSeekBarListener(delegate);
        SectionSeekBarListener listener = new SectionSeekBarListener(progressSeekBarListener);

        mediaController.setOnSeekBarChangeListener(listener);
        EditProject.SpeedSettings s = editInfo.speedSettings;

        int maxProgress;
        // Speed needs non-empty entries and the flag; otherwise speed is reset to 1 and the mapper
        // cleared, so an earlier speed edit does not linger, and the maximum comes from the trim,
        // else the cut, else the full duration.
        if (s != null && s.entries != null && !s.entries.isEmpty() && testFlag(FLAG_SPEED_RENDER)) {
            speedMapper.setClips(s.entries);
            maxProgress = (int) TimeMapper.toMappedTime(editInfo, getDuration());
        } else {
            setPlaybackSpeed(1f);
            speedMapper.setClips(null);
            if (editInfo.trimRange != null && testFlag(FLAG_TRIM_RENDER)) {
                maxProgress = (int) TimeMapper.keptTimeOfTrim(editInfo.trimRange, null);
            } else if (editInfo.cutRange != null && testFlag(FLAG_REMOVE_RENDER)) {
                maxProgress = (int) TimeMapper.keptTimeOfRemoveMid(editInfo.cutRange, getDuration(), null);
            } else {
                maxProgress = getDuration();
            }
        }
        // setMax adds the intro and outro durations to this video-only maximum.
        totalDuration = maxProgress;
        setMax(totalDuration);
    }

    /**
     * Splits the overall seek bar progress into intro, video and outro parts.
     */
    class SectionSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        SeekBar.OnSeekBarChangeListener delegate;

        SectionSeekBarListener(SeekBar.OnSeekBarChangeListener delegate) {
            this.delegate = delegate;
        }

        /**
         * Ignored until the video has a positive edited duration; without intro and outro,
         * progress passes straight through. Otherwise progress below the intro length goes to the
         * intro, above intro plus video to the outro, and the rest to the video. With intro 3000
         * and video 10000: 1500 sets intro 1500 and passes 0; 8000 passes 5000; 14000 sets outro
         * 1000 and passes 10000; exactly 13000 stays in the video branch.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoSection == null || videoSection.getDuration() <= 0) {
                return;
            }
            if (introSection == null && outroSection == null) {
                delegate.onProgressChanged(seekBar, progress, fromUser);
                return;
            }
            int introStart = 0;
            int introEnd = 0;
            int videoStart = 0;
            int videoEnd = 0;
            // videoEnd starts as the video length and becomes intro plus video when an intro
            // exists; without an intro introEnd stays 0, so the intro branch never matches.
            videoEnd = videoStart = videoSection.getDuration();
            if (introSection != null) {
                introEnd = introStart + introSection.getDuration();
                videoEnd = videoStart + introSection.getDuration();
            }
            int percent = 0;
            if (progress < introEnd) {
                if (introSection != null) {
                    introSection.setProgress(progress);
                }

                if (outroSection != null) {
                    outroSection.setProgress(0);
                }
                // A user drag while anything plays switches playback to the section under the
                // thumb; while paused, everything stays paused.
                if (fromUser) {
                    if (isAnySectionPlaying()) {
                        startSection(introSection);
                    } else {
                        pauseSections();
                    }
                }
            } else if (progress > videoEnd) {
                if (introSection != null) {
                    introSection.setProgress(introEnd);
                }

                if (outroSection != null) {
                    outroSection.setProgress(progress - videoEnd);
                }
                percent = videoEnd - introEnd;
                if (fromUser) {
                    if (isAnySectionPlaying()) {
                        startSection(outroSection);
                    } else {
                        pauseSections();
                    }
                }
            } else {
                if (introSection != null) {
                    introSection.setProgress(introEnd);
                }

                if (outroSection != null) {
                    outroSection.setProgress(0);
                }
                percent = progress - introEnd;
                if (fromUser) {
                    if (isAnySectionPlaying()) {
                        startSection(videoSection);
                    } else {
                        pauseSections();
                    }
                }
            }
            // The downstream listener always sees video-local progress, held at 0 or the video
            // length when the thumb is in the intro or outro.
            delegate.onProgressChanged(seekBar, percent, fromUser);
            mediaController.setPlayState(isAnySectionPlaying());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            delegate.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            delegate.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Middle of the chain: maps video-local progress to a player position before passing it on,
     * and drops changes while no edit is set.
     */
    private class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        SeekBar.OnSeekBarChangeListener delegate;

        ProgressSeekBarListener(SeekBar.OnSeekBarChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (videoEditInfo == null) {
                return;
            }
            int position = mapProgressToPosition(progress);
            delegate.onProgressChanged(seekBar, position, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            delegate.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            delegate.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Adds only if not already present by equals; the other add methods follow the same rule.
     */
    public void addStateListener(ExoVideoPlayer.PlayerStateListener stateListener) {
        if (!stateListeners.contains(stateListener)) {
            stateListeners.add(stateListener);
        }
    }

    public void addPreparedListener(ExoVideoPlayer.OnPreparedListener l) {
        if (!preparedListeners.contains(l)) {
            preparedListeners.add(l);
        }
    }

    public void addCompletionListener(ExoVideoPlayer.OnCompletionListener l) {
        if (!completionListeners.contains(l)) {
            completionListeners.add(l);
        }
    }

    /**
     * The player argument is null when completion comes from the trim end in updateProgress.
     */
    private void notifyCompletion(ExoVideoPlayer mp) {
        if (completionListeners != null) {
            for (ExoVideoPlayer.OnCompletionListener l : completionListeners) {
                l.onCompletion(mp);
            }
        }
    }

    public void addViewSizeListener(DuExoGLVideoView.VideoSizeListener l) {
        if (!viewSizeListeners.contains(l)) {
            viewSizeListeners.add(l);
        }
    }

    public void addErrorListener(ExoVideoPlayer.OnErrorListener l) {
        if (!errorListeners.contains(l)) {
            errorListeners.add(l);
        }
    }

    public void addRenderedListener(ExoVideoPlayer.OnRenderedToSurfaceListener l) {
        if (!renderedListeners.contains(l)) {
            renderedListeners.add(l);
        }
    }

    /**
     * Overlay views share overlayContainer, whose alignment updateOverlayLayout sets from the
     * background state.
     */
    public void addOverlayView(View view) {
        overlayContainer.addView(view);
    }

    public void removeOverlayView(View view) {
        overlayContainer.removeView(view);
    }

    public void addPositionListener(PositionListener l) {
        if (!progressListeners.contains(l)) {
            progressListeners.add(l);
        }
    }

    private void notifyProgressListeners(int currentTime, int duration) {

        if (progressListeners != null) {
            for (PositionListener l : progressListeners) {
                l.onPositionChanged(currentTime, duration);
            }
        }
    }

    public void setMediaControllerVisibility(int visibility) {
        mediaController.setVisibility(visibility);
    }

    /**
     * Stores a single listener, replacing any previous one; the chain built in initSeekBar calls
     * it.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        userSeekListener = listener;
    }

    public void addLayoutChangeListener(LayoutChangeListener l) {
        if (!layoutListeners.contains(l)) {
            layoutListeners.add(l);
        }
    }

    public interface LayoutChangeListener {
        void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    public interface PositionListener {
        void onPositionChanged(int currentTime, int duration);
    }

    private void setFlags(int flags) {
        this.flags = flags;
    }

    private boolean testFlag(final int flag) {
        return (this.flags & flag) == flag;
    }

    public IntroOutroTemplateContainer getIntroAndOutroContainer() {
        return introOutroContainer;
    }

    /**
     * updateSectionsPosition and the video paths of updateSectionPlayback expect a non-null value
     * here.
     */
    public void setVideoSection(PlaybackTimer timer) {
        videoSection = timer;
    }

    /**
     * Clearing detaches the old timer's listener. A new timer reports each tick to the controller
     * with the video at 0, so the bar shows intro progress only, and on finishing pauses itself
     * and starts the video. setMax then adds the new duration to the stored video maximum.
     */
    public void setIntroSection(final HandlerPlaybackTimer timer) {
        if (timer == null && introSection != null) {
            introSection.setListener(null);
        }

        if (timer != null) {
            timer.setListener(new PlaybackTimer.TimerListener() {
                @Override
                public void onProgress(int progress) {
                    int duration = 0;
                    if (videoSection != null) {
                        duration = videoSection.getDuration();
                    }
                    VideoRenderPlayer.this.notifyProgress(0, duration, 0);
                }

                @Override
                public void onFinish() {
                    if (introSection != null) {
                        introSection.reset();
                    }
                    if (videoSection != null) {
                        videoSection.start();
                    }
                }
            });
        }
        introSection = timer;
        setMax(totalDuration);
    }

    /**
     * Outro ticks report the video as complete, so the bar shows intro plus video plus outro
     * progress; on finish the outro is reset and the button shows paused, leaving playback
     * stopped.
     */
    public void setOutroSection(HandlerPlaybackTimer timer) {
        if (timer == null && outroSection != null) {
            outroSection.setListener(null);
        }
        if (timer != null) {
            timer.setListener(new PlaybackTimer.TimerListener() {
                @Override
                public void onProgress(int progress) {
                    int duration = 0;
                    if (videoSection != null) {
                        duration = videoSection.getDuration();
                    }
                    VideoRenderPlayer.this.notifyProgress(duration, duration, 0);
                }

                @Override
                public void onFinish() {
                    outroSection.reset();
                    mediaController.setPlayState(false);
                }
            });

        }
        outroSection = timer;
        setMax(totalDuration);
    }

    /**
     * Starts the target and pauses the others; the video is started or paused only when its
     * running state must change, since those calls reach the player.
     */
    private void startSection(PlaybackTimer target) {
        if (introSection != null) {
            if (introSection == target) {
                introSection.start();
            } else {
                introSection.reset();
            }
        }
        if (outroSection != null) {
            if (outroSection == target) {
                outroSection.start();
            } else {
                outroSection.reset();
            }
        }
        if (videoSection != null) {
            if (videoSection == target) {
                if (!videoSection.isRunning()) {
                    videoSection.start();
                }
            } else {
                if (videoSection.isRunning()) {
                    videoSection.reset();
                }
            }
        }
    }

    /**
     * The maximum spans the whole timeline: video 10000 with intro 3000 and outro 2000 gives
     * 15000.
     */
    public void setMax(int progress) {
        int maxProgress = progress;
        if (introSection != null) {
            maxProgress += introSection.getDuration();
        }
        if (outroSection != null) {
            maxProgress += outroSection.getDuration();
        }
        if (mediaController != null) {
            mediaController.setMax(maxProgress);
        }
    }

    @Override
    protected int getUpdatePlayTime() {
        return 20;
    }

    /**
     * Keys not in renderMap are ignored.
     */
    public void enableRenders(String... renderKeys) {
        for (String key : renderKeys) {
            BaseRenderer r = renderMap.get(key);
            if (r != null) {
                r.setEnabled(true);
            }
        }
    }

    /**
     * Created by the subclass in the constructor after initRenders; the timer listeners and
     * updateSectionPlayback use it without a null check.
     */
    protected BaseEditController mediaController;
    /**
     * Created empty by this initializer, then replaced in initRenders; onPrepared binds and
     * releaseAll releases every entry.
     */
    private Map<String, BaseRenderer> renderMap = new HashMap<>();
}
