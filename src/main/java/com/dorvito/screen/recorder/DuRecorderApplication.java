/*
 * Prepares the app process: it wraps the base context in the stored app language, then in onCreate
 * starts the core libraries. It stops early in the ":local" process and otherwise goes on to set
 * up statistics, analytics, two periodic WorkManager reports (every 3 hours) and a repeating
 * 12-hour alarm. It also handles install and first-session reporting, builds the routing chain and
 * registers a network receiver. Shared state lives in the static appContext, the AppPreferences
 * singleton and the Settings.System keys "k_it" and "k_s". Those keys hold the install time and a
 * startup marker that outlive the app's own data. Configuration changes are fanned out to the
 * floating windows and controllers.
 */
package com.dorvito.screen.recorder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import appstacks.message.task.TaskMessage;

import com.dianxinos.DXStatService.stat.StatUtils;
import com.dianxinos.DXStatService.stat.TokenManager;
import com.dianxinos.library.notify.NotifySdk;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dianxinos.library.notify.util.InstallerUtils;
import com.dianxinos.notify.ui.NotifyUi;
import com.ipl.iplclient.client.IplReportClient;
import com.ipl.iplclient.model.InstallInfo;
import com.a.b.RxApp;
import com.a.b.c.TaskManager;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.base.appops.LanguageUtil;
import com.dorvito.capturefree.recorder.base.appops.LocaleContexts;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.base.router.CompositeRouteHandler;
import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.capturefree.recorder.base.router.plugin.DeepLinkRouteHandler;
import com.dorvito.capturefree.recorder.base.router.plugin.MarketRouteHandler;
import com.dorvito.capturefree.recorder.base.router.plugin.SafeRouteHandler;
import com.dorvito.capturefree.recorder.base.router.plugin.WebRouteHandler;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.ServerConfig;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.donation.overlay.LandscapeCondition;
import com.dorvito.screen.recorder.main.donation.overlay.PortraitCondition;
import com.dorvito.screen.recorder.main.donation.goal.DonationGoalListener;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoSource;
import com.dorvito.screen.recorder.main.donation.ui.floating.DonationFloatController;
import com.dorvito.screen.recorder.main.donation.ui.floating.DonationRankController;
import com.dorvito.screen.recorder.main.donation.ui.floating.LiveGoalController;
import com.dorvito.screen.recorder.main.gif.GifFloatWindowManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.ui.center.LiveFloatWindowManager;
import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.dorvito.screen.recorder.main.recorder.permission.DeviceMatcher;
import com.dorvito.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.dorvito.screen.recorder.media.MediaInitializer;
import com.dorvito.screen.recorder.media.log.LogSink;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.report.EventLogger;
import com.dorvito.screen.recorder.report.batch.ReportBatchHelper;
import com.dorvito.screen.recorder.report.error.ReportException;
import com.dorvito.screen.recorder.report.pasta.EventReporter;
import com.dorvito.screen.recorder.report.auto.FBReportWorker;
import com.dorvito.screen.recorder.report.auto.PastaReportWorker;
import com.dorvito.screen.recorder.utils.AdvertisingIdUtils;
import com.dorvito.screen.recorder.utils.CrashReporter;
import com.dorvito.screen.recorder.utils.DeviceIdentity;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ProcessUtils;
import com.dorvito.screen.recorder.utils.SystemSettings;
import com.dorvito.screen.recorder.utils.ThreadUtils;
import com.sdk.core.base.SdkSettings;
import com.sdk.core.base.log.EventListener;
import com.sdk.core.base.log.EventTracker;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for preparing the resources and initiating the whole app process.
 */
public class DuRecorderApplication extends Application {

    private static final String TAG = "DuRecorderApplication";

    /**
     * Holds this Application object, set in onCreate; until then every getter below returns null.
     */
    private static Context appContext;
    /**
     * One receiver per application object; it is registered only by registerNetworkReceiver, which
     * runs on API 24 and above.
     */
    private DuReceiver receiver = new DuReceiver();
    /**
     * Set when the class is first loaded, so it approximates process start time in epoch
     * milliseconds.
     */
    public static final long startTime = System.currentTimeMillis();

