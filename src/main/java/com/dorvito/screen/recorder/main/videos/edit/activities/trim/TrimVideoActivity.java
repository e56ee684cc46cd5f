/*
 * Lets the user pick a time window on a video and stores it on the shared EditProject: the part to
 * keep in mode 1, or a middle part to remove in mode 0. The mode comes from the intent.
 * isValidVideo then reads the video length, seeds the range bar from any stored range, fills the
 * bar with thumbnails and may show a first-run tip. Moving a cursor seeks the player. Preview
 * writes the window to the project and opens VideoEditPreviewActivity. Save re-maps music clips
 * through TrimRangeUtils, stores the window, saves the project and finishes.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.trim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.main.videos.edit.TrimDetailsReport;
import com.dorvito.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.template.ProjectManager;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.dorvito.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.dorvito.screen.recorder.media.VideoFrameGrabber;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.io.IOException;

public class TrimVideoActivity extends BaseVideoEditActivity implements View.OnClickListener, RangeSeekBar.OnCursorChangeListener {
    private RangeSeekBar rangeSeekBar;
    private View cutInfoBar;
    private TextView previewButton;
    private VideoFrameGrabber trimmer;
    /**
     * Read in isValidVideo; it serves as the range bar's maximum and as the full-length test on
     * save.
     */
    private long durationMs = 0;
    private RangeSeekBarContainer rangeContainer;
    private EditProject project;

    /**
     * Cleared on the first slider interaction, so the precise-cut tip is considered only once per
     * activity instance.
     */
    private boolean firstShow = true;
    // 1 = trim, 0 = remove middle
    private int mode = 1;
    /**
     * Cursor positions at load time, compared in shouldConfirmExit to decide whether there are
     * unsaved changes.
     */
    private int initialStart = 0;
    private int initialEnd;

    private String[] renderNames = new String[]{"CropRender", "RotateRender"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setToolLayout(R.layout.durec_video_edit_trim_layout);
        showSettings();
        project = ProjectManager.getProject();
    }

    @Override
    protected void onPlayerAttached(VideoEditPlayer player) {
        player.enableRenders(renderNames);
    }

    private void showSettings() {
        rangeContainer = (RangeSeekBarContainer) findViewById(R.id.trim_range_seek_bar_container);
        rangeContainer.setRangeSeekBarContainerListener(new RangeSeekBarContainer.RangeSeekBarContainerListener() {
            @Override
            public void onSideTextClick(boolean start) {
                TrimDetailsReport.reportSliderClick();
            }

            @Override
            public void onCursorValueInput(boolean start, int scrollBy) {
            }
        });
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.trim_range_seek_bar);
        rangeSeekBar.setMaskMode(mode);
        rangeSeekBar.addOnCursorChangeListener(this);
        rangeSeekBar.setInteraction(new RangeSeekBar.RangeSeekBarInteractionListener() {
            @Override
            public void onInteract() {
                TrimDetailsReport.reportSlider();
                restoreSeekPosition();
            }
        });

        cutInfoBar = findViewById(R.id.cut_seekbar_infobar);
        previewButton = (TextView) findViewById(R.id.trim_preview_btn);
        previewButton.setOnClickListener(this);
    }

    @Override
    protected boolean isIntentValid(Intent intent) {
        // Any mode other than 0 or 1 rejects the intent; a missing extra means trim.
        mode = intent.getIntExtra("mode", 1);
        return mode == 1 || mode == 0;
    }

    @Override
    protected boolean isValidVideo(String videoPath) {
        // Without a stored range, the window starts as the whole video, from 0 to durationMs.
        durationMs = FileHelper.getVideoDuration(videoPath);
        if (mode == 1) {
            if (project.trimRange != null) {
                // Stored ranges are longs but cursor values are ints, hence the casts.
                initialStart = (int) project.trimRange.start;
                initialEnd = (int) project.trimRange.end;
            } else {
                initialEnd = (int) durationMs;
            }
        } else if (mode == 0) {
            if (project.cutRange != null) {
                initialStart = (int) project.cutRange.start;
                initialEnd = (int) project.cutRange.end;
            } else {
                initialEnd = (int) durationMs;
            }
        }
        // An IOException from setting the grabber path rejects the video. The bar is filled and
        // the tip shown only once the grabber is ready.
        try {
            initTrimmer(videoPath);
            unregisterQuitReceiver();
            resetView();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void applyStoredLocale() {
        getPlayer().setTimeRenderFlags(0x0);
    }

    private void initTrimmer(String videoPath) throws IOException {
        trimmer = new VideoFrameGrabber();
        int maxThumbSize = this.getResources().getDimensionPixelOffset(R.dimen.durec_trim_snippet_min_side_max_width);
        trimmer.setGrabMaxSmallWidth(maxThumbSize);
        trimmer.setPath(videoPath);
    }

    private void unregisterQuitReceiver() {
        // The max is set first, so the bar spans the whole video before the cursors are placed.
        rangeSeekBar.setMax((int) durationMs);
        rangeSeekBar.setCursorValues(initialStart, initialEnd);
        rangeSeekBar.clearThumbnails();
        // Grab ten evenly spaced thumbnails (times in microseconds)
        for (long t = 0; t < durationMs * 1000L; t += (durationMs * 1000L / 10L)) {
            // For a 5000 ms video the step is 500000 µs, so frames come from 0 s, 0.5 s and so on
            // up to 4.5 s.
            Bitmap bitmap = trimmer.getThumbnailBitmapAt(t, false);
            rangeSeekBar.addThumbnail(bitmap);
        }
        if (trimmer != null) {
            // The thumbnail grabber is released once all thumbnails are taken; the grabber itself
            // is released in onPause.
            trimmer.releaseThumbGrabber();
        }
    }


    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            initPlayer();
        }
    }

    private void initPlayer() {
        // A remove-middle window that keeps less than 1000 of video is refused with a toast before
        // anything is written.
        if (!loadVideoAsync()) {
            //video duration too short
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        // The window is written straight to the project without re-mapping music clips; that
        // re-mapping happens only on save.
        EditProject project = ProjectManager.getProject();
        project.videoPath = getVideoPath();
        int start = rangeSeekBar.getLeftCursorValue();
        int end = rangeSeekBar.getRightCursorValue();
        String action = "";
        String editMode = "";
        int pageType;
        String[] previewRenders;
        if (mode == 0) {
            previewRenders = new String[]{"CropRender", "RotateRender"};
            if (project.cutRange == null) {
                project.cutRange = new EditProject.CutRange();
            }
            project.cutRange.start = start;
            project.cutRange.end = end;
            editMode = "removeMid";
            pageType = 4;
            action = "removemid";
        } else if (mode == 1) {
            previewRenders = new String[]{"CropRender", "RotateRender"};
            if (project.trimRange == null) {
                project.trimRange = new EditProject.TrimRange();
            }
            project.trimRange.start = start;
            project.trimRange.end = end;
            editMode = "trim";
            pageType = 2;
            action = "trim";
        } else {
            pageType = 0;
            previewRenders = renderNames;
        }
        VideoEditPreviewActivity.start(this, project, previewRenders, 1, editMode,
                pageType);
        TrimDetailsReport.reportPreviewVideo(action);
    }

    @Override
    protected void onSaveClicked() {
        // The confirm event is reported for the current mode whether or not the length check let
        // the save through.
        showPlayErrorDialog();
        if (mode == 1) {
            TrimDetailsReport.reportConfirmVideo("trim_edit");
        } else if (mode == 0) {
            TrimDetailsReport.reportConfirmVideo("removemid_edit");
        }
    }

    private void showPlayErrorDialog() {
        if (!loadVideoAsync()) {
            //video duration too short
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        // showExitDialog updates the project in place and returns it, so the project is saved only
        // after the window and music clips are updated.
        ProjectManager.saveProject(showExitDialog());
        finish();
    }

    private boolean loadVideoAsync() {
        // For remove-middle, the kept length is start plus the tail after end: with max 10000,
        // start 400 and end 9500, the kept length is 900, which fails. Trim windows always pass.
        int maxX = rangeSeekBar.getMax();
        //0 <= start <= end <= maxX;
        int start = rangeSeekBar.getLeftCursorValue();
        int end = rangeSeekBar.getRightCursorValue();
        if (mode == 0) {
            if (start + (maxX - end) < 1000) {
                return false;
            }
        }
        return true;
    }

    private EditProject showExitDialog() {
        EditProject project = this.project;
        int start = rangeSeekBar.getLeftCursorValue();
        int end = rangeSeekBar.getRightCursorValue();
        if (mode == 1) {
            // Makes sure a range exists so TrimRangeUtils re-maps clips from it. The re-mapping
            // must run before the new start and end are written, because it reads the old range
            // from the project.
            if (project.trimRange == null) {
                project.trimRange = new EditProject.TrimRange();
            }
            TrimRangeUtils.setTrimRange(project, start, end);
            // A window that covers the whole video clears the trim range, so the project records
            // no trim.
            if (start == 0 && end == durationMs) {
                project.trimRange = null;
            } else {
                project.trimRange.start = start;
                project.trimRange.end = end;
            }
        } else if (mode == 0) {
            if (project.cutRange == null) {
                project.cutRange = new EditProject.CutRange();
            }
            TrimRangeUtils.setRemoveMidRange(project, start, end);
            // Remove-middle always stores its window, even one that spans the whole bar.
            project.cutRange.start = start;
            project.cutRange.end = end;
        }
        return project;
    }

    @Override
    protected boolean shouldConfirmExit() {
        // True when either cursor has moved from where it was placed at load time.
        return rangeSeekBar.getLeftCursorValue() != initialStart
                || rangeSeekBar.getRightCursorValue() != initialEnd;
    }

    @Override
    public void onCursorMove(RangeSeekBar rangeSeekBar, long cursorValue, boolean isEditing) {
        // Each cursor movement seeks the preview player to that cursor's time.
        getPlayer().seekTo((int) cursorValue);
    }

    @Override
    public void onCursorRelease(RangeSeekBar rangeSeekBar, long cursorValue, boolean isEditing) {
        getPlayer().seekTo((int) cursorValue);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK runs the save path, which applies the current window and
        // finishes.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showPlayErrorDialog();
        }
    }

    private void restoreSeekPosition() {
        // Runs only on the first slider interaction. The tip preference is marked before the tip
        // is shown, so it is not shown again.
        if (firstShow) {
            firstShow = false;
            if (!AppPreferences.getInstance(this).isTipShown()) {
                AppPreferences.getInstance(this).markTipShown();
                showPreciseCutTip();
            }
        }
    }

    public void resetView() {
        int tipResid = 0;
        boolean show = false;
        if (mode == 0) {
            // Each mode checks its own first-run preference; when that returns false, no tip is
            // shown.
            show = AppPreferences.getInstance(this).consumeRemoveFirstRun();
            tipResid = R.string.durec_guide_remove_middle_video_slider;
        } else if (mode == 1) {
            show = AppPreferences.getInstance(this).consumeTvFirstRun();
            tipResid = appstacks.message.R.string.Widget_MaterialComponents_TextInputLayout_OutlinedBox_Dense;
        }
        if (!show) {
            return;
        }
        final int tipText = tipResid;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuideBubbleWindow topTip = new GuideBubbleWindow(TrimVideoActivity.this);
                // The bubble sits below the range bar, at the left cursor's x position.
                Point off = WindowGeometry.getViewBottomCenter(rangeSeekBar);
                off.x = rangeSeekBar.getLeftCursorX();
                GuideBubbleWindow.GuideItem topBubble = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                        .text(getString(tipText))
                        .gravity(Gravity.BOTTOM)
                        .offset(off)
                        .anchor(rangeSeekBar)
                        .build();
                topTip.addItem(topBubble);
                topTip.show();

            }
        });
    }

    private void showPreciseCutTip() {
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               GuideBubbleWindow topTip = new GuideBubbleWindow(TrimVideoActivity.this);
               // Anchored to the container's left-side text view rather than to the bar itself.
               GuideBubbleWindow.GuideItem topBubble = new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                       .text(getString(R.string.durec_precise_cut_tip))
                       .gravity(Gravity.BOTTOM)
                       .anchor(rangeContainer.findViewById(R.id.rangebar_container_lefttext))
                       .build();
               topTip.addItem(topBubble);
                topTip.show();
           }
       });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the grabber on pause; thumbnails already on the bar stay until onDestroy.
        if (trimmer != null) {
            trimmer.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks are needed because onCreate can return early when finishing, before the
        // views and grabber are set up.
        if (rangeSeekBar != null) {
            rangeSeekBar.clearThumbnails();
        }
        if (trimmer != null) {
            trimmer.releaseThumbGrabber();
        }
    }

    @Override
    protected int getTitleRes() {
        // Any mode other than 1 gets the remove-middle title.
        if (mode == 1) {
            return appstacks.message.R.string.TextAppearance_MaterialComponents_Caption;
        } else {
            return R.string.durec_remove_middle;
        }
    }

    @Override
    protected int getSaveTextRes() {
        return appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu;
    }

    @Override
    public String getActivityAlias() {
        return "视频裁切页面";
    }

    public static void start(Context context, String videoPath, int mode) {
        Intent intent = new Intent(context, TrimVideoActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.putExtra("mode", mode);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP reuses an existing
        // instance in the task by clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
