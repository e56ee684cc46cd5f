/*
 * Lets the user place still pictures over a video for chosen time ranges, keeping a snippet seek
 * bar, a picture overlay controller and the edit player in step. Clip times in the shared
 * EditProject are kept in player time, while the snippet bar works in timeline time;
 * toTimelineTime and toPlayerTime convert between them through TimeMapper. On the first player
 * prepare, thumbnails are set up on a background HandlerThread and the project's stored image
 * clips are checked and placed on the bar. Saving or previewing rebuilds the clip list from the
 * bar's snippets, sorted by start time, and writes it back into the project.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.picture.picker.util.FontFileManager;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditReporter;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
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
import java.util.List;

/**
 * Show add picture activity
 */

public class AddPictureActivity extends BaseVideoEditActivity implements View.OnClickListener {
    /**
     * Handler on a dedicated background thread that grabs timeline thumbnails; created once in
     * resetView, and its looper is quit in onDestroy.
     */
    private ThumbnailHandler thumbnailHandler;
    private TextView addButton;
    private View previewButton;
    private SnippetSeekBarContainer snippetBar;
    private TextView timeLabel;
    private TextView leftTimeLabel, rightTimeLabel;
    private PictureWallController snippetEditor;
    /**
     * Frame grabber built by isValidVideo, given a decoder in onPlayerPrepared and released in
     * onPause; the thumbnail thread reads it too.
     */
    private VideoFrameGrabber renderer;
    private EditProject editData;
    /**
     * False until the player reports a rendered frame; while false, centre-snippet selection on
     * the bar does not select pictures in the overlay. Reset in onPause.
     */
    private boolean snippetsApplied = false;
    /**
     * Renders enabled on the edit player; the preview uses a copy of this list with PictureRender
     * appended.
     */
    private String[] renderNames = new String[]{
            "BGMRender",
            "BackgroundRender",
            "CropRender",
            "RotateRender",
    };
    /**
     * Makes thumbnail setup and loading of stored clips happen on the first prepare only, while
     * the duration is refreshed on every prepare.
     */
    private boolean firstLoad = true;
    private long videoDuration = 0;
    /**
     * Mapped length of the video, used as the bar's length and as the clamp bound for timeline
     * times.
     */
    private long totalDuration = 0;
    /**
     * Latest player position in clamped timeline time, set by the position listener.
     */
    private long currentTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class is already finishing, so no views or listeners are set
        // up.
        if (isFinishing()) {
            return;
        }

        setToolLayout(R.layout.durec_video_edit_add_picture_layout);