    @Deprecated
    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * The cast holds because appContext is only ever assigned this Application; before onCreate it
     * returns null.
     */
    public static DuRecorderApplication getInstance() {
        return (DuRecorderApplication) appContext;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so preferences are read through newBase rather
        // than appContext, which is still unset here.
        AppPreferences pref = AppPreferences.getInstance(newBase);
        String language = pref.getAppLanguage(null);
        Context localizedContext = LocaleContexts.wrapLocale(newBase, language);
        super.attachBaseContext(localizedContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These three calls come before the process check, so they run in every process, ":local"
        // included.
        RxApp.initialize(this);
        TaskManager.init(this);
        TaskMessage.init(this);
        // Assigned before the early return, so the static getters also work in the ":local"
        // process.
        appContext = this;
        // Skip the rest of the initialization in the ":local" process
        String processName = getPackageName();
        // The secondary process name is the package name plus ":local", e.g. "com.x" gives
        // "com.x:local"; processName is then overwritten with the real current name for the
        // comparison.
        String localName = processName + ":local";
        processName = ProcessUtils.getProcessName(this);
        if (processName.equals(localName)) {
            return;
        }
        Logger.debug(TAG, "processName:" + processName);
        CrashReporter.init(this);
        initStatistics();
        releaseWebView();

        if (DebugConfig.enabled) {
        }

        Logger.debug(TAG, "Facebook SDK initialized.");
        ThreadUtils.init();
        Analytics.init(this);
        EventReporter.getInstance(this).reportAlive();
        // Uses the application context so the polling is not tied to any activity.
        SceneGuideChecker.startPolling(getApplicationContext());

        onReady();
        onBeforeInit();
        parseToolboxJson();
        StartupInitializer.init();
        scheduleHalfDayTask();
        scheduleReportWorkers();
        // Both values are reset on every launch of a non-local process, to false and -1.
        AppPreferences.getInstance(this).setMndoiyPromptShown(false);
        AppPreferences.getInstance(this).setMndCallbackCount(-1);
        // isFirstSession is read here before handleLaunchState clears it, so the first-session
        // branch sees the value from before this launch.
        handleLaunchState(AppPreferences.getInstance(this).isFirstSession());
        if (AppPreferences.getInstance(this).isRateNotifyPromptShown()) {
            new DeviceMatcher().matchAsync(this);
        }
        // Once set, the flag survives only until the next launch, when it is cleared here.
        if (AppPreferences.getInstance(this).isIrsEnabled()) {
            AppPreferences.getInstance(this).setIrsEnabled(false);
        }
        initStatsListener();
        applyLanguageSetting();
        initDonationManager();
        initMediaReporting();
        MediaTrackUtil.init();
        initCaptureChain();
        // The runtime receiver is registered only on API 24 and above; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerNetworkReceiver();
        }
        reportFlavorVersion(this);

    }

    /**
     * Schedules two periodic workers, each every 3 * 60 * 60 * 1000 = 10,800,000 ms (3 hours),
     * with no network needed. Unique names keep at most one of each, and REPLACE swaps in the new
     * request on every launch.
     */
    private void scheduleReportWorkers() {
        Constraints pastaConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();
        PeriodicWorkRequest pastaReportRequest = new PeriodicWorkRequest.Builder(PastaReportWorker.class,
                3 * 60 * 60 * 1000L, TimeUnit.MILLISECONDS)
                .setConstraints(pastaConstraints)
                .build();
        Constraints fbConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build();
        PeriodicWorkRequest fbReportRequest = new PeriodicWorkRequest.Builder(FBReportWorker.class,
                3 * 60 * 60 * 1000L, TimeUnit.MILLISECONDS)
                .setConstraints(fbConstraints)
                .build();
        // The catch and the null check cover both a getInstance that throws and one that returns
        // null; either case falls through to initializing with a default Configuration.
        WorkManager workManager = null;
        try {
            workManager = WorkManager.getInstance();
        } catch (Exception e) {
            // Ignored
        }
        if (workManager == null) {
            try {
                WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
            } catch (Exception e) {
                // An initialize failure is only reported; the enqueue below is still attempted and
                // has its own catch.
                Analytics.logError(new ReportException(e));
            }
        }
        // Failures while enqueuing are sent to Analytics.logError instead of propagating out of
        // onCreate.
        try {
            WorkManager.getInstance().enqueueUniquePeriodicWork("pastaReportRequest",
                    ExistingPeriodicWorkPolicy.REPLACE, pastaReportRequest);
            WorkManager.getInstance().enqueueUniquePeriodicWork("fReportWorkRequest",
                    ExistingPeriodicWorkPolicy.REPLACE, fbReportRequest);
        } catch (Exception e) {
            Analytics.logError(new ReportException(e));
        }
    }

    private void parseToolboxJson() {
        try {
            new JSONObject(getString(R.string.toolbox_json));
        } catch (JSONException ed) {
            new JSONObject();
        }
    }

