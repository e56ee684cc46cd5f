/*
 * Manages the pause image for a live stream through static methods and two pieces of shared static
 * state. showPauseImageDialog records the channel and whether a pause file exists, reports the
 * click, and then opens either a preview dialog or an image picker. The preview can replace the
 * image by opening the picker again, or reset it by setting the LiveSettings flag to true and
 * deleting the file in the background. editPauseImage crops an image uri, saves the crop to the
 * pause file path on a background thread, and on success sets the LiveSettings flag to false and
 * posts a toast to the UI thread. Reports made after the dialog reuse the channelId and
 * hasPauseImage recorded by the latest showPauseImageDialog call.
 */
package com.dorvito.screen.recorder.main.live.platforms;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveSettingReport;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture.CropPictureDialog;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;

public class LivePauseImageHelper {
    /**
     * Reflects whether a file existed when the dialog opened; later reports send this value even
     * after the image has changed.
     */
    private static boolean hasPauseImage;
    /**
     * Null until showPauseImageDialog has run; the picker interceptor and editPauseImage report
     * with whatever value it last held.
     */
    private static String channelId;

    public static void showPauseImageDialog(String channelId, Activity context) {
        LivePauseImageHelper.channelId = channelId;
        // Checked before reporting, so the click report carries whether a file existed.
        hasPauseImage = hasPauseImageFile();
        YoutubeLiveSettingReport.reportPauseImageSettingClick(channelId, hasPauseImage);
        if (hasPauseImage) {
            showPreviewDialog(context);
        } else {
            pickPauseImage(context);
        }
    }

    private static void showPreviewDialog(Activity context) {
        String pauseFile = RecordingPaths.RecordMasterPaths.getLiveVideoPauseFile();
        // With no pause path, no dialog appears at all.
        if (pauseFile != null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.durec_live_cover_preview_dialog_layout, null);
            ImageView imageView = contentView.findViewById(R.id.durec_preview_image);
            // Both caches are skipped so that, after a replace at the same path, the preview shows
            // the new file and not an old cached copy.
            ImageLoader.with(context)
                    .load(pauseFile)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(appstacks.message.R.drawable.tv_header_title)
                    .error(appstacks.message.R.drawable.tv_header_title)
                    .into(imageView);
            CustomDialog previewDialog = new CustomDialog(context);
            previewDialog.setTitle(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
            previewDialog.setCustomView(contentView);
            previewDialog.setDismissible(true);
            previewDialog.setHeight(-2);
            previewDialog.setCanceledOnTouchOutside(true);
            previewDialog.setPositiveButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon1,
                    (dialog, which) -> {
                        YoutubeLiveSettingReport.reportPauseImageChangeClick(channelId);
                        // The picker is opened before the preview closes.
                        pickPauseImage(context);
                        previewDialog.dismiss();
                    });
            previewDialog.setNegativeButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_PopupMenu_Large,
                    (dialog, which) -> {
                        YoutubeLiveSettingReport.reportPauseImageResetClick(channelId);
                        // The flag is set before the background delete runs, so it flips even when
                        // the file is already gone or the delete fails.
                        LiveSettings.getInstance(context.getApplicationContext()).setUdp(true);
                        deletePauseImage();
                        previewDialog.dismiss();
                    });
            previewDialog.show();
        }
    }

    private static void deletePauseImage() {
        // The path is resolved again inside the task, and the delete happens off the calling
        // thread.
        ThreadUtils.runInBackground(() -> {
            String filePath = RecordingPaths.RecordMasterPaths.getLiveVideoPauseFile();
            if (filePath == null) {
                return;
            }
            File pauseFile = new File(filePath);
            if (pauseFile.exists()) {
                boolean deleted = pauseFile.delete();
                Logger.log("LivePauseImage", "delete live pause suc:" + deleted);
            }
        });
    }

    private static boolean hasPauseImageFile() {
        String filePath = RecordingPaths.RecordMasterPaths.getLiveVideoPauseFile();
        if (filePath == null) {
            return false;
        }
        return new File(filePath).exists();
    }

    private static void pickPauseImage(Activity context) {
        // Opens an image-only, single-select picker without camera or GIFs; the activity and the
        // code 0xfe are handed to start.
        MediaPicker.newBuilder()
                .setShowCamera(false)
                .setMaxCount(2)
                .setShowVideo(false)
                .setShowGif(false)
                .setSingleMode(true)
                .setSelectInterceptor((index, mediaInfo) -> {
                    // Reports each selection with the state recorded when the dialog opened, and
                    // returns false.
                    YoutubeLiveSettingReport.reportPauseImageSelectClick(channelId, hasPauseImage);
                    return false;
                })
                .start(context, 0xfe);
    }

    public static void editPauseImage(Activity context, String uri) {
        CropPictureDialog cropPictureDialog = new CropPictureDialog(context);
        cropPictureDialog.setTitle(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse);
        cropPictureDialog.setMessage(context.getString(R.string.durec_set_live_pause_image_tips_more));
        cropPictureDialog.loadSource(uri);
        // A null crop fails at once; a non-null one is saved on a background thread.
        cropPictureDialog.setCropCallback(bitmap -> {
            if (bitmap != null) {
                ThreadUtils.runInBackground(() -> {
                    String path = RecordingPaths.RecordMasterPaths.getLiveVideoPauseFile();
                    if (path == null) {
                        showSaveFailure("Path of pause is null.");
                        return;
                    }
                    File pauseFile = new File(path);
                    // The output format follows the source MIME type. For example, image/png is
                    // saved as PNG, while image/jpeg or any other known type is saved as JPEG,
                    // both at quality 100. An unknown type stops the save.
                    String supportMimeType = BitmapUtils.getMimeType(uri);
                    Logger.log("LivePauseImage", "selected pause mime type:" + supportMimeType);
                    if (supportMimeType == null) {
                        showSaveFailure("MimeType of pause is unknown.");
                        return;
                    }
                    boolean isCompatibleMimeType = "image/png".equalsIgnoreCase(supportMimeType);
                    String savedPath = BitmapUtils.saveBitmap(pauseFile, bitmap,
                            isCompatibleMimeType ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                            100);
                    Logger.log("LivePauseImage", "saved pause path:" + savedPath);
                    if (savedPath == null) {
                        showSaveFailure("Failed to save pause bitmap.");
                        return;
                    }

                    // The flag is set only after the bitmap has been saved.
                    LiveSettings.getInstance(context.getApplicationContext())
                            .setUdp(false);
                    YoutubeLiveSettingReport.reportPauseImageSetSuccess(channelId, hasPauseImage);
                    // The toast is posted because this code runs on the background thread.
                    ThreadUtils.runOnUiThread(() -> {
                        ToastUtils.show(context.getString(R.string.durec_set_live_pause_image_success));
                    });
                });
            } else {
                showSaveFailure("Selected bitmap is null.");
            }
        });
        cropPictureDialog.show();
    }

    /**
     * Posts to the UI thread so both the crop callback and the background save task can call it;
     * every failure shows the same toast.
     */
    private static void showSaveFailure(String message) {
        ThreadUtils.runOnUiThread(() -> {
            ToastUtils.show(R.string.durec_set_live_pause_image_failed);
        });
    }
}
