/*
 * Lets the user mark time ranges on a snippet timeline and give each range a playback speed.
 * Snippet ids map to speeds in speedMap, and times convert between bar time (after trim or cut)
 * and the position space stored in the project. onCreate takes the shared project and wires the
 * views. Each player prepare recomputes totalDuration, and the first prepare also builds
 * thumbnails and loads stored entries into the bar. SpeedDialog edits ranges, and both preview and
 * save rebuild sorted entries from the bar and speedMap. Thumbnails are grabbed on a background
 * HandlerThread and set on the main thread.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.speed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.picker.util.FontFileManager;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.CenterSnippetListener;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.CenterValueListener;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.SlideListener;
import com.dorvito.screen.recorder.main.videos.edit.ui.SnippetSeekBarListeners.Snippet;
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

public class SpeedVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {
    private static final String TAG = "SpeedVideoActivity";

    /**
     * Enabled on the player when it attaches, and passed as a copy to the preview activity.
     */
    private final String[] NEEDRENDERNAME = new String[]{"CropRender", "RotateRender", "SubtitleRender", "BackgroundRender", "PictureRender"};

    private TextView currentTimeText;
    private TextView leftTimeText;
    private TextView rightTimeText;
    private TextView leftButton;
    private SnippetSeekBarContainer snippetBar;
    private VideoFrameGrabber renderer;
    private CaptionImageHandler captionHandler;
    private TextView speedInfoText;
    private View speedInfoContainer;
    /**
     * Keyed by the snippet id the bar hands out; a snippet with no entry here counts as having no
     * speed, and addOrEditSpeed treats it as new.
     */
    private final LongSparseArray<Float> speedMap = new LongSparseArray<>();
    private View rightButton;
    private View deleteButton;
    /**
     * Only the first prepare builds the thumbnail bar and imports stored entries; later prepares
     * just refresh.
     */
    private boolean firstLoad = true;

    /**
     * Raw player duration; totalDuration is the length after trim or cut mapping, and every bar
     * value lies in 0..totalDuration.
     */
    private long videoDuration = 0L;
    private long totalDuration = 0L;
    private EditProject editProject;
    /**
     * Last playback position in bar time, clamped to 0..totalDuration; getNeighborBounds uses it
     * when no snippet is selected.
     */
    private long currentTime;

    @Override
    protected void onPlayerAttached(VideoEditPlayer player) {
        player.enableRenders(NEEDRENDERNAME);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // Order matters: the next call derives totalDuration from videoDuration, and resetView and
        // initPlayer both read totalDuration.
        videoDuration = player.getDuration();
        showPlayErrorDialog();
        // The grabber is created by isValidVideo and released there and in onPause, so it is set
        // up again on every prepare before thumbnails are requested.
        if (renderer != null) {
            renderer.setupDecoder();
        }
        if (firstLoad) {
            resetView();
            initPlayer();
            firstLoad = false;
        }
        // Reapplies the selected snippet's speed, or 1x, to the player on every prepare.
        refreshSpeedUi();
        snippetBar.refresh();
    }

    @Override
    protected boolean isValidVideo(String videoPath) {
        // The path counts as valid when initRenderer throws no IOException; the grabber stays in
        // renderer for later thumbnail use.
        try {
            initRenderer(videoPath);
            if (renderer != null) {
                renderer.release();
            }
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    @Override
    protected void applyStoredLocale() {
        getPlayer().setTimeRenderFlags(6);
    }

    @Override
    protected int getTitleRes() {
        return appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox;
    }

    private void initRenderer(String path) throws IOException {
        renderer = new VideoFrameGrabber();
        // Caps thumbnail width at this dimension.
        int maxWidth = getResources().getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        renderer.setGrabMaxSmallWidth(maxWidth);
        renderer.setPath(path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning here keeps the
        // project and views untouched.
        if (isFinishing()) {
            return;
        }

        editProject = ProjectManager.getInstance();
        // Guarantees speedSettings is non-null, since initPlayer reads speedSettings.entries
        // directly.
        if (editProject.speedSettings == null) {
            editProject.speedSettings = new EditProject.SpeedSettings();
        }

        setToolLayout(R.layout.durec_video_edit_speed_layout);
        showSettings();
        // Registers the position listener that keeps the time label and bar center following
        // playback.
        unregisterQuitReceiver();
    }

    private void showSettings() {
        snippetBar = findViewById(R.id.durec_speed_snippetbar_container);
        snippetBar.setNeedOccupyChecker(true);
        snippetBar.setCenterSnippetListener(new CenterSnippetListener() {
            @Override
            public void onSnippetSelected(Snippet snippet) {
                refreshSpeedUi();
            }

            @Override
            public void onSnippetDeselected(Snippet snippet) {
                refreshSpeedUi();
            }

            @Override
            public void onSnippetChanged(Snippet snippet) {
            }
        });
        snippetBar.setCenterValueChangeListener(new CenterValueListener() {
            @Override
            public void onCenterValueChanged(long val) {
                // Bar values are in bar time; convertToSourceTime maps them back to the space the
                // player seeks in, the inverse of what the position listener applies.
                long sourceTime = convertToSourceTime(val);
                pausePlayback();
                seekTo((int) sourceTime);
                currentTimeText.setText(RangeSeekBarContainer.formatTime(val, totalDuration));
            }
        });
        snippetBar.setSlideListener(new SlideListener() {
            private long lastUpdate = 0L;

            @Override
            public void onSlide(int type, long currVal) {
                long now = System.currentTimeMillis();
                // Throttles label updates to one per 100 ms; onSlideEnd resets lastUpdate so the
                // next slide shows its first value at once.
                if (now - lastUpdate < 100) {
                    return;
                }
                lastUpdate = System.currentTimeMillis();
                // Type 1 updates the left label and type 2 the right; any other type changes no
                // label.
                if (type == 1) {
                    if (leftTimeText.getVisibility() == View.GONE) {
                        leftTimeText.setVisibility(View.VISIBLE);
                    }
                    leftTimeText.setText(RangeSeekBarContainer.formatTime(currVal, totalDuration));
                } else if (type == 2) {
                    if (rightTimeText.getVisibility() == View.GONE) {
                        rightTimeText.setVisibility(View.VISIBLE);
                    }
                    rightTimeText.setText(RangeSeekBarContainer.formatTime(currVal, totalDuration));
                }
            }

            @Override
            public void onSlideEnd(int type) {
                // Type 0 is reported as a video slide and every other type as a speed slide; both
                // labels are then hidden.
                if (type == 0) {
                    TrimDetailsReport.reportVideoSlide("speed");
                } else {
                    TrimDetailsReport.reportSpeedSlide();
                }
                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);
                lastUpdate = 0L;
            }

            @Override
            public void onSlideStart(int i) {
            }
        });

        snippetBar.setSizes(getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_listeners),
                getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_event_manager),
                getResources().getDimensionPixelSize(com.calrevel.R.dimen.tag_transition_group));
        currentTimeText = findViewById(R.id.durec_speed_snippetbar_time);
        leftTimeText = findViewById(R.id.durec_speed_snippetbar_left_time);
        rightTimeText = findViewById(R.id.durec_speed_snippetbar_right_time);
        leftButton = findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);
        leftButton.setText(appstacks.message.R.string.ThemeOverlay_AppCompat_Dark_ActionBar);

        rightButton = findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this);

        speedInfoContainer = findViewById(R.id.add_speed_info_container);
        speedInfoText = findViewById(R.id.add_speed_info);
        deleteButton = findViewById(R.id.add_speed_delete);
        deleteButton.setOnClickListener(this);

        refreshSpeedUi();
    }

    private void unregisterQuitReceiver() {
        VideoRenderPlayer player = getPlayer();
        player.addPositionListener(new VideoRenderPlayer.PositionListener() {
            @Override
            public void onPositionChanged(final int pos, final int total) {
                // Clamped mapping, so the label and bar center never go outside 0..totalDuration.
                currentTime = convertToPlayerTime(pos, true);
                currentTimeText.setText(RangeSeekBarContainer.formatTime(currentTime, totalDuration));
                snippetBar.setSnippetSeekBarCenterValue(currentTime);
            }
        });
    }

    private void showPlayErrorDialog() {
        // totalDuration is the video length remaining after the project's trim and cut.
        totalDuration = TimeMapper.mapTimeForEdits(editProject.trimRange, editProject.cutRange, null, videoDuration);
    }

    public void resetView() {
        // Runs once only: the null check on captionHandler guards the thread, decorator and bar
        // build.
        if (captionHandler == null) {
            // This thread runs every thumbnail grab; onDestroy quits its looper.
            final HandlerThread handlerThread = new HandlerThread("CaptionImageGetHandler");
            handlerThread.start();
            captionHandler = new CaptionImageHandler(handlerThread.getLooper());
            snippetBar.setDuration(totalDuration);
            snippetBar.setDecoration(new TimelineDecoration.ThumbnailDecorator() {
                @Override
                public int getThumbnailCount() {
                    // One thumbnail per 2 seconds, rounded up: 9500 ms gives ceil(4.75) = 5.
                    return (int) Math.ceil(1f * totalDuration / 2000.0F);
                }

                @Override
                public void onBindThumbnail(TimelineDecoration.ThumbnailHolder holder, int position) {
                    // A recycled holder first drops the request for its old position, then any
                    // pending request for the new one, so only the latest request is queued; what
                    // is the position, obj the holder, arg1 the count.
                    captionHandler.removeMessages(holder.position);
                    holder.position = position;
                    captionHandler.removeMessages(position);
                    Message msg = captionHandler.obtainMessage(position, holder);
                    msg.arg1 = getThumbnailCount();
                    msg.sendToTarget();
                }
            });
            snippetBar.build();
        }
    }

    private void initPlayer() {
        // Converts stored entries to bar time without clamping. It drops entries wholly outside
        // 0..totalDuration, clamps the rest, and drops any shorter than 1000 ms or overlapping an
        // earlier snippet. For example, with totalDuration 10000, a range mapping to 9500..12000
        // clamps to 500 ms and is dropped. Survivors get a bar id, a speedMap entry and start/end
        // rewritten from the clamped values.
        if (editProject.speedSettings.entries != null) {
            List<EditProject.MusicEntry> removeEntries = new ArrayList<>();
            for (EditProject.MusicEntry entry : editProject.speedSettings.entries) {
                long start = convertToPlayerTime(entry.start, false);
                long end = convertToPlayerTime(entry.end, false);
                if (start > totalDuration || end <= 0) {
                    removeEntries.add(entry);
                    continue;
                }
                if (start < 0) {
                    start = 0;
                }
                if (end > totalDuration) {
                    end = totalDuration;
                }
                long duration = end - start;
                if (duration < 1000) {
                    removeEntries.add(entry);
                    continue;
                }
                if (snippetBar.isRangeAvailable(start, duration)) {
                    entry.id = snippetBar.addSnippet(start, duration);
                    entry.start = convertToSourceTime(start);
                    entry.end = convertToSourceTime(end);
                    speedMap.put(entry.id, entry.speed);
                    Logger.d(TAG, "addSpeedToList: " + entry.toString());
                } else {
                    removeEntries.add(entry);
                }
            }
            // Removal happens after the loop, since removing during the for-each would break the
            // iteration.
            editProject.speedSettings.entries.removeAll(removeEntries);
        }
    }

    /**
     * Builds one entry per bar snippet, with its speed from speedMap and times converted back,
     * sorted by start ascending.
     */
    private List<EditProject.MusicEntry> buildSpeedEntries() {
        List<Snippet> ret = snippetBar.getAllSnippets();
        List<EditProject.MusicEntry> speeds = new ArrayList<>(ret.size());
        for (Snippet s : ret) {
            EditProject.MusicEntry entry = new EditProject.MusicEntry();
            entry.speed = speedMap.get(s.id);
            entry.start = convertToSourceTime(s.start);
            entry.end = convertToSourceTime(s.end);
            speeds.add(entry);
        }
        Collections.sort(speeds, new Comparator<EditProject.MusicEntry>() {
            @Override
            public int compare(EditProject.MusicEntry o1, EditProject.MusicEntry o2) {
                // Clamping the long difference to -1..1 before the int cast keeps big gaps from
                // overflowing; a difference of 5,000,000,000 gives 1.
                return (int) Math.max(Math.min(o1.start - o2.start, 1), -1);
            }
        });
        return speeds;
    }

    @Override
    public void onClick(View v) {
        // The left button adds or edits a speed, the right button opens the preview, and delete
        // removes the selected snippet.
        if (v == leftButton) {
            editSelectedSnippet();
        } else if (v == rightButton) {
            restoreSeekPosition();
        } else if (v == deleteButton) {
            showExitDialog();
        }
    }

    private void showExitDialog() {
        pausePlayback();
        Snippet s = snippetBar.getSelectedSnippet();
        // Only a selected snippet is deleted, but the delete report is sent either way.
        if (s != null) {
            speedMap.remove(s.id);
            snippetBar.removeSnippet(s.id);
            refreshSpeedUi();
        }
        TrimDetailsReport.reportSpeedDelete();
    }

    private void restoreSeekPosition() {
        EditProject project = ProjectManager.getInstance();
        // Writes the current entries into the project, or clears speedSettings when none exist,
        // before previewing; onActivityResult saves on request code 1 with RESULT_OK.
        if (speedMap.size() > 0) {
            if (project.speedSettings == null) {
                project.speedSettings = new EditProject.SpeedSettings();
            }
            project.speedSettings.entries = buildSpeedEntries();
        } else {
            project.speedSettings = null;
        }
        VideoEditPreviewActivity.start(this, project, Arrays.copyOf(NEEDRENDERNAME, NEEDRENDERNAME.length), 1, "speed", 14);
    }

    private void editSelectedSnippet() {
        pausePlayback();
        addOrEditSpeed(snippetBar.getSelectedSnippet());
        TrimDetailsReport.reportSpeedClick();
    }

    private void addOrEditSpeed(Snippet s) {
        // A new snippet is made when nothing is selected or when the selected one has no speed; in
        // that case addSpeed creates a fresh snippet at the center rather than reusing s.
        boolean addSnippet = s == null || speedMap.get(s.id) == null;
        final Snippet mSnippet = addSnippet ? addSpeed() : s;
        // Null when the bar has no free 1000 ms gap.
        if (mSnippet == null) {
            return;
        }
        final long snipId = mSnippet.id;
        SpeedDialog dialog = new SpeedDialog(this);
        // Both dialog pickers are bounded by the gap between the neighbouring snippets.
        long[] rangeVal = getNeighborBounds();
        // Rounded down to 100 ms, so 12345 becomes 12300.
        long previousVal = mSnippet.start / 100 * 100;
        long nextVal = mSnippet.end / 100 * 100;
        dialog.setStartRange(rangeVal[0], rangeVal[1], previousVal);
        dialog.setEndRange(rangeVal[0], rangeVal[1], nextVal);
        // A new snippet keeps the dialog's default speed.
        if (!addSnippet) {
            dialog.setSpeed(speedMap.get(snipId));
        }
        final boolean finalAddSnippet = addSnippet;
        dialog.setListener(new SpeedDialog.SpeedDialogListener() {
            @Override
            public void onConfirm(float speed, long startTime, long endTime) {
                // Reports a time change only when the confirmed times differ from the rounded
                // values shown.
                if (startTime != previousVal || endTime != nextVal) {
                    TrimDetailsReport.reportSpeedTime();
                }
                endTime = TimeMapper.alignToStep(endTime, totalDuration);
                snippetBar.updateSnippet(snipId, startTime, endTime);
                speedMap.put(snipId, speed);
                refreshSpeedUi();
                TrimDetailsReport.reportSpeedOk();
            }

            @Override
            public void onCancel() {
                // Cancelling removes only a snippet created for this dialog; an edited one stays
                // as it was.
                if (finalAddSnippet) {
                    snippetBar.removeSnippet(snipId);
                }
            }
        });
        dialog.show();
    }

    private Snippet addSpeed() {
        // A new snippet needs at least 1000 ms of free space; otherwise a toast is shown and
        // nothing is added.
        if (!snippetBar.hasSpaceFor(1000L)) {
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
            return null;
        }
        long id = snippetBar.addSnippetAtCenter(totalDuration);
        return snippetBar.getSnippet(id);
    }

    /**
     * Returns {left neighbour's end or 0, right neighbour's start or totalDuration}. With nothing
     * selected, the snippet at currentTime's index and the next one serve as neighbours. For
     * example, with snippets 0–2000 and 5000–7000 and the second selected, the result is {2000,
     * totalDuration}.
     */
    private long[] getNeighborBounds() {
        int selectedIndex = snippetBar.getSelectedIndex();
        Snippet leftSnippet = null, rightSnippet = null;
        if (selectedIndex == -1) {
            int position = snippetBar.indexAt((int) currentTime);
            leftSnippet = snippetBar.getSnippetAt(position);
            rightSnippet = snippetBar.getSnippetAt(position + 1);
        } else {
            leftSnippet = snippetBar.getSnippetAt(selectedIndex - 1);
            rightSnippet = snippetBar.getSnippetAt(selectedIndex + 1);
        }
        return new long[]{leftSnippet == null ? 0 : leftSnippet.end, rightSnippet == null ? totalDuration : rightSnippet.start};
    }

    private void refreshSpeedUi() {
        // Defaults to 1x whenever nothing is selected or the selection has no speed; the player
        // speed is always set, so playback follows the selection.
        float speed = 1f;
        Snippet s = snippetBar.getSelectedSnippet();
        if (s != null) {
            Float sp = speedMap.get(s.id);
            if (sp != null) {
                // Shows the speed with two decimals, so 1.5 reads "1.50x".
                speedInfoText.setText(String.format(getString(appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox) + ": %.2fx", sp));
                speedInfoContainer.setVisibility(View.VISIBLE);
                speed = sp;
            } else {
                speedInfoContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            speedInfoContainer.setVisibility(View.INVISIBLE);
        }
        getPlayer().setPlaybackSpeed(speed);

    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }

    @Override
    protected void onSaveClicked() {
        saveSpeedAndFinish();
        TrimDetailsReport.reportConfirmVideo("speed_edit");
    }

    /**
     * Builds the same entries as the preview, but into editProject, then remaps the music clips,
     * saves the project and finishes.
     */
    private void saveSpeedAndFinish() {
        if (speedMap.size() > 0) {
            if (editProject.speedSettings == null) {
                editProject.speedSettings = new EditProject.SpeedSettings();
            }
            editProject.speedSettings.entries = buildSpeedEntries();
        } else {
            editProject.speedSettings = null;
        }
        EditProject newProject = ProjectManager.getInstance();
        remapSpeedSnippets(newProject, editProject);
        ProjectManager.saveProject(editProject);
        finish();
    }

    /**
     * Rewrites each music clip's start and end in newProject: each time goes to source time under
     * project, then to edited time under newProject. Nothing changes when newProject has no music
     * track or clips.
     */
    public void remapSpeedSnippets(EditProject project, EditProject newProject) {
        if (newProject.musicTrack == null || newProject.musicTrack.clips == null) {
            return;
        }

        for (EditProject.MusicClip clip : newProject.musicTrack.clips) {
            clip.startTime = TimeMapper.toEditedTime(newProject, TimeMapper.toSourceTime(project, clip.startTime));
            clip.endTime = TimeMapper.toEditedTime(newProject, TimeMapper.toSourceTime(project, clip.endTime));
        }
    }

    @Override
    protected boolean shouldConfirmExit() {
        // Exit needs confirmation when speedMap has snippets but no stored entries exist, when the
        // counts differ, or when any stored entry is unequal to the sorted list built from the bar
        // at the same index.
        if (editProject.speedSettings == null || editProject.speedSettings.entries == null) {
            if (speedMap.size() > 0) {
                Logger.d(TAG, "add speed different\n");
                return true;
            }
            return false;
        }

        if (editProject.speedSettings.entries.size() != speedMap.size()) {
            Logger.d(TAG, "speed size different\n");
            Logger.d(TAG, "ori:" + editProject.speedSettings.entries.size() + "\n");
            Logger.d(TAG, "new:" + speedMap.size() + "\n");
            return true;
        }

        // The stored list is compared index by index, so it must be in the same start order to
        // compare equal.
        List<EditProject.MusicEntry> srcList = editProject.speedSettings.entries;
        List<EditProject.MusicEntry> newList = buildSpeedEntries();

        for (int i = 0; i < newList.size(); i++) {
            if (!srcList.get(i).equals(newList.get(i))) {
                Logger.d(TAG, "speed content different\n");
                Logger.d(TAG, "ori:" + srcList.get(i).toString() + "\n");
                Logger.d(TAG, "new:" + newList.get(i).toString() + "\n");
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released while paused; onPlayerPrepared sets it up again.
        if (renderer != null) {
            renderer.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.releaseThumbGrabber();
        }
        if (captionHandler != null) {
            // quitSafely lets already-due thumbnail requests finish, then ends the background
            // thread.
            captionHandler.getLooper().quitSafely();
        }

        FontFileManager.getInstance().clearCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveSpeedAndFinish();
        }
    }

    /**
     * Trim mapping takes precedence, and cut applies only when there is no trim; limit clamps to
     * 0..totalDuration. Without a project the input comes back unchanged.
     */
    private long convertToPlayerTime(long sourceTime, boolean limit) {
        if (editProject == null) {
            return sourceTime;
        }
        long time = sourceTime;
        if (editProject.trimRange != null) {
            time = TimeMapper.trimmedSourceTime(editProject.trimRange, time, null);
        } else if (editProject.cutRange != null) {
            time = TimeMapper.removedMidSourceTime(editProject.cutRange, time, null);
        }

        if (limit) {
            if (time < 0) {
                time = 0;
            }
            if (time > totalDuration) {
                time = totalDuration;
            }
        }

        return time;
    }

    /**
     * The reverse mapping, with the same trim-before-cut precedence, and never clamped.
     */
    private long convertToSourceTime(long playerTime) {
        if (editProject == null) {
            return playerTime;
        }
        long time = playerTime;
        if (editProject.trimRange != null) {
            time = TimeMapper.toEditedTrimTime(editProject.trimRange, time, null);
        } else if (editProject.cutRange != null) {
            time = TimeMapper.toEditedRemoveMidTime(editProject.cutRange, time, null);
        }

        return time;
    }

    // Loads timeline thumbnails off the main thread and posts them back to the matching holder.
    private class CaptionImageHandler extends Handler {
        CaptionImageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int position = msg.what;
            final TimelineDecoration.ThumbnailHolder holder = (TimelineDecoration.ThumbnailHolder) msg.obj;
            int snippets = msg.arg1;
            // renderer is read once into a local, so this request keeps using the same grabber
            // even if the field changes.
            final VideoFrameGrabber faker = renderer;
            if (faker == null) {
                return;
            }
            // Thumbnail time is totalDuration·(position−1)/count in long arithmetic: with 10000
            // ms, count 5 and position 3, it gives 4000 ms.
            int showedTime = (int) (totalDuration * (position - 1) / snippets);
            long originTime = convertToSourceTime(showedTime);
            // The grabber takes microseconds, hence the ×1000.
            final Bitmap bitmap = faker.getThumbnailBitmapAt(originTime * 1000L, false);
            if (bitmap == null) {
                return;
            }
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread: a holder rebound to another position while
                    // grabbing keeps its image.
                    if (holder.getAdapterPosition() == position) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, SpeedVideoActivity.class);
        intent.putExtra("extra_video_path", path);
        // NEW_TASK lets a non-activity context start this screen; CLEAR_TOP reuses an existing
        // instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

    }

    @Override
    public String getActivityAlias() {
        return "视频变速页面";
    }
}