    /**
     * Turns on the token manager, loads the server config, starts the notify SDK and registers the
     * data pipe, in that order.
     */
    private void initStatistics() {
        TokenManager.setEnabled(true);
        ServerConfig.init(this);
        initNotifySdk();
        DataPipeProvider.getInstance(this).register();
    }

    private void initMediaReporting() {
        // The LogSink below routes the media module's two error forms and its key/value logs into
        // Analytics.
        MediaInitializer.InitConfig initConfig = new MediaInitializer.InitConfig();
        initConfig.context = getApplicationContext();
        initConfig.debug = true;
        MediaInitializer.init(initConfig, new LogSink() {
            @Override
            public void logError(Throwable throwable) {
                Analytics.logError(throwable);
            }

            @Override
            public void logError(String tag, Throwable throwable) {
                Analytics.reportException(tag, throwable);
            }

            @Override
            public void log(String eventCategory, String eventKey, String eventValue) {
                Analytics.logValue(eventCategory, eventKey, eventValue);
            }
        });
    }

    private void initDonationManager() {
        // Registers a fresh DonationGoalListener on every onCreate of a non-local process.
        GoalInfoSource.getInstance().addListener(new DonationGoalListener());
    }

    /**
     * 与 Settings.System 中保存的安装时间进行对比，记录安装信息。
     */
    private void handleLaunchState(boolean isFirstSession) {
        // Runs on every launch, but reportNewUser logs only once because of the preference flag it
        // sets.
        reportNewUser();
        // The attribution SDK hands over the install's deep link and referrer once it has them.
        IplReportClient.getInstallInfo(this, new IplReportClient.Callback<InstallInfo>() {
            @Override
            public void onResult(InstallInfo info) {
                Context context = getApplicationContext();
                // A null deep link is stored as the empty string, while the referrer is stored as
                // received; reportInstallInfo then reads both back from preferences.
                AppPreferences.getInstance(context).setDeepLinkString(info.getDeepLink() == null ? "" : info.getDeepLink());
                AppPreferences.getInstance(context).setReferrer(info.getReferrer());
                AppPreferences.getInstance(context).markDeepLinkTime();
                reportInstallInfo(context);
            }
        });
        // 第1次进入
        if (isFirstSession) {
            // 系统能够写入安装时间，则处理数据清空事件
            if (ensureInstallTime()) {
                // Only runs when Settings.System is writable, which ensureInstallTime checks
                // first.
                reportStartupChange();
            }
            // Clearing the first-session flag makes this block run once for as long as the app's
            // preferences are kept.
            AppPreferences.getInstance(this).markFirstStartTime();
            AppPreferences.getInstance(this).setFirstSession(false);
        }
        onAfterInit();
        // ReportBatchHelper.submit runs only when consumeInAppIntroShown returns false.
        if (!AppPreferences.getInstance(this).consumeInAppIntroShown()) {
            ReportBatchHelper.submit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Re-applies the stored language first, then passes the new orientation and config to each
        // floating window and controller.
        super.onConfigurationChanged(config);
        applyLanguageSetting();
        Logger.debug(TAG, "onConfigurationChanged:");
        PortraitCondition.updateState(config.orientation);
        LandscapeCondition.updateState(config.orientation);
        ScreenRecordManager.getInstance(this).onConfigurationChanged(config);
        GifFloatWindowManager.onConfigChanged(config);
        LiveFloatWindowManager.onConfigurationChanged(config);
        LiveController.onConfigurationChanged(config);
        ScreenshotWindowManager.onConfigurationChanged(config);
        BrushManager.onConfigurationChanged(config);
        DonationFloatController.onConfigurationChanged(config);
        LiveGoalController.onConfigurationChanged(config);
        GlobalNotificationManager.onConfigurationChanged(config);
        DonationRankController.onConfigurationChanged(config);
    }

    /**
     * A null stored language means no choice was saved, so the current locale is left as it is.
     */
    private void applyLanguageSetting() {
        AppPreferences pref = AppPreferences.getInstance(this);
        String language = pref.getAppLanguage(null);
        if (language != null) {
            LanguageUtil.setLanguage(language);
        }
    }

    /**
     * Sets a repeating RTC_WAKEUP alarm every 43,200,000 ms (12 hours), first firing 12 hours from
     * now. The same intent and request code 0 give the same PendingIntent, so cancel removes the
     * previous alarm before it is re-set. Any exception from AlarmManager is swallowed.
     */
    private void scheduleHalfDayTask() {
        Intent monitor = new Intent(getApplicationContext(), DuReceiver.class);
        monitor.setAction("action_half_day_task_trigger");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, monitor,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        try {
            am.cancel(pendingIntent);
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 43200000L,
                    43200000L, pendingIntent);
        } catch (Exception ignored) {
        }
    }

