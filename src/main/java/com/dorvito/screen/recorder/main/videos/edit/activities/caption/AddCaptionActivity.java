/*
 * Runs a caption editing screen: a snippet timeline under the video marks where each caption
 * shows, and a caption overlay on the player holds each caption's text and style. Both are keyed
 * by the same snippet id, so every add, edit, delete or selection is passed between the timeline
 * and the overlay. Times on the timeline are edited-timeline values, and each is converted through
 * TimeMapper and the current project before it reaches the player or is stored in a caption item.
 * Saved captions are restored onto the timeline on the first player prepare. On save, preview or
 * an exit check, the timeline is read back into sorted caption items.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.picture.picker.util.FontFileManager;
import com.dorvito.screen.recorder.main.player.exo.ExoVideoPlayer;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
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
import java.util.Comparator;
import java.util.List;

public class AddCaptionActivity extends BaseVideoEditActivity implements
        View.OnClickListener {
    /**
     * Created once in resetView; it runs on its own HandlerThread so frame grabbing stays off the
     * UI thread.
     */
    private ThumbnailHandler thumbnailHandler;
    private TextView timeText;
    private TextView addButton;
    private TextView leftTimeText;
    private TextView rightTimeText;
    private View previewButton;
    private SnippetSeekBarContainer snippetBar;
    private EditProject project;
    /**
     * True when no snippet is selected; this picks whether the add button creates a caption or
     * edits the selected one, and it is toggled together with the button label.
     */
    private boolean addingNew = true;
    /**
     * Becomes true after the first frame reaches the surface and is reset in onPause, so a
     * selected caption is only focused once the video is visible.
     */
    private boolean selectionActive = false;
    /**
     * Playhead on the edited timeline, clamped to the range 0 to videoLength by the position
     * listener.
     */
    private long currentTime;
    /**
     * Makes the thumbnail timeline build and the caption restore run on the first onPlayerPrepared
     * only.
     */
    private boolean needDecorations = true;
    private CaptionManager captionController;
    private VideoFrameGrabber frameGrabber;
    /**
     * Raw player duration; videoLength is the same value mapped onto the edited timeline, and all
     * timeline and label times are measured against videoLength.
     */
    private long duration = 0;
    private long videoLength = 0;
    /**
     * Renders kept on while editing; the preview appends a subtitle render to a copy of this list,
     * so captions are drawn only in the preview.
     */
    private String[] renderNames = new String[]{"BGMRender","BackgroundRender","CropRender","RotateRender","PictureRender"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops here when the activity is already finishing, before any layout or player setup
        // touches views.
        if (isFinishing()) {
            return;
        }

        setToolLayout(R.layout.durec_video_edit_add_caption_layout);
        // Must run before initPlayer, because it creates captionController and initPlayer adds
        // that controller's view to the player.
        unregisterQuitReceiver();
        initPlayer();

        // The project is read after the player listeners are set up; until then toEditTime and
        // toSourceTime return their input unchanged.
        project = ProjectManager.getProject();
        if (project.snippetList == null) {
            project.snippetList = new EditProject.SnippetList();
        }
        setAutoApply(false);
    }

    @Override
    protected void onPlayerAttached(VideoEditPlayer player) {
        player.enableRenders(renderNames);
    }

    private void unregisterQuitReceiver() {
        // Wires the snippet timeline, the time labels, the two buttons and the caption overlay,
        // then attaches the overlay to the root view.
        snippetBar = findViewById(R.id.durec_caption_snippetbar_container);
        snippetBar.setNeedOccupyChecker(true);
        snippetBar.setCenterSnippetListener(new SnippetSeekBarListeners.CenterSnippetListener() {
            @Override
            public void onSnippetSelected(SnippetSeekBarListeners.Snippet snippet) {
                if (selectionActive) {
                    // Focus is moved only after the first frame has rendered; before that, the
                    // rendered listener in initPlayer focuses the selection.
                    captionController.selectAndFocus(snippet.id);
                }
                addingNew = false;
                addButton.setText(appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox_Dense);
            }

            @Override
            public void onSnippetDeselected(SnippetSeekBarListeners.Snippet snippet) {
                captionController.deselect(snippet.id);
                addingNew = true;
                addButton.setText(appstacks.message.R.string.Base_Widget_AppCompat_ButtonBar_AlertDialog);
            }

            @Override
            public void onSnippetChanged(SnippetSeekBarListeners.Snippet snippet) {
            }
        });
        snippetBar.setCenterValueChangeListener(new SnippetSeekBarListeners.CenterValueListener() {
            @Override
            public void onCenterValueChanged(long val) {
                // The bar reports an edited-timeline value; the player is paused and seeked to the
                // matching source time, while the label keeps the edited value.
                long sourceTime = toSourceTime(val);
                pausePlayback();
                seekTo((int) sourceTime);
                timeText.setText(RangeSeekBarContainer.formatTime(val,videoLength));
                captionController.setInteractive(true);
            }
        });
        snippetBar.setSlideListener(new SnippetSeekBarListeners.SlideListener() {
            private long lastSlideTime = 0L;

            @Override
            public void onSlide(int type, long val) {
                // Throttle time label updates while sliding
                if (System.currentTimeMillis() - lastSlideTime < 100L) {
                    return;
                }
                lastSlideTime = System.currentTimeMillis();
                // Type 1 drives the left label and type 2 the right label; each label is shown on
                // the first update and hidden again when the slide ends.
                if (type == 1) {
                    if (leftTimeText.getVisibility() == View.GONE) {
                        leftTimeText.setVisibility(View.VISIBLE);
                    }
                    leftTimeText.setText(RangeSeekBarContainer.formatTime(val,videoLength));
                } else if (type == 2) {
                    if (rightTimeText.getVisibility() == View.GONE) {
                        rightTimeText.setVisibility(View.VISIBLE);
                    }
                    rightTimeText.setText(RangeSeekBarContainer.formatTime(val,videoLength));
                }
            }

            @Override
            public void onSlideStart(int type) {
            }

            @Override
            public void onSlideEnd(int type) {
                if (type == 0) {
                    TrimDetailsReport.reportVideoSlide("subtitle");
                } else {
                    TrimDetailsReport.reportSubtitleSlider();
                }
                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);
                // Clearing the stamp lets the first update of the next slide pass the throttle at
                // once.
                lastSlideTime = 0;
            }
        });
        snippetBar.setSizes(
                getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_listeners),
                getResources().getDimensionPixelSize(appmessage.android.support.coreui.R.dimen.tag_unhandled_key_event_manager),
                getResources().getDimensionPixelSize(com.calrevel.R.dimen.tag_transition_group));
        timeText = findViewById(R.id.durec_caption_snippetbar_time);
        leftTimeText = findViewById(R.id.durec_caption_snippetbar_left_time);
        rightTimeText = findViewById(R.id.durec_caption_snippetbar_right_time);
        addButton = findViewById(R.id.durec_caption_add);
        addButton.setOnClickListener(this);
        previewButton = findViewById(R.id.durec_caption_preview);
        previewButton.setOnClickListener(this);

        captionController = new CaptionManager(this, new CaptionManager.CaptionSelectListener() {
            @Override
            public void onCaptionClick(long key) {
                // Tapping a caption on the overlay opens the same edit dialog as the add button
                // does in edit mode.
                editCaption(key);
            }

            @Override
            public void onCaptionDelete(long key) {
                snippetBar.removeSnippet(key);
            }

            @Override
            public void onCaptionAdjusted(long key) {
                // Scrolling the timeline to the adjusted caption and selecting it keeps the bar
                // and the overlay on the same snippet id.
                snippetBar.scrollTo(key);
                captionController.select(key);
            }
        });
        captionController.attach(getRootView());
    }

    private void initPlayer() {
        VideoEditPlayer player = getPlayer();
        // Each position report is mapped to the edited timeline and clamped, then drives the time
        // label and the bar's center, so the bar follows playback.
        player.addPositionListener((currentPos,duration) -> {
            currentTime = toEditTime(currentPos, true);
            timeText.setText(RangeSeekBarContainer.formatTime(currentTime,videoLength));
            snippetBar.setSnippetSeekBarCenterValue(currentTime);
        });
        player.addStateListener(new ExoVideoPlayer.PlayerStateListener() {

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState, int playerFinalState) {
                // Captions can only be touched while playback is not set to play.
                if (playWhenReady) {
                    captionController.setInteractive(false);
                } else {
                    captionController.setInteractive(true);
                }
            }
        });
        player.addOverlayView(captionController.getView());
        player.addRenderedListener(new ExoVideoPlayer.OnRenderedToSurfaceListener() {
            @Override
            public void onRenderedToSurface() {
                // Runs its body once per visible period: onPause resets the flag, so the next
                // rendered frame focuses the selected snippet again.
                if (!selectionActive) {
                    selectionActive = true;
                    SnippetSeekBarListeners.Snippet snippet = snippetBar.getSelectedSnippet();
                    if (snippet != null) {
                        captionController.selectAndFocus(snippet.id);
                    }
                }
            }
        });

    }

    @Override
    protected boolean isValidVideo(String path) {
        try {
            // A path that makes setPath throw IOException marks the video invalid; on success the
            // grabber is released, but the field keeps it for the decoder setup in
            // onPlayerPrepared.
            initFrameGrabber(path);
            if (frameGrabber != null) {
                frameGrabber.release();
            }
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // videoLength must be set before resetView and the caption restore, since both measure
        // against it.
        duration = player.getDuration();
        updateVideoLength();
        if (frameGrabber != null) {
            frameGrabber.setupDecoder();
        }
        if (needDecorations) {
            resetView();
            showPlayErrorDialog();
            needDecorations = false;
        }
        // Refresh runs on every prepare, even when the timeline was already built.
        snippetBar.refresh();
    }

    // Restores saved captions onto the timeline and drops those that no longer fit
    private void showPlayErrorDialog() {
        if (project.snippetList.items != null) {
            List<EditProject.CaptionItem> deleteList = new ArrayList<>();
            for (int i = 0; i < project.snippetList.items.size(); i++) {
                EditProject.CaptionItem snippet = project.snippetList.items.get(i);

                // Stored times are source times, mapped here without clamping so captions fully
                // outside the edited range can be found.
                long srcStart = toEditTime(snippet.startTime, false);
                long srcEnd = toEditTime(snippet.endTime, false);

                // Example with videoLength 10000: a caption from 9500 to 12000 passes here, is
                // clamped to 9500 to 10000, and is then dropped because 500 is under the 1000
                // minimum.
                if (srcStart > videoLength || srcEnd <= 0) {
                    deleteList.add(snippet);
                    continue;
                }
                if (srcStart < 0) {
                    srcStart = 0;
                }
                if (srcEnd > videoLength) {
                    srcEnd = videoLength;
                }

                long duration = srcEnd - srcStart;
                if (duration < 1000) {
                    deleteList.add(snippet);
                    continue;
                }

                if (snippet.text == null) {
                    deleteList.add(snippet);
                    continue;
                }


                // A range already taken by an earlier restored caption drops this one; a kept
                // caption gets a new id from the bar and its stored times rewritten from the
                // clamped range.
                if (snippetBar.isRangeAvailable(srcStart, duration)) {
                    snippet.id = snippetBar.addSnippet(srcStart, duration);
                    snippet.startTime = toSourceTime(srcStart);
                    snippet.endTime = toSourceTime(srcEnd);
                    captionController.restoreCaption(snippet.id, snippet);
                    // Restored captions start deselected, so nothing is focused before the user
                    // picks one.
                    captionController.deselect(snippet.id);
                } else {
                    deleteList.add(snippet);
                }
            }
            // Removals are collected during the loop and applied afterwards, so the indexed loop
            // never sees the list shrink.
            project.snippetList.items.removeAll(deleteList);
        }
    }

    @Override
    protected void onPlayerPaused(VideoEditPlayer player) {
        captionController.setInteractive(true);
    }

    private void initFrameGrabber(String path) throws IOException {
        // The grabber is configured with the small thumbnail width from resources before the path
        // is set; setPath is the step that can throw.
        frameGrabber = new VideoFrameGrabber();
        int sideMaxWidth = getResources().getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        frameGrabber.setGrabMaxSmallWidth(sideMaxWidth);
        frameGrabber.setPath(path);
    }

    public void resetView() {
        // Builds the thumbnail timeline once; later calls do nothing because the handler already
        // exists.
        if (thumbnailHandler == null) {
            HandlerThread thread = new HandlerThread("CaptionImageGetHandler");
            thread.start();
            thumbnailHandler = new ThumbnailHandler(thread.getLooper());
            snippetBar.setDuration(videoLength);
            snippetBar.setDecoration(new TimelineDecoration.ThumbnailDecorator() {

                @Override
                public int getThumbnailCount() {
                    // One thumbnail per two seconds of video
                    return (int) Math.ceil(videoLength * 1.0f / 2000);
                }

                @Override
                public void onBindThumbnail(TimelineDecoration.ThumbnailHolder holder, int position) {
                    // A recycled holder may still have a request queued under its old position, so
                    // that one is cancelled along with any queued request for the new position
                    // before a new one is sent.
                    thumbnailHandler.removeMessages(holder.position);
                    holder.position = position;
                    thumbnailHandler.removeMessages(position);
                    // The message's what field carries the position, which is both the cancel key
                    // above and the index the handler turns into a time.
                    Message msg = thumbnailHandler.obtainMessage(position, holder);
                    msg.arg1 = getThumbnailCount();
                    msg.sendToTarget();

                }
            });
            snippetBar.build();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == addButton) {
            loadVideoAsync();
        } else if (v == previewButton) {
            openPreview();
        }
    }

    private void loadVideoAsync() {
        pausePlayback();
        captionController.setInteractive(true);
        if (addingNew) {
            // A new caption needs at least 1000 of free timeline at the playhead; without it only
            // the limit toast is shown.
            if (snippetBar.hasSpaceFor(1000L)) {
                showSettings();
            } else {
                restoreSeekPosition();
            }
            TrimDetailsReport.reportAddSubtitle();
        } else {
            SnippetSeekBarListeners.Snippet snippet = snippetBar.getSelectedSnippet();
            if (snippet != null) {
                editCaption(snippet.id);
            }
            TrimDetailsReport.reportSubtitleEdit();
        }
    }

    public void showSettings() {
        final CaptionEditDialog dialog = new CaptionEditDialog(this);
        dialog.setTitle(appstacks.message.R.string.Base_Widget_AppCompat_ButtonBar_AlertDialog);
        // The free range is taken before the new snippet is inserted, so it is bounded by the
        // snippets around the current selection or playhead.
        long[] preAndNext = showExitDialog();
        // A provisional 2000-long snippet is placed at the center; it stays only if the dialog is
        // confirmed, and onCancel removes it.
        long datum = snippetBar.addSnippetAtCenter(2000);
        SnippetSeekBarListeners.Snippet snippet = snippetBar.getSnippet(datum);
        // Times shown in the dialog are cut down to whole 100 steps, so 4567 becomes 4500.
        final long start = (snippet.start / 100) * 100;
        final long end = (snippet.end / 100) * 100;
        dialog.setStartTime(preAndNext[0], preAndNext[1], start);
        dialog.setEndTime(preAndNext[0], preAndNext[1], end);
        dialog.setCallback(new CaptionEditDialog.CaptionEditCallback() {
            @Override
            public void onConfirm(final String text, final long newStart, final long newEnd) {
                // The time-change report fires only when the user moved either bound away from the
                // cut-down values.
                if (newStart != start || newEnd != end) {
                    TrimDetailsReport.reportSubtitleTime();
                }
                // The confirmed end is aligned with TimeMapper against videoLength before the
                // snippet is resized.
                long endTs = TimeMapper.alignToStep(newEnd, videoLength);
                snippetBar.updateSnippet(datum, newStart, endTs);
                captionController.addCaption(datum, text);

                TrimDetailsReport.reportSubtitleOk();
            }

            @Override
            public void onCancel() {
                snippetBar.removeSnippet(datum);
            }
        });
        dialog.show();
    }

    public void editCaption(final long key) {
        final CaptionEditDialog dialog = new CaptionEditDialog(this);
        dialog.setTitle(appstacks.message.R.string.ThemeOverlay_MaterialComponents_TextInputEditText_FilledBox_Dense);
        long[] preAndNext = showExitDialog();
        final SnippetSeekBarListeners.Snippet snippet = snippetBar.getSnippet(key);
        // Returns without showing the dialog when the key no longer has a snippet on the bar.
        if (snippet == null) {
            return;
        }
        final long start = (snippet.start / 100) * 100;
        final long end = (snippet.end / 100) * 100;
        dialog.setStartTime(preAndNext[0], preAndNext[1], start);
        dialog.setEndTime(preAndNext[0], preAndNext[1], end);
        String text = captionController.getCaptionText(key);
        if (text != null) {
            dialog.setEditorText(text);
        }
        dialog.setCallback(new CaptionEditDialog.CaptionEditCallback() {
            @Override
            public void onConfirm(final String text, final long newStart, final long newEnd) {
                if (newStart != start || newEnd != end) {
                    TrimDetailsReport.reportSubtitleTime();
                }
                long endTs = TimeMapper.alignToStep(newEnd, videoLength);
                snippetBar.updateSnippet(key, newStart, endTs);
                // Only the text changes here; the snippet keeps its id, so the overlay entry under
                // that key is updated in place.
                captionController.updateText(key, text);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    // Returns the free range bounded by the neighbouring snippets
    private long[] showExitDialog() {
        int pos = snippetBar.getSelectedIndex();
        SnippetSeekBarListeners.Snippet preSnippet = null;
        SnippetSeekBarListeners.Snippet nextSnippet = null;
        // With no selection, the snippet at the playhead's index and the one after it act as
        // neighbours. With a selection, its two sides are used. Example: a previous end of 3000
        // and a next start of 8000 give the range 3000 to 8000; missing neighbours fall back to 0
        // and videoLength.
        if (pos == -1) {
            int index = snippetBar.indexAt((int) currentTime);
            preSnippet = snippetBar.getSnippetAt(index);
            nextSnippet = snippetBar.getSnippetAt(index + 1);
        } else {
            preSnippet = snippetBar.getSnippetAt(pos - 1);
            nextSnippet = snippetBar.getSnippetAt(pos + 1);
        }
        long[] preAndNext = new long[2];
        if (preSnippet == null) {
            preAndNext[0] = 0;
        } else {
            preAndNext[0] = preSnippet.end;
        }
        if (nextSnippet == null) {
            preAndNext[1] = videoLength;
        } else {
            preAndNext[1] = nextSnippet.start;
        }
        return preAndNext;
    }

    private void restoreSeekPosition() {
        // Shown when the add button finds no room for a new caption.
        ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
    }

    private void openPreview() {
        // The shared project gets the current captions, or null when there are none, without being
        // saved; the saving happens in onActivityResult if the preview returns with request code 1
        // and RESULT_OK.
        EditProject project = ProjectManager.getProject();
        List<EditProject.CaptionItem> snippetList = collectSnippets();
        if (snippetList.size() > 0) {
            if (project.snippetList == null) {
                project.snippetList = new EditProject.SnippetList();
            }
            project.snippetList.items = snippetList;
        } else {
            project.snippetList = null;
        }

        String[] previewRenderNames = Arrays.copyOf(renderNames, renderNames.length + 1);
        previewRenderNames[renderNames.length] = "SubtitleRender";
        VideoEditPreviewActivity.start(this,
                project, previewRenderNames, 1, "addSubtitle", 14);

        TrimDetailsReport.reportPreviewVideo("subtitle");
    }

    /**
     * Builds caption items from the bar in its current state: each snapshot takes the overlay
     * state by snippet id, and its times are converted back to source time.
     */
    private List<EditProject.CaptionItem> collectSnippets() {
        List<EditProject.CaptionItem> snippetList = new ArrayList<>();
        for (final SnippetSeekBarListeners.Snippet snippet : snippetBar.getAllSnippets()) {
            EditProject.CaptionItem captionItem = new EditProject.CaptionItem();
            captionController.snapshotCaption(snippet.id, captionItem);
            captionItem.startTime = toSourceTime(snippet.start);
            captionItem.endTime = toSourceTime(snippet.end);
            snippetList.add(captionItem);
        }
        Collections.sort(snippetList, new Comparator<EditProject.CaptionItem>() {
            @Override
            public int compare(EditProject.CaptionItem o1, EditProject.CaptionItem o2) {
                // The long difference is clamped to the range -1 to 1 before the int cast, so a
                // large gap cannot overflow into the wrong sign; a start of 5000 against 2000
                // gives 1.
                return (int) Math.max(Math.min(o1.startTime - o2.startTime, 1), -1);
            }
        });
        return snippetList;
    }

    @Override
    protected void onSaveClicked() {
        saveSnippets();
        TrimDetailsReport.reportConfirmVideo("subtitle_edit");
    }

    private void saveSnippets() {
        List<EditProject.CaptionItem> snippetList = collectSnippets();
        // An empty caption list is stored as a null snippetList rather than an empty one.
        if (snippetList.size() > 0) {
            if (project.snippetList == null) {
                project.snippetList = new EditProject.SnippetList();
            }
            project.snippetList.items = snippetList;
        } else {
            project.snippetList = null;
        }

        ProjectManager.saveProject(project);
        this.finish();
    }


    @Override
    protected boolean shouldConfirmExit() {
        // Returns false, with no prompt, when setup never reached the project or the timeline.
        if (project == null || snippetBar == null) {
            return false;
        }

        List<SnippetSeekBarListeners.Snippet> allSnippets = snippetBar.getAllSnippets();
        EditProject.SnippetList list = project.snippetList;
        if (list != null && list.items != null) {
            // A different count means a change; otherwise the saved and current items are compared
            // in order, so the same captions in another order also count as a change.
            if (list.items.size() != allSnippets.size()) {
                if (DebugConfig.enabled) {
                    Logger.print("AddCap", "subtitle size different\n");
                    Logger.print("AddCap", "ori:" + list.items.size() + "\n");
                    Logger.print("AddCap", "new:" + allSnippets.size() + "\n");
                }
                return true;
            }
            List<EditProject.CaptionItem> subtitles = list.items;
            List<EditProject.CaptionItem> newSubtitles = collectSnippets();
            int length = newSubtitles.size();
            for (int i = 0; i < length; i++) {
                if (!subtitles.get(i).equals(newSubtitles.get(i))) {
                    if (DebugConfig.enabled) {
                        Logger.print("AddCap", "subtitle content different\n");
                        Logger.print("AddCap", "ori:" + subtitles.get(i).toString() + "\n");
                        Logger.print("AddCap", "new:" + newSubtitles.get(i).toString() + "\n");
                    }
                    return true;
                }
            }
        } else {
            // With no saved list, any caption now on the timeline counts as a change.
            if (allSnippets.size() > 0) {
                Logger.print("AddCap", "add subtitle different\n");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the caption font panel, and only leaves the screen when that panel is
        // not shown.
        if (captionController.isFontPickerShown()) {
            captionController.hidePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The grabber is released on pause and the selection is dropped from the overlay;
        // selectionActive is reset so the next rendered frame restores focus.
        if (frameGrabber != null) {
            frameGrabber.release();
        }
        selectionActive = false;
        if (captionController != null) {
            SnippetSeekBarListeners.Snippet snippet = snippetBar.getSelectedSnippet();
            if (snippet != null) {
                captionController.deselect(snippet.id);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (frameGrabber != null) {
            frameGrabber.releaseThumbGrabber();
        }
        if (thumbnailHandler != null) {
            // quitSafely ends the thumbnail thread after the messages already due are handled;
            // frames grabbed from the released grabber are not used further.
            thumbnailHandler.getLooper().quitSafely();
        }
        FontFileManager.getInstance().clearCache();
    }

    /**
     * NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP clears the activities
     * above an existing instance; the video path travels as the extra_video_path extra.
     */
    public static void start(Context context, String path) {
        Intent intent = new Intent(context, AddCaptionActivity.class);
        intent.putExtra("extra_video_path", path);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private class ThumbnailHandler extends Handler {
        ThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the background thread, one message per bound thumbnail slot.
            final int datum = msg.what;
            final TimelineDecoration.ThumbnailHolder holder = (TimelineDecoration.ThumbnailHolder) msg.obj;
            int count = msg.arg1;
            // The field is read once into a local so this run keeps one grabber even if the field
            // changes meanwhile.
            VideoFrameGrabber grabber = frameGrabber;
            if (grabber == null) {
                return;
            }

            // The slot index is spread over the edited timeline: with videoLength 10000 and count
            // 5, slot 3 maps to 4000. That is converted to source time and scaled by 1000 for the
            // grabber.
            int pos = (int) (videoLength * (datum - 1) / count);
            final Bitmap bitmap = grabber.getThumbnailBitmapAt(toSourceTime(pos) * 1000L, false);
            if (bitmap == null) {
                return;
            }

            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The holder may have been rebound while the frame was grabbed; the bitmap is
                    // set only if it still shows the same position.
                    if (holder.getAdapterPosition() == datum) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private void updateVideoLength() {
        // Maps the raw player duration through the project's edits, giving the length of the
        // edited timeline.
        videoLength = TimeMapper.toMappedTime(project, duration);
    }

    /**
     * Converts a player position with TimeMapper.toSourceTime. When format is true, it clamps the
     * result to the range 0 to videoLength, so with videoLength 10000 a result of -300 becomes 0
     * and 12000 becomes 10000.
     */
    private long toEditTime(long sourceTime, boolean format) {
        if (project == null) {
            return sourceTime;
        }
        long val = TimeMapper.toSourceTime(project, sourceTime);
        if (format) {
            if (val < 0) {
                val = 0;
            }
            if (val > videoLength) {
                val = videoLength;
            }
        }
        return val;
    }

    /**
     * Converts the other way, through TimeMapper.toEditedTime; with no project loaded it returns
     * its input.
     */
    private long toSourceTime(long eidtTime) {
        if (project == null) {
            return eidtTime;
        }
        return TimeMapper.toEditedTime(project, eidtTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openPreview passes, so confirming in the preview saves the
        // captions and closes this screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveSnippets();
        }
    }

    @Override
    public String getActivityAlias() {
        return "添加字幕页面";
    }

    @Override
    protected int getTitleRes() {
        return appstacks.message.R.string.Base_Widget_AppCompat_ButtonBar_AlertDialog;
    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }
}
