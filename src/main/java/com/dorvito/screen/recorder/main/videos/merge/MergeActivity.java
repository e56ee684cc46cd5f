/*
 * Joins a list of picked videos into one MP4 file while a progress screen is shown, then opens a
 * result screen. The videos arrive in the launch intent, and onCreate hands them to beginMerge.
 * beginMerge either merges at once or first asks through a dialog when the clips differ in width
 * or height. The stitcher reports back through mergeCallback, which updates progress, writes
 * metadata, records attach links and analytics, and finishes. After a failed start, an error or a
 * cancelled dialog, the picker reopens with the last selection, and its result feeds beginMerge
 * again, so one activity can run several attempts.
 */
package com.dorvito.screen.recorder.main.videos.merge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.utils.ScreenAdUtils;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.videos.DuVideoEditResultActivity;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.media.VideoStitcher;
import com.dorvito.screen.recorder.media.metadata.MediaMetadataWriter;
import com.dorvito.screen.recorder.media.util.ExceptionUtil;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.config.attach.AttachTracker;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MergeActivity extends BaseActivity {

    /**
     * The list last passed to beginMerge. It seeds the picker with the previous choice, and its
     * names are the source paths given to attach tracking.
     */
    private ArrayList<VideoItem> selectedItems;
    /**
     * The list actually handed to the stitcher, set only once mergeVideos has an output path. Its
     * watermark flags decide the flag of the saved video.
     */
    private ArrayList<VideoItem> mergeItems;

    /**
     * Created on the first merge and reused by later attempts. The cancel button and onDestroy
     * both cancel it.
     */
    private VideoStitcher merger;
    private VideoEditProgressView progressView;

    /**
     * Stays -1 until the stitcher's onStart, so a cancel or failure before that reports a duration
     * of -1.
     */
    private long startTimeMillis = -1;

    /**
     * Stores the list under the same key that onCreate reads back. A null or empty list makes the
     * activity finish at once.
     */
    public static void launch(Context context, ArrayList<VideoItem> videoPaths) {
        Intent intent = new Intent(context, MergeActivity.class);
        intent.putParcelableArrayListExtra("extra_video_paths", videoPaths);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.initActivity(this);
        ArrayList<VideoItem> paths = getIntent().getParcelableArrayListExtra("extra_video_paths");
        // With nothing to merge, the activity closes before it builds any view.
        if (paths == null || paths.isEmpty()) {
            finish();
            return;
        }

        // The progress view is the whole content. beginMerge hides it, and mergeVideos shows it
        // again once a merge is really starting.
        progressView = new VideoEditProgressView(this);
        setContentView(progressView);

        setupViews();
        beginMerge(paths);
    }

    private void setupViews() {
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only asks the stitcher to stop, and onCancelled does the finishing. The
                // null check covers a tap before any merge was created.
                if (merger != null)
                    merger.cancel();

                trackEvent("save_video_cancel", null);
            }
        });

        progressView.setProgress(0);
        progressView.setProgressText(com.dorvito.capturefree.recorder.R.string.durec_share_saving);
    }

    private void beginMerge(ArrayList<VideoItem> videoInfoList) {
        // Kept hidden until mergeVideos calls show, so no progress bar sits behind the size
        // dialog.
        progressView.hide();
        selectedItems = videoInfoList;
        // Size check
        if (hasMixedSizes(videoInfoList)) {
            showSizeDialog(videoInfoList);
        } else {
            mergeVideos(videoInfoList);
        }
    }

    /**
     * Compares each item's width and height with the first positive values seen. A non-positive
     * reference is replaced by the next item's value. For example, 0x0 then 1280x720 gives false,
     * while 1280x720 then 0x0 gives true.
     */
    private boolean hasMixedSizes(List<VideoItem> pathList) {
        if (pathList == null || pathList.isEmpty()) {
            // Callers in this class pass only non-empty lists, because onCreate and
            // onActivityResult check first.
            throw new IllegalArgumentException("path list is empty!");
        }

        int w = -1, h = -1;
        for (VideoItem path : pathList) {

            int vw = path.getWidth();
            int vh = path.getHeight();

            if (w <= 0) {
                w = vw;
            }

            if (h <= 0) {
                h = vh;
            }
            if (w != vw || h != vh) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses a generic icon-and-message dialog layout, with the title hidden and the top padding
     * removed. Confirming merges the clips despite their sizes, and cancelling reopens the picker
     * so the selection can be changed. The dialog-shown event is logged on every call, whatever
     * the choice.
     */
    private void showSizeDialog(final ArrayList<VideoItem> videoInfoList) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(com.dorvito.capturefree.recorder.R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView)contentView.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_icon))
                .setImageResource(com.dorvito.capturefree.recorder.R.drawable.durec_video_merge_size_different_dialog_icon);
        ((TextView)contentView.findViewById(com.dorvito.capturefree.recorder.R.id.emoji_message))
                .setText(com.dorvito.capturefree.recorder.R.string.durec_video_size_different_dialog_msg);
        contentView.setPadding(contentView.getPaddingLeft(), 0, contentView.getPaddingRight(), contentView.getPaddingBottom());
        new CustomDialog.DialogBuilder(this)
                .setView(contentView)
                .setCancelable(true)
                .setPositiveButton(R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mergeVideos(videoInfoList);
                        dialog.dismiss();
                        trackEvent("merge_confirm", null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        openPicker();
                        trackEvent("merge_cancel", null);
                    }
                })
                .show();

        trackEvent("merge_dialog_show", null);
    }

    /**
     * If no output directory is available, this shows a toast and returns without merging, which
     * leaves the progress view hidden and the activity open. Otherwise each item becomes a clip
     * built from its name, with the same fixed values for the other Clip arguments.
     */
    private void mergeVideos(ArrayList<VideoItem> videoInfoList) {
        String destPath = createOutputPath();
        if (destPath == null) {
            ToastUtils.showLong(R.string.Theme_Design_Light);
            return;
        }
        mergeItems = videoInfoList;

        if (merger == null) {
            merger = new VideoStitcher();
            merger.setListener(mergeCallback);
        }

        progressView.show();
        List<VideoStitcher.Clip> clips = new ArrayList<>(videoInfoList.size());
        for (VideoItem item : videoInfoList) {
            VideoStitcher.Clip clip = new VideoStitcher.Clip(item.getName(), -1, -1, 1f, 0, null, false, null);
            clips.add(clip);
        }

        // Reset so that a start time from an earlier attempt is never reused. onStart sets the
        // real value.
        startTimeMillis = -1;
        int result = merger.start(destPath, clips);
        // A result of 1 is treated as a missing source file and goes through the same error path
        // as callback errors, which reopens the picker. Other results are left to the callbacks.
        if (result == 1) {
            onMergeError(new FileNotFoundException("File not found"));
        }
    }

    /**
     * Builds <dir>/<stamp>_edited.mp4, where the stamp is the current local time in
     * yyyyMMdd_HHmmss form. It returns null when the edit directory is unavailable.
     */
    private String createOutputPath() {
        String dir = RecordingPaths.VideoEditPaths.getVideoEditDir();
        if (dir == null)
            return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileNameSuffix = dateFormat.format(new Date(System.currentTimeMillis()));
        StringBuilder fileName = new StringBuilder(dir)
                .append(File.separator).append(fileNameSuffix).append("_edited.").append("mp4");
        return fileName.toString();
    }

    /**
     * Drives the UI for one merge attempt. onFinished and onCancelled finish the activity, onError
     * reopens the picker, and onStart and onProgress only update the UI.
     */
    private VideoStitcher.StitchListener mergeCallback = new VideoStitcher.StitchListener() {

        @Override
        public void onStart() {
            // The start time is taken here rather than in mergeVideos, so durations count from
            // when the stitcher actually begins.
            startTimeMillis = System.currentTimeMillis();
            progressView.setProgress(0);
            if (AdNoop.canShowAd(MergeActivity.this, AdPlacement.SCREEN_VIDEO_EDIT_AD)) {
                ScreenAdUtils.showAd(AdPlacement.SCREEN_VIDEO_EDIT_AD);
            }
        }

        @Override
        public void onFinished(String path, long fileSize) {
            progressView.setProgress(100);
            // Writes the file's last-modified time into its metadata before the video is saved and
            // shown.
            syncFileTime(path);

            // beginMerge and mergeVideos receive the same argument, so selectedItems and
            // mergeItems are one list here.
            List<String> paths = new ArrayList<>();
            for (VideoItem v : selectedItems) {
                paths.add(v.getName());
            }
            // Both attach records, tagged first and last, link every source name to the output.
            // They are bracketed by beginBatch and endBatch on the same tracker.
            AttachTracker.getInstance(getApplicationContext()).beginBatch();
            AttachTracker.getInstance(getApplicationContext()).trackAttach(paths, path, "attach_app_first");
            AttachTracker.getInstance(getApplicationContext()).trackAttach(paths, path, "attach_app_last");
            AttachTracker.getInstance(getApplicationContext()).endBatch();

            boolean hasWatermark = false;
            // The output counts as watermarked if any single source is. For example, one marked
            // clip among three makes it true.
            for (VideoItem videoItem : mergeItems) {
                hasWatermark |= VideoPersistence.hasWatermark(videoItem.getName());
            }
            RecordingUtils.saveVideo(getApplicationContext(), path, hasWatermark, false);

            // The activity finishes before the result screen starts, so going back from that
            // screen does not return here.
            finish();
            ToastUtils.showLong(getApplicationContext(), R.string.Theme_Design);

            trackEventWithFlag("save_video_suc", null, true);
            trackDuration("success", System.currentTimeMillis() - startTimeMillis);
            DuVideoEditResultActivity.start(MergeActivity.this, path, hasWatermark);
        }

        @Override
        public void onCancelled() {
            finish();
            // Finishes without reopening the picker, and logs -1 if the cancel came before
            // onStart.
            trackDuration("cancel", startTimeMillis > 0 ? System.currentTimeMillis() - startTimeMillis : -1);
        }

        @Override
        public void onError(Exception e) {
            // Every error goes to onMergeError, which chooses the message by exception type.
            if (e instanceof ExceptionUtil.UnsupportedFileException) {
                onMergeError(e);
            } else {
                onMergeError(e);
            }
        }

        @Override
        public void onProgress(int progress) {
            progressView.setProgress(progress);
            // From 50 percent on, each progress call that passes the ad check pre-fetches the
            // native ad for the result screen.
            if (progress >= 50 && AdNoop.canShowAd(MergeActivity.this, AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD)) {
                AdMediatorRegistry.getAdMediator(MergeActivity.this, AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD).preFetch();
            }
        }
    };

    /**
     * Chooses a toast by exception type. Unsupported files and unknown errors are also reported to
     * Analytics, while out-of-space and missing-file errors are not. It then reopens the picker
     * with the previous selection and logs the failure and its duration.
     */
    private void onMergeError(Exception e) {
        if (e instanceof ExceptionUtil.UnsupportedFileException ) {
            ToastUtils.showLong(getApplicationContext(), com.dorvito.capturefree.recorder.R.string.durec_merge_video_fail_by_not_available);
            Analytics.reportException("merge error: ", e);
        } else if (e instanceof ExceptionUtil.OutOfSpaceException) {
            ToastUtils.showLong(R.string.Theme_Design_Light);
        } else if (e instanceof FileNotFoundException) {
            ToastUtils.showLong(getApplicationContext(), com.dorvito.capturefree.recorder.R.string.durec_video_not_found);
        } else {
            ToastUtils.showLong(getApplicationContext(), R.string.TextAppearance_MaterialComponents_Headline6);
            Analytics.reportException("merge error: ", e);
        }

        openPicker();

        // A null exception is logged with an empty message.
        trackEventWithFlag("save_video_fail", e == null ? "" : e.getMessage(), true);
        trackDuration("fail", startTimeMillis > 0 ? System.currentTimeMillis() - startTimeMillis : -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any merge still running when the activity is destroyed.
        if (merger != null)
            merger.cancel();
    }

    private static void syncFileTime(String path) {
        updateMetadata(path);
    }

    /**
     * Any failure is printed and ignored, so a metadata error never stops the save that follows.
     */
    private static void updateMetadata(String path) {
        File f = new File(path);
        MediaMetadataWriter metadataWriter = new MediaMetadataWriter();
        metadataWriter.setModifiedTime(f.lastModified());
        try {
            MediaMetadataWriter.write(f, metadataWriter, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the multi-select picker with the previous selection preselected and no camera entry.
     * It uses request code 4, which onActivityResult checks.
     */
    private void openPicker() {
        MediaPicker.newBuilder()
                .setDataType(0)
                .setShowCamera(false)
                .setTitleRes(R.string.Animation_AppCompat_DropDownUp)
                .setMinCount(0)
                .setSingleMode(false)
                .setOriginalMedias(selectedItems)
                .start(this, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 4 that carries a non-empty list restarts the merge. Every
        // other outcome, such as backing out of the picker, finishes the activity.
        if (resultCode == RESULT_OK && requestCode == 4) {
            if (data != null) {
                ArrayList<VideoItem> videoInfoList = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (videoInfoList != null && videoInfoList.size() > 0) {
                    beginMerge(videoInfoList);
                    return;
                }
            }
        }
        finish();
    }

    @Override
    public String getActivityAlias() {
        return "视频拼接页";
    }

    /**
     * All events go under the merge_details group. This helper always passes false for the last
     * flag, while the success and failure events pass true through trackEventWithFlag.
     */
    private void trackEvent(String k, String v) {
        Analytics.logKeyValueFlag("merge_details", k, v, false);
    }

    private void trackEventWithFlag(String k, String v, boolean sum) {
        Analytics.logKeyValueFlag("merge_details", k, v, sum);
    }

    /**
     * Logs the elapsed time under merge_save_time, tagged success, cancel or fail. A value of -1
     * marks an attempt that never reached onStart.
     */
    private void trackDuration(String v, long valueMillis) {
        Analytics.logTimed("merge_details", "merge_save_time", v, valueMillis);
    }
}
