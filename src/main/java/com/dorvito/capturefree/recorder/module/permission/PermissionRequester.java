/*
 * Runs the app's runtime-permission flow. It checks permissions in the background and asks the
 * system. After a denial it shows one reminder dialog, whose confirm button either opens the
 * settings page or repeats the request once. Once the system request starts, the branches here
 * lead to notifyGranted or finishDenied. These post the boolean result to the caller's callback on
 * the UI thread, log an analytics event, and undo the floating-window hiding done by
 * markPermissionPending. Only the first permission in the array picks the dialog text, toast and
 * reported type, and a storage grant also resets cached storage paths and sends a local broadcast.
 */
package com.dorvito.capturefree.recorder.module.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.Arrays;

public class PermissionRequester {

    /**
     * Passes reportGrant as true, so an existing grant goes straight to the callback without
     * asking.
     */
    public static void request(Context context, PermissionCallback callback, String source, String... permissions) {
        request(context, callback, source, true, permissions);
    }

    /**
     * Throws IllegalArgumentException for a null or empty array before any work; with reportGrant
     * false, the existing-grant check is skipped and the system request starts even when every
     * permission is already granted.
     */
    public static void request(Context context, PermissionCallback callback, String source, boolean reportGrant, String... permissions) {
        checkPermissionsNotEmpty(permissions);
        Logger.debug("dypm", "requestPermission:" + Arrays.toString(permissions));
        ThreadUtils.runInBackground(() -> {
            // The check runs on a background thread, and the result is still delivered to the
            // callback on the UI thread.
            if (reportGrant && AndPermission.checkPermissions(context, permissions)) {
                Logger.debug("dypm", "hasPermission:" + Arrays.toString(permissions));
                ThreadUtils.runOnUiThread(() -> {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                });
            } else {
                Logger.debug("dypm", "startRequestPermission:" + Arrays.toString(permissions));
                // shouldRemind is true here, so a denial leads to the reminder dialog rather than
                // a final denial; markPermissionPending then hides the floating window in legacy
                // overlay mode.
                startRequest(context, true, callback, source, permissions);
                markPermissionPending(context);
            }
        });
    }