    private void initNotifySdk() {
        NotifySdk.Options config = new NotifySdk.Options();
        // The request endpoint is BaseUrls.NOTIFY with "/get" appended.
        config.serverUrl = BaseUrls.NOTIFY + "/get";
        config.context = getApplicationContext();
        config.debug = false;
        config.packageName = "com.dorvito.capturefree.recorder";
        config.environment = "prod";
        NotifyUi.init(config);
    }

    /**
     * Returns false and logs "system_settings_not_writable" when Settings.System cannot be
     * written. Otherwise it stores the package install time under "k_it" only if no value is saved
     * yet (read as 0), and returns true even when nothing was written.
     */
    private boolean ensureInstallTime() {
        if (!SystemSettings.canWrite(this)) {
            Logger.debug(TAG, "Settings.System is not writable.");
            Analytics.logKeyValue("category_base", "system_settings_not_writable", null);
            return false;
        }
        AppPreferences.getInstance(this);
        long saved_install_time;
        // Values in Settings.System live outside the app's own data, so a stored time survives
        // clearing it.
        saved_install_time = SystemSettings.getLong(this, "k_it", 0L);
        if (saved_install_time == 0L) {
            saved_install_time = PackageUtils.getInstallTime(this);
            AppPreferences.getInstance(this);
            SystemSettings.putLong(this, "k_it", saved_install_time);
        }
        Logger.debug(TAG, "installTime : " + saved_install_time);
        return true;
    }

    /**
     * Compares the saved "k_it" time with the package's install time. When they differ, it stores
     * the new time and sets "k_s" to 0. When they match and "k_s" is already 0, a first session
     * has been seen before, so it logs "clear_data" with the video root dir. Otherwise ("k_s"
     * missing, read as -1) it writes 0. Example: a fresh install writes k_it=T, and this sees T==T
     * with k_s=-1, so it sets 0. After clearing the data, the next first session sees T==T with
     * k_s=0 and logs clear_data.
     */
    private void reportStartupChange() {
        long install_time = SystemSettings.getLong(this, "k_it", 0L);
        int is_startup = SystemSettings.getInt(this, "k_s", -1);
        Logger.debug(TAG, "Saved installTime/isStartup : " + install_time + "/" + is_startup);
        long app_install_time = PackageUtils.getInstallTime(this);
        if (app_install_time != install_time) {
            // 当前真实的安装时间和上次存储的不一致时，需要重新存储
            Logger.debug(TAG, "update installTime & hasStartup info.");
            try {
                SystemSettings.putLong(this, "k_it", app_install_time);
                SystemSettings.putInt(this, "k_s", 0);
            } catch (Exception ignored) {
            }
        } else {
            if (is_startup == 0) {
                Logger.debug(TAG, "hasStartup is true, report save path.");
                String path = RecordingPaths.VideoEditPaths.getRootDir();
                Logger.debug(TAG, "save media data file path:" + path);
                Analytics.logKeyValue("category_base", "clear_data", path);
            } else {
                Logger.debug(TAG, "hasStartup is false, record hasStartup as true.");
                AppPreferences.getInstance(this);
                SystemSettings.putInt(this, "k_s", 0);
            }
        }
    }

    private static boolean isDeviceSupported() {
        boolean isModelAvailable = !DeviceRomUtils.isFlyme()
                && !Build.BOARD.toUpperCase().contains("MEIZU");
        boolean isVersionAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        return isModelAvailable && isVersionAvailable;
    }

    /**
     * Logs "newUser" with the version name once; markNoUpdateReminder sets the flag that blocks
     * later calls.
     */
    private void reportNewUser() {
        if (!AppPreferences.getInstance(this).isNoUpdateReminder()) {
            Analytics.logKeyValue("category_base", "newUser", PackageUtils.getVersionName(appContext));
            AppPreferences.getInstance(this).markNoUpdateReminder();
        }
    }


