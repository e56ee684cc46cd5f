/*
 * Lets the user place background-music clips on a timeline strip under the video being edited,
 * trim them in a dialog, preview the result and save them into the shared edit project. onCreate
 * loads the project from ProjectManager, then initPlayer ties a BgmPlayer to the video player's
 * position, state and completion callbacks, and setupViews wires the snippet seek bar.
 * isValidVideo reads the file's duration and audio flag before onPlayerPrepared, on first load,
 * builds thumbnails and turns saved clips back into snippets. Clips live in musicList keyed by
 * snippet id, with times stored in edit time; the seek bar works in the time returned by
 * toPlayerTime. Saving writes the clips back sorted by start.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.picture.picker.MusicPickerActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.AudioItem;
import com.dorvito.screen.recorder.main.player.audio.AudioPlayer;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditReporter;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.player.BgmPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners;
import com.dorvito.screen.recorder.main.videos.edit.ui.TimelineDecoration;
import com.dorvito.screen.recorder.media.VideoFrameGrabber;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddBGMusicActivity extends BaseVideoEditActivity implements View.OnClickListener {

    private static final String TAG = "AddBGMusicActivity";

    private View musicInfoContainer;
    private ImageView deleteButton;
    private TextView mp3NameText;
    private TextView leftButton;

    private SnippetSeekBarContainer snippetSeekBar;
    private TextView timeText;
    private TextView previewButton;
    private TextView leftTimeText;
    private TextView rightTimeText;

    /**
     * Master volume scale given to player.setVolume and to both dialogs and saved into
     * musicTrack.volume; it keeps 1 when the project had no music track.
     */
    private float volume = 1f;

    /**
     * Project obtained in onCreate; its musicTrack is never null after onCreate, so later code
     * dereferences it freely.
     */
    private EditProject editData;

    /**
     * Clips keyed by the id that addSnippet or addSnippetAtCenter returned for their snippet; each
     * clip's id equals its key, and its start and end are in edit time.
     */
    private final LongSparseArray<EditProject.MusicClip> musicList = new LongSparseArray<>();
    /**
     * Snippet at the seek bar's center, or null; it decides whether the left button edits a clip
     * or opens the picker.
     */
    private SnippetSeekBarListeners.Snippet selectedSnippet;
    private BgmPlayer musicPlayer;
    /**
     * Set by loadAudioMetadata; it drives the volume button's visibility and is passed to
     * BgmDialog.
     */
    private boolean hasAudio;
    /**
     * Renders enabled on the edit player; previewMusic copies this list and appends "BGMRender",
     * which is not enabled here.
     */
    private String[] renderNames = {
            "SubtitleRender",
            "BackgroundRender",
            "CropRender",
            "RotateRender",
            "PictureRender"
    };

    /**
     * Overlaid on the player; it is visible only while the video has audio and no music clip
     * exists.
     */
    private ImageView volumeButton;

    /**
     * Last playbackState reported by the state listener; the position listener drives
     * musicPlayer.playAt only while it is 4.
     */
    private int playState = 1;
    /**
     * Created in isValidVideo, decoder set up in onPlayerPrepared, read on the thumbnail thread.
     */
    private VideoFrameGrabber frameExtractor;
    /**
     * Duration metadata of the file at the video path in ms; it stays 0 if reading the metadata
     * fails.
     */
    private long audioDuration = 0;
    /**
     * Seek bar length and clamp bound for toPlayerTime, derived from audioDuration in
     * updateVideoDuration.
     */
    private long videoDuration = 0;

    /**
     * Ensures thumbnails and saved clips are set up only on the first onPlayerPrepared call.
     */
    private boolean firstLoad = true;
    private BgmDialog musicDialog;
    /**
     * Runs thumbnail extraction off the UI thread; its looper is quit in onDestroy.
     */
    private MusicImageHandler imageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have finished the activity; returning skips all project and
        // view setup.
        if (isFinishing()) {
            return;
        }
        editData = ProjectManager.getProject();
        // A missing track is replaced by an empty one, so every later access to musicTrack is safe
        // from null and volume keeps its default 1.
        if (editData.musicTrack != null) {
            volume = editData.musicTrack.volume;
        } else {
            editData.musicTrack = new EditProject.MusicTrack();
        }

        setToolLayout(R.layout.durec_video_edit_add_music_layout);
        initPlayer();
        setupViews();
        setAutoApply(false);
    }

    @Override
    protected void onPlayerAttached(final VideoEditPlayer player) {
        // Only these renders run while editing; background music here is played by musicPlayer
        // rather than rendered.
        player.enableRenders(renderNames);
    }

    private void setupViews() {
        snippetSeekBar = findViewById(R.id.durec_music_snippetbar_container);
        snippetSeekBar.setNeedOccupyChecker(true);
        snippetSeekBar.setCenterSnippetListener(new SnippetSeekBarListeners.CenterSnippetListener() {
            @Override
            public void onSnippetSelected(SnippetSeekBarListeners.Snippet snippet) {
                // Selection changes only refresh the button label and clip info; playback is
                // untouched.
                selectedSnippet = snippet;
                refreshControls();
            }

            @Override
            public void onSnippetDeselected(SnippetSeekBarListeners.Snippet snippet) {
                selectedSnippet = null;
                refreshControls();
            }

            @Override
            public void onSnippetChanged(SnippetSeekBarListeners.Snippet snippet) {

            }
        });
        snippetSeekBar.setCenterValueChangeListener(new SnippetSeekBarListeners.CenterValueListener() {
            @Override
            public void onCenterValueChanged(long progress) {
                // Center progress is in seek-bar time, so it is converted to edit time before
                // seeking both the video and the music, keeping them aligned.
                long realSeekTime = toEditTime(progress);
                seekTo((int) realSeekTime);
                musicPlayer.seekTo((int) realSeekTime);
                timeText.setText(RangeSeekBarContainer.formatTime(progress, videoDuration));
            }
        });
        snippetSeekBar.setSlideListener(new SnippetSeekBarListeners.SlideListener() {
            private long lastSlideTime = 0;

            @Override
            public void onSlide(int which, long progress) {
                // Throttles label updates to one per 100 ms; onSlideEnd resets lastSlideTime to 0
                // so the first update of the next drag always passes.
                if ((System.currentTimeMillis() - lastSlideTime) >= 100) {
                    lastSlideTime = System.currentTimeMillis();
                    // 1 updates the left time label and 2 the right; any other value updates
                    // neither.
                    if (which == 1) {
                        if (leftTimeText.getVisibility() == View.GONE) {
                            leftTimeText.setVisibility(View.VISIBLE);
                        }
                        leftTimeText.setText(RangeSeekBarContainer.formatTime(progress, videoDuration));
                    } else if (which == 2) {
                        if (rightTimeText.getVisibility() == View.GONE) {
                            rightTimeText.setVisibility(View.VISIBLE);
                        }
                        rightTimeText.setText(RangeSeekBarContainer.formatTime(progress, videoDuration));
                    }
                }
            }

            @Override
            public void onSlideStart(int which) {
            }

            @Override
            public void onSlideEnd(int which) {
                // Every drag ends with the music resynced to the video position.
                musicPlayer.seekTo(getPlayer().getCurrentPosition());
                // which 0 is reported as a video slide; any other value writes the selected
                // snippet's new bounds back into its clip in edit time.
                if (which == 0) {
                    TrimDetailsReport.reportVideoSlide("music");
                } else {
                    if (selectedSnippet != null) {
                        EditProject.MusicClip musicClip = musicList.get(selectedSnippet.id);
                        if (musicClip != null) {
                            musicClip.startTime = toEditTime(selectedSnippet.start);
                            musicClip.endTime = toEditTime(selectedSnippet.end);
                        }
                    }
                    TrimDetailsReport.reportMusicVideoSlider();
                }
                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);
                lastSlideTime = 0;
            }
        });
        snippetSeekBar.setSizes(getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_listeners),
                getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_event_manager),
                getResources().getDimensionPixelSize(com.calrevel.R.dimen.tag_transition_group));
        timeText = findViewById(R.id.durec_music_snippetbar_time);
        leftTimeText = findViewById(R.id.durec_music_snippetbar_left_time);
        rightTimeText = findViewById(R.id.durec_music_snippetbar_right_time);

        musicInfoContainer = findViewById(R.id.add_music_info_container);
        mp3NameText = findViewById(R.id.add_music_mp3_name);
        deleteButton = findViewById(R.id.add_music_delete_mp3);
        deleteButton.setOnClickListener(this);
        leftButton = findViewById(R.id.add_music_left_btn);
        leftButton.setOnClickListener(this);
        previewButton = findViewById(R.id.add_music_preview_btn);
        previewButton.setOnClickListener(this);
        // Sets the initial state with nothing selected: add label, empty name, hidden info
        // container.
        refreshControls();
    }

    private void initPlayer() {
        musicPlayer = new BgmPlayer();
        musicPlayer.setProject(editData);
        // Starts with the project's saved clips; the state listener replaces them with
        // sortedMusicList on every move into play.
        musicPlayer.setClips(editData.musicTrack.clips);
        final VideoEditPlayer player = getPlayer();
        musicPlayer.setErrorListener(new AudioPlayer.ErrorListener() {
            @Override
            public void onPlayError(AudioPlayer audioPlayer, Exception e) {
                // The error may arrive off the UI thread, so the toast, stopping the music and
                // resetting video playback are posted to it.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.durec_play_audio_error);
                        musicPlayer.stop();
                        player.resetPlayback();
                    }
                });
            }
        });
        player.addPositionListener(new VideoRenderPlayer.PositionListener() {
            @Override
            public void onPositionChanged(int playbackPosition, int videoDuration) {
                // Player position is mapped to clamped seek-bar time so the center marker and time
                // label follow playback.
                long time = toPlayerTime(playbackPosition);
                timeText.setText(RangeSeekBarContainer.formatTime(time, AddBGMusicActivity.this.videoDuration));
                snippetSeekBar.setSnippetSeekBarCenterValue(time);
                if (player.isVideoPlaying() && playState == 4) {
                    // Music is started or kept at the raw player position, the same time domain
                    // the seek listeners pass to musicPlayer.seekTo.
                    musicPlayer.playAt(playbackPosition);
                }
            }
        });
        player.addStateListener(new ExoVideoPlayer.PlayerStateListener() {

            boolean pendingRestart = false;
            boolean lastPlayWhenReady = false;

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState, int fromType) {
                playState = playbackState;
                // Pausing the video pauses the music; a switch from not-playing to play-when-ready
                // reloads the clips in start order, so clips added or moved while paused are
                // picked up, then applies the volume and seeks the music to the video.
                if (!playWhenReady) {
                    musicPlayer.pause();
                } else if (!lastPlayWhenReady) {
                    musicPlayer.setClips(sortedMusicList());
                    player.setVolume(volume);
                    musicPlayer.seekTo(player.getCurrentPosition());
                }
                // State 3 pauses the music and sets pendingRestart; the next state 4 reseeks the
                // music to the current video position and clears it.
                if (playbackState == 3) {
                    pendingRestart = true;
                    musicPlayer.pause();
                }
                if (pendingRestart && playbackState == 4) {
                    pendingRestart = false;
                    musicPlayer.seekTo(player.getCurrentPosition());
                }
                lastPlayWhenReady = playWhenReady;
            }
        });
        player.addCompletionListener(new ExoVideoPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoVideoPlayer exoVideoPlayer) {
                musicPlayer.stop();
            }
        });

        // Built in code and added inside the player view with 13.33 dp padding; -2 is WRAP_CONTENT
        // for both sides.
        volumeButton = new ImageView(this);
        int padding = dpToPx(13.33f);
        volumeButton.setPadding(padding, padding, padding, padding);
        volumeButton.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        volumeButton.setImageResource(R.drawable.durec_volume_btn_selector);
        volumeButton.setVisibility(View.GONE);
        volumeButton.setOnClickListener(this);

        player.addView(volumeButton);
    }

    /**
     * Reads duration and audio presence from the file's metadata.
     */
    public void loadAudioMetadata(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Any RuntimeException, such as setDataSource failing or parseLong on a null
                // duration, is swallowed, leaving audioDuration and hasAudio unchanged; hasAudio
                // is only updated after the duration parses.
                retriever.setDataSource(videoPath);
                audioDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                String tmp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                hasAudio = tmp != null;
            } catch (RuntimeException e) {

            }
        } finally {
            // The retriever is released on every path, and errors from release are ignored.
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected boolean isValidVideo(String videoPath) {
        // Metadata must be read first because updateVideoDuration depends on audioDuration.
        loadAudioMetadata(videoPath);
        updateVideoDuration();
        try {
            // Only an IOException from setting the path makes the video invalid; the grabber is
            // released here, and onPlayerPrepared later calls setupDecoder on it.
            prepareFrameExtractor(videoPath);
            if (frameExtractor != null) {
                frameExtractor.release();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void updateVideoDuration() {
        // Maps the raw file duration through TimeMapper.toMappedTime; the result sizes the seek
        // bar and bounds toPlayerTime.
        videoDuration = TimeMapper.toMappedTime(editData, audioDuration);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        if (frameExtractor != null) {
            // Runs on every prepare, not only the first.
            frameExtractor.setupDecoder();
        }
        if (firstLoad) {
            // initThumbnails sets the seek bar duration and builds it, which must happen before
            // restoreMusicTracks checks and adds snippet ranges.
            initThumbnails();
            restoreMusicTracks();
            // The volume button appears only if the video has audio and no saved clip was
            // restored.
            volumeButton.setVisibility((hasAudio && musicList.size() <= 0) ? View.VISIBLE : View.GONE);
            firstLoad = false;
        }
        refreshControls();
        snippetSeekBar.refresh();
    }

    /**
     * Rebuilds snippets and musicList from the saved clips, each under the id of its new snippet.
     */
    private void restoreMusicTracks() {
        if (editData.musicTrack.clips != null) {
            for (EditProject.MusicClip musicClip : editData.musicTrack.clips) {
                long editStart = musicClip.startTime;
                long editEnd = musicClip.endTime;
                // toPlayerTime already clamps to 0..videoDuration, so a clip mapping entirely to 0
                // gives end 0 and is skipped.
                long start = toPlayerTime(editStart);
                long end = toPlayerTime(editEnd);
                if (end <= 0 || start >= videoDuration) {
                    // Skip invalid music clips
                    continue;
                }
                if (start < 0) {
                    start = 0;
                }
                if (end > videoDuration) {
                    end = videoDuration;
                }
                // A clip overlapping an already placed snippet is skipped, so it never reaches
                // musicList and is dropped on save.
                if (!snippetSeekBar.isRangeAvailable(start, end - start)) {
                    continue;
                }
                long centerPosition = snippetSeekBar.addSnippet(start, end - start);
                // The rebuilt clip keeps its original edit-time bounds and source trim; only the
                // snippet uses the clamped values.
                addMusic(centerPosition, musicClip.path, musicClip.name,
                        (int) musicClip.sourceStart,
                        (int) musicClip.sourceEnd,
                        musicClip.volume,
                        (int) musicClip.startTime,
                        (int) musicClip.endTime,
                        musicClip.loop);
            }
        }
    }

    private void prepareFrameExtractor(String videoPath) throws IOException {
        frameExtractor = new VideoFrameGrabber();
        // Thumbnail width is capped by a dimension resource; setPath may throw IOException.
        int maxSmallWidth = getResources().getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        frameExtractor.setGrabMaxSmallWidth(maxSmallWidth);
        frameExtractor.setPath(videoPath);
    }


    public void initThumbnails() {
        // Thumbnails are decoded on this dedicated thread through imageHandler.
        HandlerThread handlerThread = new HandlerThread("MusicImageGetHandler");
        handlerThread.start();
        imageHandler = new MusicImageHandler(handlerThread.getLooper());
        snippetSeekBar.setDuration(videoDuration);
        snippetSeekBar.setDecoration(new TimelineDecoration.ThumbnailDecorator() {
            @Override
            public int getThumbnailCount() {
                // One thumbnail per 2000 ms, rounded up: a 9500 ms video gives ceil(4.75) = 5.
                return (int) Math.ceil(videoDuration * 1f / 2000);
            }

            @Override
            public void onBindThumbnail(TimelineDecoration.ThumbnailHolder holder, int requestCode) {
                // A recycled holder drops its old request and any queued request for the new code,
                // so only the latest fetch per position stays pending.
                imageHandler.removeMessages(holder.position);
                holder.position = requestCode;
                imageHandler.removeMessages(requestCode);
                // what is the thumbnail position, obj the holder, and arg1 the total count used to
                // spread times.
                Message message = imageHandler.obtainMessage(requestCode, holder);
                message.arg1 = getThumbnailCount();
                message.sendToTarget();
            }
        });
        snippetSeekBar.build();
    }

    /**
     * Copies the clips and orders them by start time, ascending.
     */
    private List<EditProject.MusicClip> sortedMusicList() {
        List<EditProject.MusicClip> musicClips = new ArrayList<>();
        for (int i = 0; i < musicList.size(); i++) {
            musicClips.add(musicList.valueAt(i));
        }
        Collections.sort(musicClips, new Comparator<EditProject.MusicClip>() {
            @Override
            public int compare(EditProject.MusicClip o1, EditProject.MusicClip o2) {
                // The long difference is clamped to -1..1 before the int cast, so large gaps
                // cannot overflow: 5000 minus 2000 gives 1.
                long value = o1.startTime - o2.startTime;
                long max = Math.max(Math.min(value, 1), -1);
                return (int) max;
            }
        });
        return musicClips;
    }

    @Override
    public void onClick(View view) {
        if (view == deleteButton) {
            onDeleteClick();
        } else if (view == leftButton) {
            if (selectedSnippet != null) {
                onLeftButtonClick();
            } else {
                openMusicPicker();
            }
        } else if (view == previewButton) {
            previewMusic();
        } else if (view == volumeButton) {
            onVolumeClick();
        }
    }

    private void onVolumeClick() {
        // Playback is paused before the dialog opens.
        pausePlayback();
        showVolumeDialog();
    }

    private void onDeleteClick() {
        if (selectedSnippet != null) {
            // Only the selected clip is removed; with nothing selected this just pauses and
            // reports.
            removeMusic(selectedSnippet.id);
        }
        pausePlayback();
        // With no clips left, the volume button returns if the video has audio.
        if (musicList.size() == 0) {
            getPlayer();
            volumeButton.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        }
        TrimDetailsReport.reportMusicDelete();
    }

    private void onLeftButtonClick() {
        pausePlayback();
        EditProject.MusicClip musicClip = musicList.get(selectedSnippet.id);
        if (musicClip != null) {
            // The editor's limit runs from the clip's left edge to the next clip's start or the
            // video end: start 3000 with the next clip at 8000 gives 5000.
            int left = (int) selectedSnippet.start;
            int maxRight = getMaxRightBound(selectedSnippet.id, left);
            int duration = maxRight - left;
            showMusicEditor(selectedSnippet.id, duration, musicClip);
        }
    }

    private void openMusicPicker() {
        pausePlayback();
        // At least 1000 ms of free timeline is needed before the picker opens; request code 1000
        // is matched in onActivityResult.
        if (!snippetSeekBar.hasSpaceFor(1000)) {
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        TrimDetailsReport.reportAddMusic();
        Intent intent = new Intent(this, MusicPickerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first picked item is used.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<AudioItem> list = data.getParcelableArrayListExtra(
                        "SELECTED_MEDIAS");
                if (list != null && list.size() > 0) {
                    AudioItem audioItem = list.get(0);
                    addPickedMusic(audioItem);
                    VideoEditReporter.reportSelectMusicByNotFindMsgSuccess();
                }
            }
        } else if (requestCode == 1) {
            // Request code 1 returning RESULT_OK saves the project and finishes.
            if (resultCode == RESULT_OK) {
                saveAndFinish();
            }
        }
    }

    private void addPickedMusic(AudioItem audio) {
        volumeButton.setVisibility(View.GONE);
        // Without 1000 ms of free space, the pick is ignored silently.
        if (snippetSeekBar.hasSpaceFor(1000)) {
            // The snippet is centered and sized from the audio duration; the bar's actual start
            // and end are read back.
            long center = snippetSeekBar.addSnippetAtCenter(audio.getDuration());
            SnippetSeekBarListeners.Snippet snippet = snippetSeekBar.getSnippet(center);
            int leftProgress = (int) snippet.start;
            int rightProgress = (int) snippet.end;
            int maxRightProgress = getMaxRightBound(center, leftProgress);
            int maxPreviewTime = maxRightProgress - leftProgress;
            // When the free span exceeds the audio length, the clip is set to loop and stretched
            // to the bound: audio 4000, left 2000, next clip at 10000 gives span 8000, so loop is
            // set and right becomes 10000.
            if (maxPreviewTime > (int) audio.getDuration()) {
                rightProgress = maxRightProgress;
            }
            boolean ql = maxPreviewTime > (int) audio.getDuration();
            addMusic(center, audio.getName(), audio.getAlbumArt(), 0, (int) audio.getDuration(), 1f,
                    (int) toEditTime(leftProgress), (int) toEditTime(rightProgress), ql);
            if (ql) {
                snippetSeekBar.updateSnippet(center, leftProgress, rightProgress);
            }
            refreshControls();
            if (DebugConfig.DEBUG) {
                Logger.log(TAG, "leftProgress:" + leftProgress);
                Logger.log(TAG, "maxRightProgress:" + maxRightProgress);
                Logger.log(TAG, "maxPreviewTime:" + maxPreviewTime);
            }
            // The editor opens right away with the free span as its maximum.
            showMusicEditor(center, maxPreviewTime, musicList.get(center));
        }
    }

    /**
     * Returns the start of the nearest other clip that begins after the given progress,
     * or the video duration if there is none.
     */
    private int getMaxRightBound(long positionToIgnore, int prepareRightProgress) {
        // Starts at the video end and shrinks to the smallest start that lies strictly after
        // prepareRightProgress, so a clip starting exactly there does not bound it.
        long maxRightProgress = videoDuration;
        for (int i = 0; i < musicList.size(); i++) {
            if (positionToIgnore != musicList.keyAt(i)) {
                EditProject.MusicClip musicClip = musicList.valueAt(i);
                // Clip starts are in edit time and converted to seek-bar time before comparing.
                int currLeft = (int) toPlayerTime(musicClip.startTime);
                if (currLeft > prepareRightProgress) {
                    maxRightProgress = Math.min(maxRightProgress, currLeft);
                }
            }
        }
        return (int) maxRightProgress;
    }

    public void showVolumeDialog() {
        VolumeDialog volumeDialog = new VolumeDialog(this, getVideoPath(), volume, new VolumeDialog.OnVolumeChangeListener() {
            @Override
            public void onVolumeChanged(float volumeScale) {
                // The volume updates live while the dialog is open; cancelling only shows the
                // error toast.
                volume = volumeScale;
            }

            @Override
            public void onDismissed() {
                refreshControls();
            }

            @Override
            public void onCancelled() {
                ToastUtils.show(R.string.durec_play_audio_error);
            }
        });
        volumeDialog.show();
    }

    private void showMusicEditor(final long position, final int maxDuration, final EditProject.MusicClip musicClip) {
        musicDialog = new BgmDialog(this, getVideoPath(), volume,
                editData.speedSettings != null ? editData.speedSettings.entries : null,
                hasAudio, maxDuration, musicClip, new BgmDialog.OnBgmChangeListener() {
            @Override
            public void onConfirmed(float volumeScale, float audioVolume, boolean loop,
                                    Pair<Integer, Integer> trimTime) {
                volume = volumeScale;
                // The left edge stays at the clip's current start; the length is the trimmed
                // source span, capped by maxDuration, or exactly maxDuration when looping.
                int left = (int) toPlayerTime(musicClip.startTime);
                int right = trimTime.second - trimTime.first + left;
                if (loop) {
                    right = left + maxDuration;
                } else {
                    // Example: start 2000, trim 1000..7000 and limit 5000 give min(8000, 7000) =
                    // 7000.
                    right = Math.min(right, left + maxDuration);
                }
                snippetSeekBar.updateSnippet(position, left, right);

                long editLeft = toEditTime(left);
                long editRight = toEditTime(right);
                // volumeScale becomes the master volume; audioVolume is stored on the clip.
                updateMusic(position, trimTime.first, trimTime.second,
                        (int) editLeft, (int) editRight, audioVolume, loop);
            }

            @Override
            public void onDismissed(boolean loop) {
                TrimDetailsReport.reportLoopMusic(loop);
            }

            @Override
            public void onCancelled() {
                // Cancelling removes the clip, which undoes a clip that was just picked.
                removeMusic(position);
                ToastUtils.show(R.string.durec_play_audio_error);
            }
        });
        musicDialog.show();
    }

    private void refreshControls() {
        // The edit label and clip name appear only when the centered snippet has a clip; otherwise
        // the add label shows and the container becomes INVISIBLE, keeping its space.
        if (selectedSnippet != null) {
            EditProject.MusicClip musicClip = musicList.get(selectedSnippet.id);
            if (musicClip != null) {
                leftButton.setText(appstacks.message.R.string.ThemeOverlay_MaterialComponents_Dialog_Alert);
                mp3NameText.setText(musicClip.name);
                musicInfoContainer.setVisibility(View.VISIBLE);
            } else {
                leftButton.setText(appstacks.message.R.string.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog);
                mp3NameText.setText("");
                musicInfoContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            leftButton.setText(appstacks.message.R.string.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog);
            mp3NameText.setText("");
            musicInfoContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void removeMusic(long uiPosition) {
        // The map entry and the snippet are removed together, and the selection is cleared.
        musicList.remove(uiPosition);
        snippetSeekBar.removeSnippet(uiPosition);
        selectedSnippet = null;
        refreshControls();
    }

    private void addMusic(long uiPosition, String path, String name, int sourceStart, int sourceEnd,
                          float volume, int editStart, int editEnd, boolean loop) {
        EditProject.MusicClip musicClip = new EditProject.MusicClip();
        // Putting under an existing key replaces that clip.
        musicClip.id = uiPosition;
        musicClip.name = name;
        musicClip.path = path;
        musicClip.sourceStart = sourceStart;
        musicClip.sourceEnd = sourceEnd;
        musicClip.volume = volume;
        musicClip.loop = loop;
        musicClip.startTime = editStart;
        musicClip.endTime = editEnd;

        musicList.put(uiPosition, musicClip);
        Logger.log(TAG, "addMusicToList:" + musicClip.toString());
    }

    private void updateMusic(long uiPosition, int sourceStart, int sourceEnd,
                             int editStart, int editEnd, float volume, boolean loop) {
        // Does nothing for an unknown key; name and path are left unchanged.
        EditProject.MusicClip musicClip = musicList.get(uiPosition);
        if (musicClip != null) {
            musicClip.sourceStart = sourceStart;
            musicClip.sourceEnd = sourceEnd;
            musicClip.volume = volume;
            musicClip.loop = loop;
            musicClip.startTime = editStart;
            musicClip.endTime = editEnd;
            Logger.log(TAG, "updateMusic" + musicClip.toString());
        }
    }

    private void previewMusic() {
        // Builds the music track the same way saveAndFinish does, but does not save or finish.
        EditProject editData = ProjectManager.getProject();
        if (editData.musicTrack == null) {
            editData.musicTrack = new EditProject.MusicTrack();
        }
        if (musicList.size() > 0) {
            editData.musicTrack.clips = sortedMusicList();
        } else {
            editData.musicTrack.clips = null;
        }
        editData.musicTrack.volume = volume;

        // The preview also enables BGMRender so the music is rendered into it.
        String[] previewRenders = Arrays.copyOf(renderNames, renderNames.length + 1);
        previewRenders[renderNames.length] = "BGMRender";

        VideoEditPreviewActivity.start(this, editData, previewRenders,
                1, "addMusic", 14);
        TrimDetailsReport.reportPreviewVideo("music");
    }

    @Override
    protected void onSaveClicked() {
        saveAndFinish();
        TrimDetailsReport.reportConfirmVideo("music_edit");
    }

    private void saveAndFinish() {
        // An empty list is stored as null; shouldConfirmExit treats a null clip list as no music.
        if (musicList.size() > 0) {
            editData.musicTrack.clips = sortedMusicList();
        } else {
            editData.musicTrack.clips = null;
        }
        editData.musicTrack.volume = volume;
        ProjectManager.saveProject(editData);
        finish();
    }

    @Override
    protected boolean shouldConfirmExit() {
        // Returns true when the volume, clip count or any clip, compared in start order with
        // equals, differs from the project's stored track.
        if (editData.musicTrack.volume != volume) {
            Logger.log(TAG, "audio volume different\n");
            Logger.log(TAG, "ori:" + editData.musicTrack.volume + "\n");
            Logger.log(TAG, "new:" + volume + "\n");
            return true;
        }
        if (editData.musicTrack.clips != null) {
            if (editData.musicTrack.clips.size() != musicList.size()) {
                Logger.log(TAG, "music size different\n");
                Logger.log(TAG, "ori:" + editData.musicTrack.clips.size() + "\n");
                Logger.log(TAG, "new:" + musicList.size() + "\n");
                return true;
            } else {
                List<EditProject.MusicClip> oriList = editData.musicTrack.clips;
                List<EditProject.MusicClip> sort = sortedMusicList();
                for (int i = 0; i < sort.size(); i++) {
                    if (!oriList.get(i).equals(sort.get(i))) {
                        Logger.log(TAG, "music content different\n");
                        Logger.log(TAG, "ori:" + oriList.get(i).toString() + "\n");
                        Logger.log(TAG, "new:" + sort.get(i).toString() + "\n");
                        return true;
                    }
                }
            }
        } else {
            if (musicList.size() > 0) {
                Logger.log(TAG, "add music different\n");
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen resets the dialog, releases the grabber and stops music.
        if (musicDialog != null) {
            musicDialog.reset();
        }
        if (frameExtractor != null) {
            frameExtractor.release();
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (frameExtractor != null) {
            frameExtractor.releaseThumbGrabber();
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        if (imageHandler != null) {
            // quitSafely handles messages already due and drops later ones, ending the thumbnail
            // thread.
            imageHandler.getLooper().quitSafely();
        }
    }

    private int dpToPx(float originPX) {
        // Converts dp to pixels using the screen density, rounded.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, originPX, getResources().getDisplayMetrics()));
    }

    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, AddBGMusicActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        // NEW_TASK lets this start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Maps an edit-time position to seek-bar time through TimeMapper.toSourceTime, clamped to
     * 0..videoDuration; without a project, it returns the input.
     */
    private long toPlayerTime(long playerPosition) {
        if (editData == null) {
            return playerPosition;
        }
        long realTime = TimeMapper.toSourceTime(editData, playerPosition);
        if (realTime < 0) {
            realTime = 0;
        }
        if (realTime > videoDuration) {
            realTime = videoDuration;
        }
        return realTime;
    }

    /**
     * Reverse mapping, with no clamping.
     */
    private long toEditTime(long realTime) {
        if (editData == null) {
            return realTime;
        }
        return TimeMapper.toEditedTime(editData, realTime);
    }

    @Override
    public String getActivityAlias() {
        return "\u6dfb\u52a0\u80cc\u666f\u97f3\u4e50\u9875\u9762";
    }

    @Override
    protected int getTitleRes() {
        return appstacks.message.R.string.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog;
    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }

    private class MusicImageHandler extends Handler {
        /**
         * Runs on the thumbnail thread's looper.
         */
        MusicImageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            final TimelineDecoration.ThumbnailHolder holder = (TimelineDecoration.ThumbnailHolder) msg.obj;
            int total = msg.arg1;
            // frameExtractor is read once; when it is null, no thumbnail is produced.
            VideoFrameGrabber grabber = frameExtractor;
            if (grabber == null) {
                return;
            }
            // Positions start at 1: duration 10000, total 5 and what 3 give 4000 ms, which is
            // mapped to edit time and multiplied by 1000 for the grabber.
            int progressMs = (int) ((videoDuration * (what - 1)) / total);
            long realTime = toEditTime(progressMs);
            final Bitmap bitmap = grabber.getThumbnailBitmapAt(realTime * 1000L, false);
            if (bitmap == null) {
                return;
            }

            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bitmap is set only if the holder still shows this position, so a
                    // recycled holder keeps its newer image.
                    if (holder.getAdapterPosition() == what) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