    private static void checkPermissionsNotEmpty(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("Please enter at least one permission.");
        }
    }

    /**
     * shouldRemind is true for the first request and false for the retry from the reminder dialog,
     * so the user sees at most one reminder per request; it also picks the reported mode,
     * system_dialog or guide_dialog.
     */
    private static void startRequest(
            Context context, boolean shouldRemind, PermissionCallback callback, String source, String... permissions) {
        AndPermission.with(context)
                .runtime()
                .permission(permissions)
                .onGranted(data -> {
                    Logger.debug("dypm", "The permission:" + Arrays.toString(permissions) + " is granted");
                    if (shouldRemind) {
                        notifyGranted(context, callback, source, "system_dialog", permissions);
                    } else {
                        notifyGranted(context, callback, source, "guide_dialog", permissions);
                    }
                }).onDenied(data -> {
                    Logger.debug("dypm", "The permission:" + Arrays.toString(permissions) + " is denied; shouldRemind" + shouldRemind);
                    if (shouldRemind) {
                        showRemindDialog(context, callback, source, permissions);
                    } else {
                        finishDenied(context, callback, source, permissions);
                    }
                }).start();
    }

    /**
     * Chooses the dialog host on the UI thread: an Activity context gets a CustomDialog; otherwise
     * a CommonDialog is used when the overlay permission is granted, and a DialogActivity is
     * launched to carry the dialog when it is not.
     */
    private static void showRemindDialog(Context context, PermissionCallback callback, String source, String... permissions) {
        ThreadUtils.runOnUiThread(() -> {
            if (context instanceof Activity) {
                showCustomDialog(context, callback, source, permissions);
            } else {
                if (PermissionGuideProvider.getCurrentGuide().isOverlayGranted(context)) {
                    showCommonDialog(context, callback, source, permissions);
                } else {
                    showDialogActivity(context, callback, source, permissions);
                }
            }
        });
    }

    /**
     * Content shared by all three dialogs: a warning icon, a hidden title, and a message chosen
     * from the first permission and the source. Permissions not handled in getPermissionMessage
     * get an empty message.
     */
    private static View buildWarningView(Context context, String source, String... permissions) {
        View v = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView iconView = v.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = v.findViewById(R.id.emoji_message);
        messageView.setText(getPermissionMessage(context, permissions[0], source));
        return v;
    }

    /**
     * The turn-on button hands off to onTurnOnClicked and dismisses the dialog; Cancel cancels it,
     * and the cancel listener turns any cancel into finishDenied.
     */
    private static void showCustomDialog(Context context, PermissionCallback callback, String source, String... permissions) {
        new CustomDialog.DialogBuilder(context)
                .setView(buildWarningView(context, source, permissions))
                .setCloseButtonVisible(false)
                .setCanceledOnTouchOutside(true)
                .setPositiveButton(R.string.durec_turn_it_on, (dialog, which) -> {
                    onTurnOnClicked(context, callback, source, permissions);
                    dialog.dismiss();
                }).setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> finishDenied(context, callback, source, permissions))
                .show();
    }

    /**
     * Gives the same buttons and outcome as showCustomDialog, for non-Activity contexts that hold
     * the overlay permission; pressing Home also cancels the dialog, and so denies.
     */
    private static void showCommonDialog(Context context, PermissionCallback callback, String source, String... permissions) {
        new CommonDialog.Builder(context)
                .setView(buildWarningView(context, source, permissions))
                .setCloseButtonVisible(false)
                .setCanceledOnTouchOutside(true)
                .setCancelWhenHomeKeyDown(true)
                .setPositiveButton(R.string.durec_turn_it_on, (dialog, which) -> {
                    onTurnOnClicked(context, callback, source, permissions);
                    dialog.dismiss();
                }).setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> finishDenied(context, callback, source, permissions))
                .show();
    }

    /**
     * Builds the same dialog as showCustomDialog and passes the builder to DialogActivity, which
     * is used when there is neither an Activity context nor the overlay permission.
     */
    private static void showDialogActivity(Context context, PermissionCallback callback, String source, String... permissions) {
        DialogActivity.launch(context,
                new CustomDialog.DialogBuilder(context)
                        .setView(buildWarningView(context, source, permissions))
                        .setCloseButtonVisible(false)
                        .setCanceledOnTouchOutside(true)
                        .setPositiveButton(R.string.durec_turn_it_on, (dialog, which) -> {
                            onTurnOnClicked(context, callback, source, permissions);
                            dialog.dismiss();
                        }).setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> dialog.cancel())
                        .setOnCancelListener(dialog -> finishDenied(context, callback, source, permissions)),
                true, true, null, null);
    }

    /**
     * Runs off the UI thread. While a permission is still missing, the user goes to the settings
     * page. Otherwise the runtime request is repeated once without a reminder.
     */
    private static void onTurnOnClicked(Context context, PermissionCallback callback, String source, String... permissions) {
        ThreadUtils.runInBackground(() -> {
            if (!AndPermission.hasPermissions(context, permissions)) {
                Logger.debug("dypm", "The permission:" + Arrays.toString(permissions) + " goToSettingPage");
                openSettingsPage(context, callback,  source, permissions);
            } else {
                Logger.debug("dypm", "The permission:" + Arrays.toString(permissions) + " request again");
                startRequest(context, false, callback, source, permissions);
            }
        });
    }

    /**
     * Opens the settings page for the permissions. On return the grant is checked again and
     * decides between notifyGranted with mode system_setting and finishDenied, with no further
     * reminder.
     */
    private static void openSettingsPage(Context context, PermissionCallback callback, String source, String... permissions) {
        AndPermission.with(context)
                .runtime()
                .setting()
                .permission(permissions)
                .onComeback(() -> {
                    boolean granted = AndPermission.checkPermissions(context, permissions);
                    Logger.debug("dypm", "The permission:" + Arrays.toString(permissions) + " goToSettingPage back:" + granted);
                    if (granted) {
                        notifyGranted(context, callback, source, "system_setting", permissions);
                    } else {
                        finishDenied(context, callback, source, permissions);
                    }
                }).start();
    }

    /**
     * The pending-state reset, the storage broadcast and the callback run on the UI thread, while
     * the success report is sent at once on the calling thread.
     */
    private static void notifyGranted(
            Context context, PermissionCallback callback, String source, String type, String... permissions) {
        ThreadUtils.runOnUiThread(() -> {
            clearPendingPermission(context);
            // Only the first permission is checked, so a storage permission placed later in the
            // array triggers no storage broadcast.
            if (TextUtils.equals(permissions[0], Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permissions[0], Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                sendStoragePermissionGranted(context);
            }
            Logger.debug("dypm", "The permission:" + Arrays.toString(permissions) + " final granted");
            if (callback != null) {
                callback.onResult(true);
            }
        });
        PermissionReporter.reportSuccess(getPermissionType(permissions[0]), source, type);
    }

    private static void finishDenied(
            Context context, PermissionCallback callback, String source, String... permissions) {
        ThreadUtils.runOnUiThread(() -> {
            Logger.debug("dypm", "The permission:" + Arrays.toString(permissions) + " final denied");
            clearPendingPermission(context);
            if (callback != null) {
                callback.onResult(false);
            }
            // The toast text depends on the first permission and the source; for example, a
            // storage denial from the splash source gets the launch-specific text.
            ToastUtils.showLong(getPermissionFailToast(permissions[0], source));
        });
        // Reported as camera, record_audio or storage; any other permission is also reported as
        // storage.
        PermissionReporter.reportFailure(getPermissionType(permissions[0]), source);
    }

    /**
     * Storage permissions from the splash source get the launch message with the app name
     * inserted, and other sources get the plain storage message. Camera and microphone get their
     * own prompts, and anything else gives an empty string.
     */
    private static String getPermissionMessage(Context context, String permission, String source) {
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (TextUtils.equals(source, "splash")) {
                return context.getString(R.string.durec_launch_access_storage_permission_message,
                        context.getString(R.string.app_name));
            }
            return context.getString(R.string.durec_access_storage_permission_message);
        } else if (TextUtils.equals("" + permission, Manifest.permission.CAMERA)) {
            return context.getString(R.string.durec_access_camera_permission_message);
        } else if (TextUtils.equals("" + permission, Manifest.permission.RECORD_AUDIO)) {
            return context.getString(R.string.durec_no_microphone_permission_prompt);
        }
        return "";
    }

    /**
     * Follows the same mapping as getPermissionMessage but returns a string resource id, and 0 for
     * any permission other than the four handled.
     */
    private static int getPermissionFailToast(String permission, String source) {
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (TextUtils.equals(source, "splash")) {
                return R.string.durec_launch_access_storage_permission_fail_toast;
            }
            return R.string.durec_access_storage_permission_fail_toast;
        } else if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            return R.string.durec_access_camera_permission_fail_toast;
        } else if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            return R.string.durec_access_record_audio_permission_fail_toast;
        }
        return 0;
    }

    private static String getPermissionType(String permission) {
        if (TextUtils.equals(permission, Manifest.permission.READ_EXTERNAL_STORAGE)
                || TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "storage";
        } else if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            return "camera";
        } else if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            return "record_audio";
        }
        return "storage";
    }

    /**
     * Cached storage paths are reset before the local broadcast action_storage_permission_granted
     * is sent, so the reset is already done when the broadcast goes out.
     */
    public static void sendStoragePermissionGranted(Context context) {
        StorageVolumes.resetCachedPaths();
        Intent intent = new Intent("action_storage_permission_granted");
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * Acts only in legacy overlay mode: on the UI thread it sets the global requesting flag and
     * hides the floating window with the value 110; clearPendingPermission undoes both.
     */
    private static void markPermissionPending(Context context) {
        if (isLegacyOverlayMode(context)) {
            ThreadUtils.runOnUiThread(() -> {
                AppConfig.isRequestingPermission = true;
                GlobalFloatWindowManager.hide(110);
            });
        }
    }

    /**
     * Reverses markPermissionPending with the same value 110. It runs from both notifyGranted and
     * finishDenied, but not from the already-granted shortcut in request, where
     * markPermissionPending is not called either.
     */
    private static void clearPendingPermission(Context context) {
        if (isLegacyOverlayMode(context)) {
            ThreadUtils.runOnUiThread(() -> {
                AppConfig.isRequestingPermission = false;
                GlobalFloatWindowManager.show(context, 110, null);
            });
        }
    }

    /**
     * True only on API 23 and 24, from M up to but not including N_MR1, and only when the current
     * guide places overlays as TYPE_TOAST windows.
     */
    private static boolean isLegacyOverlayMode(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
                && PermissionGuideProvider.getCurrentGuide().getOverlayWindowType(context) == WindowManager.LayoutParams.TYPE_TOAST;
    }

    /**
     * Receives the result on the UI thread: true when granted, false when denied.
     */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }
}