    /* package */
    final void reportInstallInfo(final Context context) {
        final String deepLinkString = AppPreferences.getInstance(this).getReferrer();
        long now = System.currentTimeMillis();
        final long installTime = PackageUtils.getInstallTime(context);
        long deltaTime = now - installTime;
        int delay = (TextUtils.isEmpty(deepLinkString) && deltaTime < 67000) ? 67000 : 0;

        if (DebugConfig.enabled) {
            Logger.debug(TAG, "reportInstallInfo delay time: " + delay);
        }

        ThreadUtils.executeDelayed(new Runnable() {
            @Override
            public void run() {
                // After any run completes, the count is set to 4, so every later run stops at this
                // check.
                int count = AppPreferences.getInstance(context).getDeepLinkReportCount();
                if (count > 3) {
                    return;
                }
                final String sign = DeviceIdentity.getSignature(context);
                final String gaid = AdvertisingIdUtils.getGaid(context);
                // Read at run time, so a deep link stored after scheduling is still included.
                String deepLinkString = AppPreferences.getInstance(context).getDeepLinkString();
                final String referrer = AppPreferences.getInstance(context).getReferrer();
                final String installer = InstallerUtils.getInstallerPackage(context, context.getPackageName());
                try {
                    JSONObject object = new JSONObject();
                    object.put("install_time", installTime);
                    object.put("sign", sign == null ? "" : sign);
                    object.put("lc", StatUtils.getLc(context));
                    object.put("referrer", referrer == null ? "" : referrer);
                    object.put("deep_link", deepLinkString);
                    object.put("deep_link_time", AppPreferences.getInstance(context).getDeepLinkTime());
                    object.put("deep_link_retry", count);
                    // Uses the device's Settings.Secure ANDROID_ID.
                    object.put("aid", Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
                    object.put("gaid", gaid == null ? "" : gaid);
                    object.put("installer", installer == null ? "" : installer);
                    EventReporter.getInstance(context).reportEvent("install_info", object);
                } catch (JSONException je) {
                    if (DebugConfig.enabled) {
                        Logger.error(TAG, je.getMessage());
                    }
                }
                AppPreferences.getInstance(context).setDeepLinkReportCount(4);
            }
        }, delay);
    }

    private void initStatsListener() {
        // Each SDK event goes to three sinks: a key/value log, a bundle under "other", and
        // EventLogger with the same bundle.
        EventTracker.setListener(new EventListener() {
            @Override
            public void onEvent(String category, String key, String value) {
                Analytics.logKeyValue(category, key, value);
                Bundle bundle = new Bundle();
                bundle.putString("event", key);
                bundle.putString("message", value);
                Analytics.logBundle("other", bundle);
                EventLogger.getInstance().logEvent("other", bundle);
            }
        });
        SdkSettings.setDebug(false);
    }

    private void releaseWebView() {
        // Only on API 24 and above; a WebView is created and immediately destroyed, and any
        // exception is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                new WebView(this).destroy();
            } catch (Exception ignored) {
            }
        }
    }

    private void onBeforeInit() {

    }

    private void onAfterInit() {

    }

    private void onReady() {

    }

    private void initCaptureChain() {
        // The four handlers are added to the composite in this order, and the composite is wrapped
        // in SafeRouteHandler before being registered with the RouteManager.
        RouteManager routeManager = RouteManager.getInstance();
        CompositeRouteHandler compositeRouteHandler = new CompositeRouteHandler();
        compositeRouteHandler.addHandler(new ActivityRegistry(this));
        compositeRouteHandler.addHandler(new WebRouteHandler());
        compositeRouteHandler.addHandler(new MarketRouteHandler());
        compositeRouteHandler.addHandler(new DeepLinkRouteHandler());
        routeManager.addHandler(new SafeRouteHandler(compositeRouteHandler));
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        // Apps targeting API 24 and above no longer get CONNECTIVITY_ACTION through manifest
        // receivers, so it is registered at runtime.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above implicit broadcasts such as USER_PRESENT are not delivered to
            // manifest receivers, so it is added to this runtime filter too.
            filter.addAction(Intent.ACTION_USER_PRESENT);
        }

        registerReceiver(receiver, filter);
    }

    /**
     * Runs on a worker thread and sends the "flavor_version" bundle once. It carries the network
     * MCC, the system locale string ("" when null) and value 1 or 0 for the China flavor, and
     * afterwards the reported flag stops any repeat.
     */
    private void reportFlavorVersion(Context context) {
        if (FeatureFlags.DISABLE_FLAVOR_REPORT) {
            return;
        }

        ThreadUtils.execute(() -> {
            if (FlavorHelper.FlavorPrefs.getInstance(context).isFlavorReported()) {
                return;
            }

            boolean useChina = FlavorHelper.shouldUseChinaFlavor(context);
            String operator = CountryUtil.getNetworkMcc(context.getApplicationContext());
            Locale sysLocale = LanguageUtil.getSystemLocale();
            String language = sysLocale != null ? sysLocale.toString() : "";

            Bundle value = new Bundle();
            value.putString("event", "flavor_version");
            value.putString("operator", operator);
            value.putString("language", language);
            value.putInt("value", useChina ? 1 : 0);
            Analytics.logBundle("other", value);

            FlavorHelper.FlavorPrefs.getInstance(context).setFlavorReported();
        });
    }
}