        // initPlayer must run first: it creates snippetEditor and the labels that the listeners
        // and overlay added by showPlayErrorDialog use.
        initPlayer();
        showPlayErrorDialog();
        editData = ProjectManager.getProject();
        // Guarantees a track object so loadVideoAsync can read imageTrack.clips without checking
        // the track for null.
        if (editData.imageTrack == null) {
            editData.imageTrack = new EditProject.ImageTrack();
        }
        setAutoApply(false);
    }

    @Override
    protected void onPlayerAttached(VideoEditPlayer player) {
        player.enableRenders(renderNames);
    }

    private void initPlayer() {
        snippetBar = (SnippetSeekBarContainer) findViewById(R.id.durec_picture_snippetbar_container);
        snippetBar.setNeedOccupyChecker(false);
        snippetBar.setCenterSnippetListener(new SnippetSeekBarListeners.CenterSnippetListener() {
            @Override
            public void onSnippetSelected(SnippetSeekBarListeners.Snippet center) {
                // Before the first rendered frame selection is skipped here; the rendered listener
                // later selects every centre snippet at once.
                if (snippetsApplied) {
                    snippetEditor.selectPicture(center.id);
                }
            }

            @Override
            public void onSnippetDeselected(SnippetSeekBarListeners.Snippet center) {
                snippetEditor.deselectPicture(center.id);
            }

            @Override
            public void onSnippetRemoved(SnippetSeekBarListeners.Snippet deletedSnippet) {
                snippetEditor.removePicture(deletedSnippet.id);
            }
        });
        // Dragging the bar's centre pauses playback, seeks the player to the mapped position,
        // updates the time label and lets the overlay be edited again.
        snippetBar.setCenterValueChangeListener(time -> {
            long c = toPlayerTime(time);
            pausePlayback();
            seekTo((int) c);
            timeLabel.setText(RangeSeekBarContainer.formatTime(time, totalDuration));
            snippetEditor.setEditable(true);
        });
        snippetBar.setSlideListener(new SnippetSeekBarListeners.SlideListener() {
            private long startTime = 0;
            @Override
            public void onSlideStart(int which) {
            }

            @Override
            public void onSlide(int which, long time) {
                // throttle label updates to one per 100 ms
                if (System.currentTimeMillis()-startTime < 100) {
                    return;
                }
                startTime = System.currentTimeMillis();
                // Handle 1 drives the left label and handle 2 the right one; the label is made
                // visible on first use and hidden again in onSlideEnd.
                if (which == 1) {
                    if (leftTimeLabel.getVisibility() == View.GONE) {
                        leftTimeLabel.setVisibility(View.VISIBLE);
                    }
                    leftTimeLabel.setText(RangeSeekBarContainer.formatTime(time, totalDuration));
                } else if (which == 2) {
                    if (rightTimeLabel.getVisibility() == View.GONE) {
                        rightTimeLabel.setVisibility(View.VISIBLE);
                    }
                    rightTimeLabel.setText(RangeSeekBarContainer.formatTime(time, totalDuration));
                }
            }

            @Override
            public void onSlideEnd(int type) {
                if (type != 0) {
                    VideoEditReporter.reportTimeSliderClick();
                }
                leftTimeLabel.setVisibility(View.GONE);
                rightTimeLabel.setVisibility(View.GONE);
                // Zeroing the throttle time lets the first update of the next slide through at
                // once.
                startTime = 0;
            }
        });


        snippetBar.setSizes(
                getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_listeners),
                getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_event_manager),
                getResources().getDimensionPixelSize(com.calrevel.R.dimen.tag_transition_group));
        timeLabel = (TextView) findViewById(R.id.durec_picture_snippetbar_time);
        leftTimeLabel = (TextView) findViewById(R.id.durec_picture_snippetbar_left_time);
        rightTimeLabel = (TextView) findViewById(R.id.durec_picture_snippetbar_right_time);

        addButton = (TextView) findViewById(R.id.durec_picture_add);
        addButton.setOnClickListener(AddPictureActivity.this);
        previewButton = findViewById(R.id.durec_picture_preview);
        previewButton.setOnClickListener(AddPictureActivity.this);
        // Overlay events are mirrored onto the bar: a delete removes the snippet and is reported
        // only if the bar had it, a focus selects it, and a time edit opens the duration dialog
        // for that id.
        snippetEditor = new PictureWallController(AddPictureActivity.this, new PictureWallController.PictureWallListener() {
            @Override
            public void onPictureDeleted(long id) {
                if (snippetBar.removeSnippet(id)) {
                    VideoEditReporter.reportDeleteImageClick();
                }
            }

            @Override
            public void onPictureFocused(long id) {
                snippetBar.selectSnippet(id);
                snippetEditor.focusPicture(id);
                VideoEditReporter.reportAddedImageClick();
            }

            @Override
            public void onPictureTimeEdit(long id) {
                showDurationEditor(id);
                VideoEditReporter.reportAdjustDurationClick();
            }
        });
    }

    private void showPlayErrorDialog() {
        VideoEditPlayer player = getPlayer();
        // Each position update converts the player position to clamped timeline time and moves the
        // bar's centre and the time label with it.
        player.addPositionListener((VideoRenderPlayer.PositionListener) (position, duration) -> {
            currentTime = toTimelineTime(position, true);
            timeLabel.setText(RangeSeekBarContainer.formatTime(currentTime, totalDuration));
            snippetBar.setSnippetSeekBarCenterValue(currentTime);
        });
        player.addStateListener(new ExoVideoPlayer.PlayerStateListener() {
            @Override
            public void onPlayerStateChanged(boolean byUser, int from, int to) {
                // The overlay is locked while a state change comes from the user, and editable for
                // any other change.
                if (byUser) {
                    snippetEditor.setEditable(false);
                } else {
                    snippetEditor.setEditable(true);
                }
            }
        });
        player.addOverlayView(snippetEditor.getView());
        // On the first rendered frame after creation or resume, selects pictures for all centre
        // snippets whose selection was skipped while snippetsApplied was false.
        player.addRenderedListener(() -> {
            if (!snippetsApplied) {
                snippetsApplied = true;
                for (SnippetSeekBarListeners.Snippet c : snippetBar.getCenterSnippets()) {
                    snippetEditor.selectPicture(c.id);
                }
            }
        });
    }

    @Override
    protected boolean isValidVideo(String path) {
        // The video counts as valid when the grabber takes the path without an IOException; it is
        // released at once, but the field is kept for onPlayerPrepared and the thumbnail thread.
        try {
            initRenderer(path);
            if (renderer != null) {
                renderer.release();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // Durations are refreshed on every prepare, since the mapped total depends on the current
        // project.
        videoDuration = player.getDuration();
        updateTotalDuration();

        if (renderer != null) {
            renderer.setupDecoder();
        }
        if (firstLoad) {
            // resetView gives the bar its duration and builds it before loadVideoAsync adds the
            // stored clips as snippets.
            resetView();
            loadVideoAsync();
            firstLoad = false;
        }
        snippetBar.refresh();
    }

    /**
     * Runs on the calling thread and turns each stored clip into a bar snippet plus an overlay
     * picture, rewriting its id and times; clips that cannot be placed are removed from the
     * project.
     */
    private void loadVideoAsync() {
        if (editData.imageTrack.clips != null) {
            List<EditProject.ClipInfo> invalidSnippet = new ArrayList<>();
            for (EditProject.ClipInfo info : editData.imageTrack.clips) {
                // Mapped without clamping, so clips that lie wholly outside the timeline can be
                // detected.
                long st = toTimelineTime(info.startTime, false);
                long end = toTimelineTime(info.endTime, false);
                // With totalDuration 10000, a clip mapped to 9500..12000 passes this check, is
                // clamped to 9500..10000 and is then dropped for being only 500 ms long.
                if (st > totalDuration || end <= 0) {
                    invalidSnippet.add(info);
                    continue;
                }

                if (st < 0) {
                    st = 0;
                }

                if (end > totalDuration) {
                    end = totalDuration;
                }
                long length = end - st;
                if (length < 1000L || length < 1000L) {
                    invalidSnippet.add(info);
                    continue;
                }
                if (info.path == null) {
                    invalidSnippet.add(info);
                    continue;
                }
                // A clip is dropped when its range is not available on the bar; kept clips get the
                // bar's new id and times converted back from the clamped timeline range.
                if (snippetBar.isRangeAvailable(st, length)) {
                    info.id = snippetBar.addSnippet(st, length);
                    info.startTime = toPlayerTime(st);
                    info.endTime = toPlayerTime(end);
                    snippetEditor.addPictureFromClip(info);
                } else {
                    invalidSnippet.add(info);
                }
            }
            // Removing after the loop avoids changing the list while it is being iterated.
            editData.imageTrack.clips.removeAll(invalidSnippet);
        }
    }

    @Override
    protected void onPlayerPaused(VideoEditPlayer player) {
        snippetEditor.setEditable(true);
    }

    private void initRenderer(String path) throws IOException {
        renderer = new VideoFrameGrabber();
        // The grabber's maximum small width comes from a dimension resource.
        int logoSideWidth = getResources().getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        renderer.setGrabMaxSmallWidth(logoSideWidth);
        renderer.setPath(path);
    }

    public void resetView() {
        // Only the first call does any work, guarded by the handler field.
        if (thumbnailHandler == null) {
            HandlerThread handlerThread = new HandlerThread("PictureImageGetHandler");
            handlerThread.start();
            thumbnailHandler = new ThumbnailHandler(handlerThread.getLooper());
            snippetBar.setDuration(totalDuration);
            snippetBar.setDecoration(new TimelineDecoration.ThumbnailDecorator() {
                @Override
                public int getThumbnailCount() {
                    // One thumbnail per started 2000 ms: a 7000 ms timeline gives ceil(3.5) = 4.
                    return (int) Math.ceil(1.0f * totalDuration / 2000.0f);
                }

                @Override
                public void onBindThumbnail(TimelineDecoration.ThumbnailHolder holder, int position) {
                    // Drops pending requests for the holder's old position and for the new one, so
                    // each position keeps only its latest request and a recycled holder is not
                    // filled for its old slot.
                    thumbnailHandler.removeMessages(holder.position);
                    holder.position = position;
                    thumbnailHandler.removeMessages(position);
                    Message message = thumbnailHandler.obtainMessage(position, holder);
                    // arg1 carries the count, so the handler can compute the time without calling
                    // back into the decorator.
                    message.arg1 = getThumbnailCount();
                    message.sendToTarget();
                }
            });
            snippetBar.build();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            showExitDialog();
        } else if (v == previewButton) {
            restoreSeekPosition();
        }
    }

    private void showExitDialog() {
        // Pictures need at least 1000 ms of free bar space; otherwise a toast is shown instead of
        // the picker. The click is reported either way.
        pausePlayback();
        snippetEditor.setEditable(true);
        if (snippetBar.hasSpaceFor(1000L)) {
            showSettings();
        } else {
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
        }
        VideoEditReporter.reportAddImageClick();
    }

    public void showSettings() {
        // Opens a single-image picker without camera, GIFs or preview; the result comes back to
        // onActivityResult with request code 256.
        MediaPicker.newBuilder()
                .setShowCamera(false)
                .setMediaType(2)
                .setMaxCount(1)
                .setShowGif(false)
                .setPreviewEnabled(false)
                .start(this,
                        256);
    }

    /**
     * The parameter is used as the snippet id, not as a time. Times are floored to 100 ms steps
     * for the pickers (12345 becomes 12300), and both ends may range over the whole timeline.
     */
    public void showDurationEditor(long start) {
        DurationEditDialog dialog = new DurationEditDialog(this);
        SnippetSeekBarListeners.Snippet s = snippetBar.getSnippet(start);
        if (s == null) {
            return;
        }
        long originStart = (s.start / 100) * 100;
        long originEnd = (s.end / 100) * 100;
        dialog.setStartRange(0, totalDuration, originStart);
        dialog.setEndRange(0, totalDuration, originEnd);
        dialog.setListener(new DurationEditDialog.DurationListener() {
            @Override
            public void onConfirm(long startTime, long endTime) {
                // Compared with the floored values, so confirming untouched pickers is not
                // reported as an adjustment.
                if (startTime != originStart || endTime != originEnd) {
                    VideoEditReporter.reportAdjustOkClick();
                }
                // The end is passed through TimeMapper.alignToStep with totalDuration before the
                // snippet is updated.
                endTime = TimeMapper.alignToStep(endTime, totalDuration);
                snippetBar.updateSnippet(start, startTime, endTime);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    private void restoreSeekPosition() {
        // Writes the rebuilt clips into ProjectManager's project, or sets a null track when the
        // bar is empty, before opening the preview.
        EditProject editProject = ProjectManager.getProject();
        List<EditProject.ClipInfo> sorted = buildSnippetList();
        if (sorted.size() > 0) {
            if (editProject.imageTrack == null) {
                editProject.imageTrack = new EditProject.ImageTrack();
            }
            editProject.imageTrack.clips = sorted;
        } else {
            editProject.imageTrack = null;
        }

        // Works on a copy, so renderNames, which onPlayerAttached enables, stays unchanged.
        String[] names = Arrays.copyOf(renderNames, renderNames.length + 1);
        names[renderNames.length] = "PictureRender";
        VideoEditPreviewActivity.start(this, editProject, names, 1, "addPicture", 14);
        TrimDetailsReport.reportPreviewVideo("image");
    }

    /**
     * Builds one ClipInfo per bar snippet: the overlay controller fills the picture data, and the
     * bounds are converted to player time.
     */
    private List<EditProject.ClipInfo> buildSnippetList() {
        List<EditProject.ClipInfo> sorted = new ArrayList<>();
        List<SnippetSeekBarListeners.Snippet> snippetList = snippetBar.getAllSnippets();
        for (SnippetSeekBarListeners.Snippet s : snippetList) {
            EditProject.ClipInfo info = new EditProject.ClipInfo();
            snippetEditor.fillClipInfo(s.id, info);
            info.startTime = toPlayerTime(s.start);
            info.endTime = toPlayerTime(s.end);
            sorted.add(info);
        }
        // The start difference is clamped to -1..1 before the int cast, so a large long gap cannot
        // flip its sign; starts 5000 and 2000 give min(3000, 1) = 1.
        Collections.sort(sorted, (o1, o2) -> (int) Math.max(Math.min(o1.startTime - o2.startTime, 1L), -1L));
        return sorted;
    }

    @Override
    protected void onSaveClicked() {
        saveAndFinish();
    }

    /**
     * Same write-back as the preview, but into editData, which is then stored through
     * ProjectManager before finishing; an empty bar clears the track.
     */
    private void saveAndFinish() {
        List<EditProject.ClipInfo> sorted = buildSnippetList();
        if (sorted.size() > 0) {
            if (editData.imageTrack == null) {
                editData.imageTrack = new EditProject.ImageTrack();
            }
            editData.imageTrack.clips = sorted;
        } else {
            editData.imageTrack = null;
        }
        ProjectManager.setProject(editData);
        finish();
    }

    @Override
    protected boolean shouldConfirmExit() {
        // Before the views and project exist there is nothing to compare, so the exit is not
        // confirmed.
        if (editData == null || snippetBar == null) {
            return false;
        }
        List<SnippetSeekBarListeners.Snippet> snippetList = snippetBar.getAllSnippets();
        EditProject.ImageTrack ori = editData.imageTrack;
        // With no stored clips, any snippet on the bar counts as a change.
        if (ori == null || ori.clips == null) {
            if (snippetList.size() > 0) {
                Logger.log("AddPic", "add picture different\n");
                return true;
            } else {
                return false;
            }
        }
        if (ori.clips.size() != snippetList.size()) {
            if (DebugConfig.DEBUG) {
                Logger.log("AddPic", "picture size different\n");
                Logger.log("AddPic", "ori:" + ori.clips.size() + "\n");
                Logger.log("AddPic", "new:" + snippetList.size() + "\n");
            }
            return true;
        }

        // size equal
        List<EditProject.ClipInfo> oriClips = ori.clips;
        // The rebuilt list is sorted by start, so the equal-size check compares index by index
        // with ClipInfo.equals; stored clips must be in the same order to match.
        List<EditProject.ClipInfo> newClips = buildSnippetList();
        for (int i = 0; i < newClips.size(); i++) {
            EditProject.ClipInfo o = oriClips.get(i);
            EditProject.ClipInfo n = newClips.get(i);
            if (!o.equals(n)) {
                if (DebugConfig.DEBUG) {
                    Logger.log("AddPic", "picture content different\n");
                    Logger.log("AddPic", "ori:" + o.toString() + "\n");
                    Logger.log("AddPic", "new:" + n.toString() + "\n");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the PictureImageGetHandler thread: what is the bar position, obj the holder and arg1
     * the thumbnail count.
     */
    private class ThumbnailHandler extends Handler {

        ThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int tick = msg.what;
            TimelineDecoration.ThumbnailHolder holder = (TimelineDecoration.ThumbnailHolder) msg.obj;
            int count = msg.arg1;
            // Reads the field once, so this message uses the same grabber throughout.
            final VideoFrameGrabber r = renderer;
            if (r == null) {
                return;
            }

            // Position p of n maps to totalDuration*(p-1)/n; with 7000 ms and 4 thumbnails,
            // position 4 gives 5250. The mapped time is scaled by 1000 before it is passed to the
            // grabber.
            int time = (int) (totalDuration * (tick - 1) / count);
            Bitmap bitmap = r.getThumbnailBitmapAt(toPlayerTime(time) * 1000, false);
            if (bitmap == null) {
                return;
            }

            ThreadUtils.postOnUiThread(() -> {
                // The holder may have been rebound while the frame was grabbed, so the bitmap is
                // set only if it still shows this position.
                if (holder.getAdapterPosition() == tick) {
                    holder.imageView.setImageBitmap(bitmap);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (renderer != null) {
            renderer.release();
        }

        // Selection then waits for the next rendered frame, and the current centre pictures are
        // deselected.
        snippetsApplied = false;

        if (snippetEditor != null) {
            List<SnippetSeekBarListeners.Snippet> snippets = snippetBar.getCenterSnippets();
            for (SnippetSeekBarListeners.Snippet c : snippets) {
                snippetEditor.deselectPicture(c.id);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.releaseThumbGrabber();
        }
        if (thumbnailHandler != null) {
            // quitSafely lets messages that are already due finish and drops later ones.
            thumbnailHandler.getLooper().quitSafely();
        }
        FontFileManager.getInstance().clearCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request code 1 saves and finishes; request code 256 is the image picker.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                saveAndFinish();
            }
        } else if (requestCode == 256) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<ImageItem> selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (selectedMedias == null || selectedMedias.size() <= 0) {
                    return;
                }
                ImageItem item = selectedMedias.get(0);
                if (!TextUtils.isEmpty(item.getName())) {
                    // Places a new 2000 ms snippet at the bar's centre; its returned id links the
                    // overlay picture to that snippet.
                    long fd = snippetBar.addSnippetAtCenter(2000L);
                    snippetEditor.addPicture(fd, item.getName());
                    snippetEditor.selectPicture(fd);
                    VideoEditReporter.reportSelectImageClick();
                }
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "添加图片页面";
    }

    /**
     * Static launcher that passes the video path as extra_video_path.
     */
    public static void start(Context context, String path) {
        Intent intent = new Intent(context, AddPictureActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }


    private void updateTotalDuration() {
        totalDuration = TimeMapper.toMappedTime(editData, videoDuration);
    }

    /**
     * Converts a player position to timeline time with TimeMapper.toSourceTime; with clamp set,
     * the result is limited to 0..totalDuration. Without a project the value passes through
     * unchanged.
     */
    private long toTimelineTime(long time, boolean clamp) {
        if (editData == null) {
            return time;
        }
        long t = TimeMapper.toSourceTime(editData, time);

        if (clamp) {
            if (t < 0) {
                t = 0;
            }

            if (t > totalDuration) {
                t = totalDuration;
            }
        }
        return t;
    }

    /**
     * Reverse of toTimelineTime, through TimeMapper.toEditedTime, without clamping.
     */
    private long toPlayerTime(long timelineTime) {
        if (editData == null) {
            return timelineTime;
        }
        return TimeMapper.toEditedTime(editData, timelineTime);
    }

    @Override
    protected int getTitleRes() {
        return appstacks.message.R.string.Base_Widget_AppCompat_Button_Borderless_Colored;
    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }
}
