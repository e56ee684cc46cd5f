/*
 * Starts a live session from an entry scene. A storage permission request runs first, then a chain
 * of checks picks one outcome: a permission guide, a toast, the live guide, the platform chooser
 * dialog, or the RTMP setup screens. Both public entry points share startLiveInternal and differ
 * only in whether a platform is preselected. The static sDialog keeps at most one chooser open
 * from this class at a time.
 */
package com.dorvito.screen.recorder.main.live.common.ui.select;

import android.content.Context;
import android.text.TextUtils;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionFunctionGuideActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveController.PlatformType;
import com.dorvito.screen.recorder.main.live.common.guide.LiveGuideActivity;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.EditServerActivity;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.RTMPLiveCreateActivity;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.ui.ToastUtils;

/**
 * Helps to launch the platform choose dialog,
 * or go through the way to create live room for rtmp.
 */
public class LiveStartHelper {

    /**
     * Chooser currently open, or null. It is set when the dialog is built and reset by its dismiss
     * listener, so repeated starts while it is open do nothing.
     */
    private static PlatformChooseDialog sDialog;

    public static void startLiveWithChecks(Context context, String scence) {
        // A denied request ends here silently. The tag passed to the request comes from
        // mapSourceToLiveTag.
        PermissionRequester.request(context, success -> {
            if (success) {
                startLiveAfterPermission(context, scence);
            }
        }, mapSourceToLiveTag(scence), Permissions.Group.STORAGE);
    }

    private static void startLiveAfterPermission(Context context, String scence) {
        startLiveInternal(context, scence, null);
    }

    /**
     * 直接指定了 Live Platform
     */
    public static void startLiveWithPlatform(Context context, String scene, PlatformType platform) {
        PermissionRequester.request(context, success -> {
            if (success) {
                startLiveInternal(context, scene, platform);
            }
        }, mapSourceToLiveTag(scene), Permissions.Group.STORAGE);
    }

    private static void startLiveInternal(Context context, String scence, PlatformType platform) {
        // This check runs before anything else. Until it is satisfied, only the guide screen opens
        // and no preference is touched.
        if (!PermissionGuideProvider.getCurrentGuide().isGuideSatisfied(context)) {
            WindowPermissionFunctionGuideActivity.start(context);
            return;
        }

        // This is marked once the guide is satisfied and before the branches below, so it happens
        // even when recording blocks the start.
        AppPreferences.getInstance(context).markDlgfssDone();

        // Branches are tried in order: an active recording wins over the live guide, and the live
        // guide wins over a running live session, which is left alone.
        if (AppConfig.recording) {
            ToastUtils.showLong(R.string.Base_Widget_AppCompat_SeekBar);
        } else if (AppPreferences.getInstance(context).shouldShowLiveGuide()) {
            LiveGuideActivity.start(context);
        } else if (LiveController.isRunning()) {
            // do nothing because performing already
        } else {
            // Only this flavor shows the chooser; the other flavor goes straight to RTMP.
            if (FlavorHelper.shouldUseChinaFlavor(context)) {
                if (sDialog == null) {
                    sDialog = new PlatformChooseDialog(context);
                    sDialog.setOnDismissListener(dialog -> {
                        sDialog = null;
                    });
                    sDialog.show();
                    // A preselected platform is applied after show. Its selection path runs at
                    // once and may dismiss the dialog again.
                    if (platform != null) {
                        sDialog.selectPlatform(platform);
                    }
                }
            } else {
                LiveSelectReporter.reportRtmpEntrance(scence);
                if (RtmpLiveSettings.getInstance(DuRecorderApplication.getAppContext()).hasServerConfig()) {
                    RTMPLiveCreateActivity.start(context);
                } else {
                    EditServerActivity.start(context, "entrance");
                }
            }
        }
    }

    /**
     * Maps an entry scene to the permission request tag. For example, "feed" gives "feed_live",
     * while null or any unlisted scene gives "window_live".
     */
    private static String mapSourceToLiveTag(String scence) {
        if (TextUtils.equals(scence, "head_up")) {
            return "head_up_live";
        } else if (TextUtils.equals(scence, "window")) {
            return "window_live";
        } else if (TextUtils.equals(scence, "feed")) {
            return "feed_live";
        } else if (TextUtils.equals(scence, "live_guide")) {
            return "live_guide_live";
        } else if (TextUtils.equals(scence, "noti")) {
            return "noti_live";
        }
        return "window_live";
    }

}
