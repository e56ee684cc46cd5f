/*
 * Decides, each time a watched app comes to the foreground, whether to show a one-time recording
 * guide for that app's category ("game", "live" or "call"). startPolling registers one shared
 * listener with AppLaunchMonitor, but only if usage access is granted, at least one category is
 * still unshown and at least one remote switch is on. For each launch event, onAppLaunched looks
 * up the category by package name or by class name, depending on the static checkLevel. On a match
 * it shows a dialog and a notification, logs an analytics event and marks the category shown. Once
 * all three categories are marked, stopPolling unregisters the listener.
 */
package com.dorvito.screen.recorder.main.scene.guide;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.notification.NotificationFactory;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.UsageAccessUtils;
import com.dorvito.screen.recorder.utils.monitor.AppLaunchCallbacks;
import com.dorvito.screen.recorder.utils.monitor.AppLaunchMonitor;

import java.util.List;

/**
 * 前台应用检查
 */
public class SceneGuideChecker {
    /**
     * onAppLaunched treats the event string as a package name when this is 1 and as a class name
     * when it is 2. startPolling sets it before registering the listener, so the lookup mode
     * always matches the level given to the monitor.
     */
    private static int checkLevel = 1;
    /**
     * A single static instance, so stopPolling removes exactly the listener that startPolling
     * added.
     */
    private static AppLaunchCallbacks.AppLaunchListener appListener = new AppLaunchCallbacks.AppLaunchListener() {
        @Override
        public void onAppStarted(String pkgName) {
            Context context = DuRecorderApplication.getAppContext();

            // Launches that happen while the floating window is showing are ignored, and the
            // category stays unmarked, so a later launch can still show its guide.
            if (!FloatingWindowManager.isShowing()) {
                Logger.debug("scgimge", "应用 " + pkgName + " 已启动");
                onAppLaunched(context, pkgName);
            }
        }
    };

    /** 开始轮询 */
    public static void startPolling(Context context) {
        // Without usage access no listener is registered; a later call to startPolling, for
        // example after the next config load, retries.
        if (!UsageAccessUtils.hasUsageAccess(context)) {
            Logger.debug("scgimge", "没有UsageAccess权限，不开启轮询");
            return;
        }
        if (allGuidesShown(context)) {
            Logger.debug("scgimge", "所有需要展示的场景化已经展示完成，不再启动轮询检查");
            return;
        }
        // These two switches are written by SceneGuideParser from the config's "pkgEnable" and
        // "clsEnable" flags.
        boolean openAppLevel =
                AppPreferences.getInstance(context).isBackgroundPlaybackEnabled();
        boolean openClassLevel =
                AppPreferences.getInstance(context).isBackgroundCameraEnabled();
        if (!openAppLevel && !openClassLevel) {
            Logger.debug("scgimge", "云端开关关闭，不启动轮询检查");
            return;
        }

        AppLaunchMonitor launchMonitor = AppLaunchMonitor.getInstance(context);
        // Class-level lookup wins when both switches are on: both true gives 2, and only the
        // package switch gives 1.
        checkLevel = openClassLevel ? 2 : 1;
        launchMonitor.setCheckLevel(checkLevel);
        launchMonitor.addListener(appListener);
        Logger.debug("scgimge", "启动轮询检查 sCheckLevel=" + checkLevel);
    }

