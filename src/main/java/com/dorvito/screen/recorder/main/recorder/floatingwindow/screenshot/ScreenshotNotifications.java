/*
 * Handles the actions a user can take on a saved screenshot or GIF from two entry points. One is a
 * heads-up window built by showScreenshotNotification, whose buttons pass the source "headsup".
 * The other is the notification intents routed by handleNotificationAction, which pass "noti".
 * Both lead into the private view, edit, delete and share helpers, which launch media screens and
 * log an analytics event tagged with that source. After an action the code dismisses the registry
 * window with id 203. All paths except the notification watch action also cancel the notification
 * with tag "203_" and id 203.
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.notification.headsup.ActionWindowRegistry;
import com.dorvito.screen.recorder.main.notification.headsup.HeadsUpWindow;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.DeleteCallbacks;
import com.dorvito.screen.recorder.main.picture.picker.ImagePreview;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class ScreenshotNotifications {
    /**
     * Package-private wrappers around the private loggers, so delete and share results can be
     * recorded from elsewhere in this package. The source string becomes the event value.
     */
    static void reportDeleteSuccess(String source) {
        logDeleteSuccess(source);
    }

    static void reportDeleteFail(String source) {
        logDeleteFail(source);
    }

    static void reportShareGif(String source) {
        logShareGif(source);
    }

    static void reportShareImage(String source) {
        logShareImage(source);
    }

    public static void showScreenshotNotification(Context context, Bitmap icon, final String screenshotPath) {
        // A null path logs and shows nothing. An empty path is not checked here; the action
        // helpers reject it later.
        if (screenshotPath == null) {
            Logger.e("ScreenshotNotificationManager", "GIF EXCEPTION: GIF PATH IS NULL!");
            return;
        }

        // The open item gets no icon and is left out of the action array. Only its listener is
        // used, as the click handler for the window body.
        HeadsUpWindow.ActionItem openActionItem = new HeadsUpWindow.ActionItem();
        // Each listener runs its action first and then cancels the notification and dismisses
        // window 203. The window therefore closes even when the action returns early, for example
        // on a missing file.
        openActionItem.clickListener = v -> {
            watchScreenshot(context, screenshotPath, "headsup");
            NotificationHelper.cancelById(context, "203_", 203);
            ActionWindowRegistry.getInstance().dismiss(203);
        };
        HeadsUpWindow.ActionItem editActionItem = new HeadsUpWindow.ActionItem();
        editActionItem.iconRes = R.drawable.durec_noti_edit_icon_selector;
        editActionItem.clickListener = v -> {
            editScreenshot(context, screenshotPath, "headsup");
            NotificationHelper.cancelById(context, "203_", 203);
            ActionWindowRegistry.getInstance().dismiss(203);
        };
        HeadsUpWindow.ActionItem deleteActionItem = new HeadsUpWindow.ActionItem();
        deleteActionItem.iconRes = R.drawable.durec_noti_delete_icon_selector;
        deleteActionItem.clickListener = v -> {
            deleteScreenshot(context, screenshotPath, "headsup");
            NotificationHelper.cancelById(context, "203_", 203);
            ActionWindowRegistry.getInstance().dismiss(203);
        };
        HeadsUpWindow.ActionItem shareActionItem = new HeadsUpWindow.ActionItem();
        shareActionItem.iconRes = R.drawable.durec_noti_share_icon_selector;
        shareActionItem.clickListener = v -> {
            shareScreenshot(context, screenshotPath, "headsup");
            NotificationHelper.cancelById(context, "203_", 203);
            ActionWindowRegistry.getInstance().dismiss(203);
        };
        // Only share, edit and delete become buttons; viewing is reached by clicking the window
        // itself.
        HeadsUpWindow.ActionItem[] actionItems = new HeadsUpWindow.ActionItem[]{shareActionItem, editActionItem, deleteActionItem};
        HeadsUpWindow.Builder builder = new HeadsUpWindow.Builder()
                .setIconRes(203)
                .setIcon(icon)
                .setTitle(R.string.durec_recorder_screenshot_noti_title)
                .setContent(R.string.durec_recorder_screenshot_noti_sub_title)
                .setClickListener(openActionItem.clickListener)
                .setButtonText(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2)
                .setShowCorner(true)
                .setShowPlay(false)
                .setActions(actionItems);
        // The window is built with the application context, not the context passed in, which the
        // button actions still use.
        HeadsUpWindow statusBarExtendView = builder.build(DuRecorderApplication.getAppContext());
        statusBarExtendView.showAtGravity(Gravity.TOP);

    }

    public static void handleNotificationAction(Context context, String action, Bundle bundle) {
        // Literal-first equals makes a null or unknown action fall through and do nothing. A null
        // bundle skips the action but still dismisses the window.
        if ("com.dorvito.screen.screenshot.notification.WATCH_SCREENSHOT".equals(action)) { //浏览
            if (bundle != null) {
                watchScreenshot(context, bundle.getString("file_path"), "noti");
            }
            // Viewing only dismisses the registry window; unlike the other actions it neither
            // cancels the notification nor collapses the status bar.
            dismissNotification();
        } else if ("com.dorvito.screen.screenshot.notification.DELETE_SCREENSHOT".equals(action)) {//删除
            if (bundle != null) {
                String filePath = bundle.getString("file_path");
                deleteScreenshot(context, filePath, "noti");
            }
            NotificationHelper.cancelById(context, "203_", 203);
            dismissNotification();
            // Runs after the notification is cancelled, closing the status bar panel.
            DeviceRomUtils.collapseStatusBar(context);
        } else if ("com.dorvito.screen.screenshot.notification.SHARE_SCREENSHOT".equals(action)) { //分享
            if (bundle != null) {
                String filePath = bundle.getString("file_path");
                shareScreenshot(context, filePath, "noti");
            }
            NotificationHelper.cancelById(context, "203_", 203);
            dismissNotification();
            DeviceRomUtils.collapseStatusBar(context);
        } else if ("com.dorvito.screen.screenshot.notification.EDIT_SCREENSHOT".equals(action)) {//编辑
            if (bundle != null) {
                String filePath = bundle.getString("file_path");
                editScreenshot(context, filePath, "noti");
            }
            NotificationHelper.cancelById(context, "203_", 203);
            dismissNotification();
            DeviceRomUtils.collapseStatusBar(context);
        }

    }

    /**
     * An empty path only logs, and a missing file shows a toast. Otherwise the preview opens on a
     * one-item list at index 0. The preview event is logged only when the preview actually starts.
     */
    private static void watchScreenshot(Context context, final String path, String source) {
        if (TextUtils.isEmpty(path)) {
            Logger.d("ScreenshotNotificationManager", "watchScreenshot: the screenshot path is empty");
            return;
        }
        if (!FileHelper.fileExists(path)) {
            ToastUtils.showLong(R.string.durec_picture_not_found);
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        ImagePreview.builder().setPathList(paths).setCurrentItem(0).setFrom("notification").start(context);
        logPreviewImage(source);
    }

    private static void deleteScreenshot(Context context, String path, final String source) {
        // The path is not checked here. The click is logged as soon as the request is made, while
        // success or failure is reported later through this listener.
        MediaLauncher.deleteImage(context, path, new DeleteCallbacks.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                reportDeleteSuccess(source);
            }

            @Override
            public void onDeleteFail() {
                reportDeleteFail(source);
            }
        });
        logDeleteClick(source);
    }

    private static void shareScreenshot(Context context, String path, final String source) {
        // The context is checked first, then the path is checked for emptiness, then for existence
        // on disk. Only the missing-file case tells the user, with a toast.
        if (context == null) {
            Logger.d("ScreenshotNotificationManager", "shareScreenshot: context == null");
            return;
        }
        if (TextUtils.isEmpty(path)) {
            Logger.d("ScreenshotNotificationManager", "shareScreenshot: the path is empty");
            return;
        }
        if (!FileHelper.fileExists(path)) {
            ToastUtils.showLong(R.string.durec_picture_not_found);
            return;
        }
        // Any ".gif" after position 0 counts, and the check is case-sensitive. "/sdcard/a.gif"
        // goes to the GIF branch, while "/sdcard/A.GIF" is shared as an image.
        boolean isAnimatedGif = path.indexOf(".gif") > 0;
        if (isAnimatedGif) {
            MediaLauncher.shareGif(context, path, new ShareDialog
                    .ShareCallback() {
                @Override
                public void onShared(String clickedPackageName, String clickedClassName, String activityTitle) {
                    // Builds the event value from source, package and class. For example, source
                    // "noti" with package "p.q" and an empty class gives "noti_p.q", and class "C"
                    // gives "noti_p.q_C".
                    reportShareGif(source + "_" + clickedPackageName + (TextUtils.isEmpty(clickedClassName) ? "" : ("_" + clickedClassName)));
                }

                @Override
                public void onCancel() {

                }

                @Override
                public String transformPath(String sourcePath, String what) {
                    // Path rewriting is handed to ShareTextResolver, which receives this callback
                    // along with the path.
                    return ShareTextResolver.transformPath(this, sourcePath, what);
                }
            });
            // A click event is logged only for GIFs; image shares are logged only when a target is
            // chosen.
            logShareGifClick(source);
        } else {
            MediaLauncher.shareImage(context, path, new ShareDialog
                    .ShareCallback() {
                @Override
                public void onShared(String clickedPackageName, String clickedClassName, String activityTitle) {
                    reportShareImage(source + "_" + clickedPackageName + (TextUtils.isEmpty(clickedClassName) ? "" : ("_" + clickedClassName)));
                }

                @Override
                public void onCancel() {

                }

                @Override
                public String transformPath(String sourcePath, String what) {
                    return ShareTextResolver.transformPath(this, sourcePath, what);
                }
            });
        }
    }

    /**
     * Uses the same context, empty-path and missing-file checks as sharing, and logs the edit only
     * after the editor is launched.
     */
    private static void editScreenshot(Context context, String path, String source) {
        if (context == null) {
            Logger.d("ScreenshotNotificationManager", "editScreenshot: context == null");
            return;
        }
        if (TextUtils.isEmpty(path)) {
            Logger.d("ScreenshotNotificationManager", "editScreenshot: the path is empty");
            return;
        }
        if (!FileHelper.fileExists(path)) {
            ToastUtils.showLong(R.string.durec_picture_not_found);
            return;
        }

        MediaLauncher.editImage(context, path, 0);
        logEditImage(source);
    }

    /**
     * Closes only the registry window; the system notification is left to the callers that cancel
     * it.
     */
    private static void dismissNotification() {
        ActionWindowRegistry.getInstance().dismiss(203);
    }

    /**
     * Preview, edit and image-share events go under "local_images", while delete and GIF events go
     * under "record_details".
     */
    private static void logPreviewImage(String source) {
        Analytics.logKeyValue("local_images", "preview_image", source);
    }

    private static void logEditImage(String source) {
        Analytics.logKeyValue("local_images", "edit_image", source);
    }

    private static void logDeleteClick(String source) {
        Analytics.logKeyValue("record_details", "image_del_click", source);

    }

    private static void logDeleteSuccess(String source) {
        Analytics.logKeyValue("record_details", "delete_image_success", source);
    }

    private static void logDeleteFail(String source) {
        Analytics.logKeyValue("record_details", "delete_image_fail", source);
    }


    private static void logShareGifClick(String source) {
        Analytics.logKeyValue("record_details", "share_gif_click", source);
    }

    private static void logShareGif(String source) {
        Analytics.logKeyValue("record_details", "share_gif", source);
    }


    private static void logShareImage(String source) {
        Analytics.logKeyValue("local_images", "share_image", source);
    }

}
