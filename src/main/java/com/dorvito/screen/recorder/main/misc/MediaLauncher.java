/*
 * Static entry points that turn a media action on a path or a list of paths into the matching
 * dialog or activity. Sharing goes to ShareDialog, confirmed deletion to DeleteCallbacks or
 * VideoDeleter, and the rest to the editor, player, merge and GIF-conversion activities. Video
 * sharing and playback first check that the file exists and show a not-found toast when it does
 * not. Video editing first requests the storage permission group. Most methods after the alias
 * comment only forward to earlier ones.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.module.media.model.VideoInfo;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.main.debug.OnePlusDebug;
import com.dorvito.screen.recorder.main.picture.DeleteCallbacks;
import com.dorvito.screen.recorder.main.picture.PictureEditActivity;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.player.PlayerActivity;
import com.dorvito.screen.recorder.main.videos.VideoDeleter;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.dorvito.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.dorvito.screen.recorder.main.videos.merge.MergeActivity;
import com.dorvito.screen.recorder.ui.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaLauncher {
    /**
     * Each share method builds a new ShareDialog, loads it with a type number and the data, then
     * shows it. shareImage and shareImages use the same type and differ only in one path versus a
     * list.
     */
    public static void shareImage(Context context, String path, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setSingleShareData(1, path, callback);
        shareDialog.show();
    }

    public static void shareImages(Context context, ArrayList<String> paths, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setShareData(1, paths, callback);
        shareDialog.show();
    }

    public static void sharePicture(Context context, String path, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setSingleShareData(4, path, callback);
        shareDialog.show();
    }

    public static void sharePictures(Context context, ArrayList<String> paths, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setShareData(4, paths, callback);
        shareDialog.show();
    }

    /**
     * The path is checked before any dialog is built. A null, empty or missing path gives the
     * not-found toast, and the callback and empty listener never reach a dialog.
     */
    public static void shareVideoPath(Context context, String path, ShareDialog.ShareCallback callback, ShareDialog.ShareEmptyListener shareEmptyListener) {
        if (isExistingFile(path)) {
            ShareDialog shareDialog = new ShareDialog(context);
            shareDialog.setSingleShareSelection(0, path, callback, shareEmptyListener);
            shareDialog.show();
        } else {
            ToastUtils.show(R.string.durec_video_not_found);
        }
    }

    /**
     * Same existence check as shareVideoPath, applied to video.getPath(), but the whole VideoInfo
     * is handed to the dialog.
     */
    public static void shareVideo(Context context, VideoInfo video, ShareDialog.ShareCallback callback, ShareDialog.ShareEmptyListener shareEmptyListener) {
        if (isExistingFile(video.getPath())) {
            ShareDialog shareDialog = new ShareDialog(context);
            shareDialog.setVideoShareSelection(0, video, callback, shareEmptyListener);
            shareDialog.show();
        } else {
            ToastUtils.show(R.string.durec_video_not_found);
        }
    }

    public static void shareToMessenger(Context context, String path, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setSingleShareData(3, path, callback);
        shareDialog.show();
    }

    public static void shareToFacebook(Context context, String path, ShareDialog.ShareCallback callback) {
        ShareDialog shareDialog = new ShareDialog(context);
        shareDialog.setSingleShareData(2, path, callback);
        shareDialog.show();
    }

    /**
     * Wraps the single path in a one-element list so deletion follows the same DeleteCallbacks
     * flow as deletePhotos.
     */
    public static void deletePhoto(Context context, String photoPath, DeleteCallbacks.DeleteListener deleteListener) {
        ArrayList<String> photoPathList = new ArrayList<>();
        photoPathList.add(photoPath);
        deletePhotos(context, photoPathList, deleteListener);
    }

    /**
     * DeleteCallbacks receives the paths, the listener and two string resources, and its show()
     * starts the deletion flow. deleteMediaFiles configures it the same way.
     */
    public static void deletePhotos(Context context, ArrayList<String> photoPathList, DeleteCallbacks.DeleteListener deleteListener) {
        DeleteCallbacks deleteCallbacks = new DeleteCallbacks(context);
        deleteCallbacks.configure(photoPathList,
                deleteListener, appstacks.message.R.string.Theme_MaterialComponents,
                appstacks.message.R.string.Theme_Design_NoActionBar);
        deleteCallbacks.show();
    }

    public static void openPictureEditActivity(Context context, String path, int editMode) {
        PictureEditActivity.launch(context, path, editMode);
    }

    /**
     * For a missing file it both shows the toast and reports the path with its source to the debug
     * reporter. The player opens only for an existing file.
     */
    public static void playVideo(Context context, String videoPath, String source) {
        if (!isExistingFile(videoPath)) {
            ToastUtils.show(R.string.durec_video_not_found);
            OnePlusDebug.reportFileNotFound(videoPath, source);
        } else {
            PlayerActivity.launch(context, videoPath, source);
        }
    }

    /**
     * VideoDeleter asks for confirmation through its dialog. The single-path constructor pairs
     * with the single listener here, while deleteVideos pairs the list constructor with the batch
     * listener.
     */
    public static void deleteVideo(Context context, String videoPath, VideoDeleter.SingleDeleteListener deleteListener) {
        VideoDeleter listDeleter = new VideoDeleter(context, videoPath);
        listDeleter.setSingleListener(deleteListener);
        listDeleter.showConfirmDialog();
    }

    public static void deleteVideos(Context context, ArrayList<String> videoPathList,
                           VideoDeleter.BatchDeleteListener deleteListener) {
        VideoDeleter listDeleter = new VideoDeleter(context, videoPathList);
        listDeleter.setBatchListener(deleteListener);
        listDeleter.showConfirmDialog();
    }

    /**
     * VideoEditActivity opens only when every storage permission is granted; on refusal nothing
     * else happens. The mapped source name goes to the permission request, while the editor
     * receives the unmapped fromSource.
     */
    public static void editVideo(Context context, String path, final String fromSource) {
        PermissionRequester.request(context, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(boolean allGranted) {
                if (allGranted) {
                    VideoEditActivity.launch(context, path, fromSource);
                }
            }
        }, mapEditSource(fromSource), Permissions.Group.STORAGE);
    }

    /**
     * Compares with TextUtils.equals, which accepts null. For example "player" gives
     * "player_video_edit", while "localVideo", null and any unmatched name all give "local_video".
     */
    private static String mapEditSource(String fromSource) {
        if (TextUtils.equals(fromSource, "tool")) {
            return "tools_video_edit";
        } else if (TextUtils.equals(fromSource, "localVideo")) {
            return "local_video";
        } else if (TextUtils.equals(fromSource, "player")) {
            return "player_video_edit";
        } else if (TextUtils.equals(fromSource, "dialog")) {
            return "result_dialog_edit";
        }
        return "local_video";
    }

    public static void mergeVideos(Context context, ArrayList<VideoItem> selectedList) {
        MergeActivity.launch(context, selectedList);
    }

    // The same jobs under the names other callers use. ShareDialog's type 2 shares a link, 3 a
    // text, 4 a GIF.

    public static void shareText(Context context, String text, ShareDialog.ShareCallback callback) {
        shareToMessenger(context, text, callback);
    }

    public static void shareLink(Context context, String link, ShareDialog.ShareCallback callback) {
        shareToFacebook(context, link, callback);
    }

    /**
     * share, shareLink and shareMedia behave identically: each goes through shareToFacebook with
     * type 2.
     */
    public static void share(Context context, String link, ShareDialog.ShareCallback callback) {
        shareToFacebook(context, link, callback);
    }

    public static void shareMedia(Context context, String link, ShareDialog.ShareCallback callback) {
        shareToFacebook(context, link, callback);
    }

    /**
     * Shares through sharePicture, so it uses the same dialog type as pictures.
     */
    public static void shareGif(Context context, String path, ShareDialog.ShareCallback callback) {
        sharePicture(context, path, callback);
    }

    public static void deleteImage(Context context, String path, DeleteCallbacks.DeleteListener deleteListener) {
        deletePhoto(context, path, deleteListener);
    }

    /**
     * Forwards to deleteMediaFiles, whose setup matches deletePhotos.
     */
    public static void deleteFiles(Context context, ArrayList<String> paths, DeleteCallbacks.DeleteListener deleteListener) {
        deleteMediaFiles(context, paths, deleteListener);
    }

    public static void editImage(Context context, String path, int editMode) {
        openPictureEditActivity(context, path, editMode);
    }

    /**
     * Launches the conversion screen directly, with no file-existence or permission check.
     */
    public static void convertToGif(Context context, String path) {
        GifConvertActivity.launch(context, path);
    }

    public static void deleteMediaFiles(Context context, ArrayList<String> videoPathList, DeleteCallbacks.DeleteListener deleteListener) {
        DeleteCallbacks deleteCallbacks = new DeleteCallbacks(context);
        deleteCallbacks.configure(videoPathList, deleteListener, appstacks.message.R.string.Theme_MaterialComponents,
                appstacks.message.R.string.Theme_Design_NoActionBar);
        deleteCallbacks.show();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both return false before any File is created.
     */
    private static boolean isExistingFile(String videoPath) {
        return !TextUtils.isEmpty(videoPath) && new File(videoPath).exists();
    }
}