    private static void onAppLaunched(Context context, String pkgOrClass) {
        // Stays "unknown" if no row matches; the granted-check below then reads the flag for
        // "unknown", and none of the branches fire.
        String type = "unknown";
        if (checkLevel == 1) {
            type = queryTypeByPackage(pkgOrClass);
        } else if (checkLevel == 2) {
            type = queryTypeByClassName(pkgOrClass);
        }

        // The per-category "shown" flag is keyed by the type string, so each category is guided at
        // most once.
        if (AppPreferences.getInstance(context).isSettingGranted(type)) {
            Logger.debug("scgimge", type + " 类应用已经展示过");
            return;
        }

        if (TextUtils.equals(type, "game")) {
            Logger.debug("scgimge", "符合显示游戏类应用场景化,显示通知");
            // The category text is formatted with a second string resource as its argument; the
            // live and call branches build their text the same way.
            String content = context.getString(R.string.durec_scene_guide_type_game, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
            SceneGuideDialog dialog = new SceneGuideDialog(context, content, "game");
            dialog.show(Gravity.TOP);

            NotificationHelper.show(context, NotificationFactory.createSceneGuideNotification(context, content, "game"));

            reportShow("guide_game_show");

            // The category is marked only after the dialog, notification and event are done, so an
            // exception before this point leaves it unmarked.
            AppPreferences.getInstance(context).setSettingGranted(type, true);
        } else if (TextUtils.equals(type, "live")) {
            Logger.debug("scgimge", "符合显示视频/直播类应用场景化,显示通知");
            String content = context.getString(R.string.durec_scene_guide_type_live, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
            SceneGuideDialog dialog = new SceneGuideDialog(context, content, "live");
            dialog.show(Gravity.TOP);

            NotificationHelper.show(context, NotificationFactory.createSceneGuideNotification(context, content, "live"));

            reportShow("guide_video_show");

            AppPreferences.getInstance(context).setSettingGranted(type, true);
        } else if (TextUtils.equals(type, "call")) {
            Logger.debug("scgimge", "符合显示了视频通话类应用场景化,显示通知");
            String content = context.getString(R.string.durec_scene_guide_type_call, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
            SceneGuideDialog dialog = new SceneGuideDialog(context, content, "call");
            dialog.show(Gravity.TOP);

            NotificationHelper.show(context, NotificationFactory.createSceneGuideNotification(context, content, "call"));

            reportShow("guide_call_show");

            AppPreferences.getInstance(context).setSettingGranted(type, true);
        }

        // Checked after every launch, including unmatched ones, so polling stops as soon as the
        // last category is marked.
        if (allGuidesShown(context)) {
            Logger.debug("scgimge", "所有需要展示的场景化已经展示完成，关闭轮询检查");
            stopPolling(context);
        }
    }

    /** 停止轮询 */
    public static void stopPolling(Context context) {
        AppLaunchMonitor launchMonitor = AppLaunchMonitor.getInstance(context);
        launchMonitor.removeListener(appListener);
    }

    /**
     * All three flags must be set. A new category must be added here, in the branches of
     * onAppLaunched and in clickEventFor.
     */
    private static boolean allGuidesShown(Context context) {
        return AppPreferences.getInstance(context).isSettingGranted("game") &&
                AppPreferences.getInstance(context).isSettingGranted("live") &&
                AppPreferences.getInstance(context).isSettingGranted("call");
    }


    /** 根据包名查询应用类型 */
    private static String queryTypeByPackage(String packageName) {
        // If several rows share a package, the first returned row decides the type; a null or
        // empty result gives "unknown".
        String type = "unknown";
        List<SceneGuideEntry> guides = SceneGuidePersistence.query("pkg=?",
                new String[]{packageName}, null);

        if (guides != null && guides.size() > 0) {
            type = guides.get(0).getType();
        }

        Logger.debug("scgimge", "根据包名:" + packageName + "查询到的类型为:" + type);

        return type;
    }

    private static String queryTypeByClassName(String className) {
        // Same as queryTypeByPackage, but matches the className column, which parsed rows fill
        // from the config's "cls" arrays.
        String type = "unknown";
        List<SceneGuideEntry> guides = SceneGuidePersistence.query("className=?",
                new String[]{className}, null);

        if (guides != null && guides.size() > 0) {
            type = guides.get(0).getType();
        }

        Logger.debug("scgimge", "根据className:" + className + "查询到的类型为:" + type);

        return type;
    }

    /**
     * Show events and click events are both logged under "record_details".
     */
    private static void reportShow(String eventKey) {
        if (!TextUtils.isEmpty(eventKey)) {
            Analytics.logKeyValue("record_details", eventKey, null);
        }
    }

    /**
     * Maps a category to its click event key, with "live" reported as video. Any other type gives
     * null, which reportClick skips.
     */
    private static String clickEventFor(String type) {
        String eventKey = null;
        if (TextUtils.equals(type, "game")) {
            eventKey = "guide_game_click";
        } else if (TextUtils.equals(type, "live")) {
            eventKey = "guide_video_click";
        } else if (TextUtils.equals(type, "call")) {
            eventKey = "guide_call_click";
        }

        return eventKey;
    }

    /**
     * Called by SceneGuideDialog when the guide is clicked.
     */
    public static void reportClick(String type) {
        String eventKey = clickEventFor(type);
        if (!TextUtils.isEmpty(eventKey)) {
            Analytics.logKeyValue("record_details", eventKey, null);
        }
    }
}
