/*
 * Keeps app-wide settings, one-shot flags, counters, timestamps and account names in one private
 * preferences file, reached through a lazily created singleton. Each accessor pairs a key constant
 * with a typed getter or putter from BasePrefs. Each read supplies its own default, and each write
 * stores one entry. BasePrefs finds the file through the getPreferences override, which looks it
 * up from the stored context on every call. A few methods take more than one step: the consume
 * methods read a flag and then overwrite it, getFirstStartTime writes on its first read, and
 * several keys are built by appending a permission, package or account suffix to a shared prefix.
 */
package com.dorvito.screen.recorder.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrevel.R;
import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.screen.recorder.DuRecorderApplication;

/**
 * Process-wide store of flags, counters, times and account names, all kept in the "sp_durecorder"
 * preferences file through BasePrefs.
 */
public class AppPreferences extends BasePrefs {

    /**
     * Null until the first getInstance call and assigned only inside the synchronized block there,
     * so at most one instance is built per process.
     */
    private static AppPreferences sInstance;

    /**
     * Set once in the constructor and never changed. getPreferences uses it on every access, and
     * isTmgleEnabled uses it for its country lookup.
     */
    private Context mContext;

    /**
     * The first caller's context creates the instance; contexts passed on later calls are ignored.
     */
    public static AppPreferences getInstance(Context context) {
        // The outer check lets every call after the first skip the lock. The inner check runs
        // while holding the class lock, so two threads that both saw null cannot each build an
        // instance.
        if (sInstance == null) {
            synchronized (AppPreferences.class) {
                if (sInstance == null) {
                    sInstance = new AppPreferences(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Private so that instances come only from getInstance, which keeps every caller on the same
     * context and file.
     */
    private AppPreferences(Context context) {
        // mContext is still null while the superclass constructor runs, because the assignment
        // below comes after it.
        super();
        // Holding the application context keeps the singleton from holding an activity; the given
        // context is the fallback when there is none.
        Context appCtx = context.getApplicationContext();
        mContext = appCtx != null ? appCtx : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        // The file is fetched by name on each call instead of being cached. MODE_PRIVATE keeps it
        // to this app. Every accessor goes through here, so changing the name would point all
        // reads at a new, empty file and drop every saved value.
        return mContext.getSharedPreferences("sp_durecorder", Context.MODE_PRIVATE);
    }

    public boolean isSystemWindowWarningShown() {
        // Reads true until some value has been stored.
        return getBoolean(KEY_SYSTEM_FLOAT_WINDOW_WARNING_SHOWN, true);
    }

    /**
     * Stores whichever value is given, so false and true can both be written and there is no
     * separate clear method.
     */
    public void setSystemWindowWarningShown(boolean shown) {
        putBoolean(KEY_SYSTEM_FLOAT_WINDOW_WARNING_SHOWN, shown);
    }

    public void setAppLanguage(String language) {
        putString(KEY_APP_LANGUAGE, language);
    }

    /**
     * The default comes from each caller rather than being fixed here, so two callers can see
     * different results on a fresh install.
     */
    public String getAppLanguage(String def) {
        return getString(KEY_APP_LANGUAGE, def);
    }

    /**
     * Defaults to true. The only writer here is disableShowCoinGuide, which stores false, so these
     * methods give no way back to true.
     */
    public boolean isShowCoinGuide() {
        return getBoolean(KEY_SHOW_COIN_GUIDE, true);
    }

    public void disableShowCoinGuide() {
        putBoolean(KEY_SHOW_COIN_GUIDE, false);
    }

    /**
     * Same pattern as the coin guide: true until disableShowWelcome stores false.
     */
    public boolean isShowWelcome() {
        return getBoolean(KEY_SHOW_WELCOME, true);
    }

    public void disableShowWelcome() {
        putBoolean(KEY_SHOW_WELCOME, false);
    }

    public void disableFirstRunPrompt() {
        putBoolean(KEY_FIRST_RUN_PROMPT, false);
    }

    /**
     * Reads true until disableFirstRunPrompt stores false, and no method here writes true again.
     */
    public boolean isFirstRunPrompt() {
        return getBoolean(KEY_FIRST_RUN_PROMPT, true);
    }

    /**
     * Starts false, and markTipShown is the only writer here, storing true, so once marked it
     * stays marked within these methods.
     */
    public boolean isTipShown() {
        return getBoolean(KEY_TOUCH_POINT_CLICK, false);
    }

    public void markTipShown() {
        putBoolean(KEY_TOUCH_POINT_CLICK, true);
    }

    public int getAdRefreshLevel() {
        // Level 1 when never set.
        return getInt(KEY_AD_REFRESH_LEVEL, 1);
    }

    /**
     * setSaveLocation also writes through here, so the save mode and this level are the same
     * stored entry. Writing either one replaces the other. For example, setSaveLocation(2)
     * followed by getAdRefreshLevel() returns 2.
     */
    public void setAdRefreshLevel(int level) {
        putInt(KEY_AD_REFRESH_LEVEL, level);
    }

    /** The storage mode that RecordingPaths reads through getAdRefreshLevel. */
    public void setSaveLocation(int mode) {
        // Delegates to setAdRefreshLevel, so this writes k_arl and does not use a separate key.
        setAdRefreshLevel(mode);
    }

    /**
     * A plain stored int with default 0. Callers increment it by reading and writing it back, and
     * nothing here makes that read-then-write atomic.
     */
    public int getSavedRecordTimes() {
        return getInt(KEY_SAVED_RECORD_TIMES, 0);
    }

    public void setSavedRecordTimes(int times) {
        putInt(KEY_SAVED_RECORD_TIMES, times);
    }

    public boolean isOverlayStatusShown() {
        return getBoolean(KEY_OVERLAY_STATUS_SHOWN, false);
    }

    public void setOverlayStatusShown(boolean shown) {
        putBoolean(KEY_OVERLAY_STATUS_SHOWN, shown);
    }

    /**
     * With nothing stored, the fallback is the pixel size of R.dimen.top. That size is resolved
     * through the application context on every read, not through mContext. The key constant is
     * named for cutout width while the methods say top inset; both refer to this one entry.
     */
    public int getTopInset() {
        return getInt(KEY_CUTOUT_WIDTH_SIZE, DuRecorderApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.top));
    }

    /**
     * Once any value is written, the dimension fallback is no longer used. A stored 0 stays 0 and
     * is not treated as unset.
     */
    public void setTopInset(int width) {
        putInt(KEY_CUTOUT_WIDTH_SIZE, width);
    }

    /**
     * Defaults to true, so the controls count as shown until setFloatControlsShown(false) is
     * called.
     */
    public boolean isFloatControlsShown() {
        return getBoolean(KEY_FLOAT_CONTROLS_SHOWN, true);
    }

    public void setFloatControlsShown(boolean show) {
        putBoolean(KEY_FLOAT_CONTROLS_SHOWN, show);
    }

    /**
     * Only ever stores true. No method here writes false for this key.
     */
    public void markKeepScreenHint() {
        putBoolean(KEY_KEEP_CURRENT_SCREEN_HINT, true);
    }

    public boolean isKeepScreenHintShown() {
        return getBoolean(KEY_KEEP_CURRENT_SCREEN_HINT, false);
    }

    /**
     * Only ever stores true, so after the first call isNoUpdateReminder stays true.
     */
    public void markNoUpdateReminder() {
        putBoolean(KEY_NO_UPDATE_REMINDER, true);
    }

    public boolean isNoUpdateReminder() {
        return getBoolean(KEY_NO_UPDATE_REMINDER, false);
    }

    public boolean isSettingGranted(String permission) {
        // The key is the prefix followed directly by the permission, e.g. "k_sg" +
        // "android.permission.CAMERA".
        return getBoolean(KEY_SETTING_GRANTED_PREFIX + permission, false);
    }

    /**
     * Writes the same composed key that isSettingGranted reads. A null permission is appended as
     * the text "null" by string concatenation.
     */
    public void setSettingGranted(String permission, boolean granted) {
        putBoolean(KEY_SETTING_GRANTED_PREFIX + permission, granted);
    }

    /**
     * Defaults to true, while the background camera setting below defaults to false.
     */
    public boolean isBackgroundPlaybackEnabled() {
        return getBoolean(KEY_SETTING_BACKGROUND_PLAYBACK, true);
    }

    public void setBackgroundPlaybackEnabled(boolean backgroundPlayback) {
        putBoolean(KEY_SETTING_BACKGROUND_PLAYBACK, backgroundPlayback);
    }

    public boolean isBackgroundCameraEnabled() {
        return getBoolean(KEY_SETTING_BACKGROUND_CAMERA, false);
    }

    public void setBackgroundCameraEnabled(boolean backgroundCamera) {
        putBoolean(KEY_SETTING_BACKGROUND_CAMERA, backgroundCamera);
    }

    /**
     * Returns 0 when nothing has been stored. The value is whatever the caller last passed in;
     * nothing here supplies a clock.
     */
    public long getLastRecordUseTime() {
        return getLong(KEY_RECORD_USE_TIME, 0L);
    }

    public void setLastRecordUseTime(long useTime) {
        putLong(KEY_RECORD_USE_TIME, useTime);
    }

    /**
     * 0 until setLastNotificationTime is called. As with the record use time, the value and its
     * unit come from the caller.
     */
    public long getLastNotificationTime() {
        return getLong(KEY_RECORD_NOTIFICATION_SHOW_TIME, 0L);
    }

    public void setLastNotificationTime(long notificationTime) {
        putLong(KEY_RECORD_NOTIFICATION_SHOW_TIME, notificationTime);
    }

    /**
     * Counter with default 0. It is stored and read as given, with no bounds check here.
     */
    public int getSessionShowTimes() {
        return getInt(KEY_SESSION_SHOW_TIMES, 0);
    }

    public void setSessionShowTimes(int times) {
        putInt(KEY_SESSION_SHOW_TIMES, times);
    }

    /**
     * Like the other mark methods, this flag can only go from false to true through the methods
     * here.
     */
    public boolean isUpgradeAppPrompted() {
        return getBoolean(KEY_TRY_UPGRADE_APP_PROMPTED, false);
    }

    public void markUpgradeAppPrompted() {
        putBoolean(KEY_TRY_UPGRADE_APP_PROMPTED, true);
    }

    /**
     * False until markNotificationPromptShown stores true.
     */
    public boolean isNotificationPromptShown() {
        return getBoolean(KEY_TURN_NOTIFICATION_PROMPTED, false);
    }

    public void markNotificationPromptShown() {
        putBoolean(KEY_TURN_NOTIFICATION_PROMPTED, true);
    }

    /**
     * False until markRateRequested runs, after which it stays true.
     */
    public boolean isRateRequested() {
        return getBoolean(KEY_HAS_RATE_REQUESTED, false);
    }

    public void markRateRequested() {
        putBoolean(KEY_HAS_RATE_REQUESTED, true);
    }

    /**
     * Uses an inline key string instead of a constant, so this setter and the getter below must
     * spell it the same way.
     */
    public void setDeepLinkReportCount(int count) {
        putInt("key_report_deep_link_count", count);
    }

    public int getDeepLinkReportCount() {
        return getInt("key_report_deep_link_count", 0);
    }

    public void setDeepLinkString(String deepLinkString) {
        putString("key_deep_link_string", deepLinkString);
    }

    /**
     * Returns an empty string, not null, when nothing is stored. getReferrer, by contrast, returns
     * null.
     */
    public String getDeepLinkString() {
        return getString("key_deep_link_string", "");
    }

    public void markDeepLinkTime() {
        // Wall-clock milliseconds, so a changed device clock shifts the stored time.
        putLong("key_deep_link_time", System.currentTimeMillis());
    }

    /**
     * 0 means markDeepLinkTime has never run. Otherwise the value is milliseconds since the epoch
     * and can be compared directly with System.currentTimeMillis().
     */
    public long getDeepLinkTime() {
        return getLong("key_deep_link_time", 0L);
    }

    public void setReferrer(String referrerString) {
        putString("key_referrer", referrerString);
    }

    /**
     * Null when unset, so callers have to check for null before using it.
     */
    public String getReferrer() {
        return getString("key_referrer", null);
    }

    /**
     * Reads no preferences. It asks PackageManager about this app's own package and compares its
     * two install timestamps, which are equal until an update moves lastUpdateTime. For example,
     * firstInstallTime 1000 and lastUpdateTime 1000 give true, and an update that sets
     * lastUpdateTime to 5000 gives false.
     */
    public boolean isFirstInstall(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 request no extra package data; only the two time fields are read.
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        assert packageInfo != null;
        return packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
    }

    public void setSigTag(String tag) {
        putString(KEY_SIGNATURE_TAG, tag);
    }

    public String getSigTag() {
        return getString(KEY_SIGNATURE_TAG, null);
    }

    public void setUpdateDownloadListTime(long time) {
        putLong(KEY_UPDATE_DOWNLOAD_LIST, time);
    }

    public long getUpdateDownloadListTime() {
        return getLong(KEY_UPDATE_DOWNLOAD_LIST, 0L);
    }

    public void setOnlineConfigFetched(boolean fetched) {
        putBoolean(KEY_ONLINE_CONFIG_FETCHED_WELL, fetched);
    }

    public boolean isOnlineConfigFetched() {
        return getBoolean(KEY_ONLINE_CONFIG_FETCHED_WELL, false);
    }

    /**
     * Defaults to false, so an install that never called setNewUser reads as not new.
     */
    public void setNewUser(boolean newUser) {
        putBoolean(KEY_NEW_USER, newUser);
    }

    public boolean isNewUser() {
        return getBoolean(KEY_NEW_USER, false);
    }

    /**
     * Defaults to true. clearRequestFloatWindowPermission stores false, and nothing here sets it
     * back to true.
     */
    public boolean isRequestFloatWindowPermission() {
        return getBoolean(KEY_REQUEST_FLOAT_WINDOW_PERMISSION_IN_FUTURE, true);
    }

    public void clearRequestFloatWindowPermission() {
        putBoolean(KEY_REQUEST_FLOAT_WINDOW_PERMISSION_IN_FUTURE, false);

    }

    /**
     * False until markConfigFetchedOnce stores true. No method here resets it.
     */
    public boolean isConfigFetchedOnce() {
        return getBoolean(KEY_CONFIG_FETCHED_ONCE, false);
    }

    public void markConfigFetchedOnce() {
        putBoolean(KEY_CONFIG_FETCHED_ONCE, true);
    }

    public void setLastAdDisplayTime(long time) {
        putLong(KEY_LAST_AD_DISPLAY_TIME, time);
    }

    /**
     * 0 when no display time has been stored.
     */
    public long getLastAdDisplayTime() {
        return getLong(KEY_LAST_AD_DISPLAY_TIME, 0L);
    }

    public void setFirstSession(boolean firstSession) {
        putBoolean(KEY_FIRST_SESSION, firstSession);
    }

    /**
     * Defaults to true until setFirstSession(false) is written.
     */
    public boolean isFirstSession() {
        return getBoolean(KEY_FIRST_SESSION, true);
    }

    public void markFirstStartTime() {
        putLong(KEY_FIRST_START_TIME, System.currentTimeMillis());
    }

    /**
     * The first read with nothing stored records and returns the current time, so the first call
     * to either method fixes the value.
     */
    public long getFirstStartTime() {
        // A stored 0 or a negative value both count as unset and trigger the write below.
        long time = getLong(KEY_FIRST_START_TIME, 0L);
        if (time <= 0) {
            // Writes the current time and then reads it back, so the returned value is exactly
            // what was stored. For example, if nothing is stored and the clock reads 1700, this
            // call and every later one return 1700.
            markFirstStartTime();
            return getLong(KEY_FIRST_START_TIME, 0L);
        } else {
            return time;
        }
    }

    public void setFirstExperienceSplash(boolean firstExperienceSplash) {
        putBoolean(KEY_FIRST_EXPERIENCE_SPLASH, firstExperienceSplash);
    }

    /**
     * Defaults to true until setFirstExperienceSplash(false) is written.
     */
    public boolean isFirstExperienceSplash() {
        return getBoolean(KEY_FIRST_EXPERIENCE_SPLASH, true);
    }

    /**
     * The package name is appended directly to "k_vc", so each package gets its own entry.
     */
    public void setVersionChecked(String packageName, boolean checked) {
        putBoolean(KEY_VC_PREFIX + packageName, checked);
    }

    public boolean isVersionChecked(String packageName) {
        // True for any package with no stored value.
        return getBoolean(KEY_VC_PREFIX + packageName, true);
    }

    /**
     * Read-and-clear: true only on the first call, false after. The read and write are separate
     * calls, not atomic across threads.
     */
    public boolean consumeTvFirstRun() {
        boolean firstRun = getBoolean(KEY_TV_FIRST_RUN, true);
        // The write happens on every call, even when the flag is already false, so each call costs
        // one read and one put.
        putBoolean(KEY_TV_FIRST_RUN, false);
        return firstRun;
    }

    public boolean consumeRemoveFirstRun() {
        // Same read-and-clear pattern as consumeTvFirstRun.
        boolean firstRun = getBoolean(KEY_RM_V_FIRST_RUN, true);
        putBoolean(KEY_RM_V_FIRST_RUN, false);
        return firstRun;
    }

    public boolean isInstallLogCollected() {
        return getBoolean(KEY_INSTALL_LOG_COLLECTED, false);
    }

    public void setInstallLogCollected(boolean collected) {
        putBoolean(KEY_INSTALL_LOG_COLLECTED, collected);
    }

    public boolean isReportLogCollected() {
        return getBoolean(KEY_REPORT_LOG_COLLECTED, false);
    }

    public void setReportLogCollected(boolean collected) {
        putBoolean(KEY_REPORT_LOG_COLLECTED, collected);
    }

    public long getDownloadVersionTime() {
        return getLong(KEY_DOWNLOAD_VERSION_TIME, 0L);
    }

    public void setDownloadVersionTime(long time) {
        putLong(KEY_DOWNLOAD_VERSION_TIME, time);
    }

    public void markAstTime(String pkg) {
        // One entry per package: "k_ast_" plus the package name, holding wall-clock milliseconds.
        putLong(KEY_AST_PKG_PREFIX + pkg, System.currentTimeMillis());
    }

    /**
     * 0 when markAstTime has never run for that package. The argument must match the one used when
     * marking, character for character.
     */
    public long getAstTime(String pkg) {
        return getLong(KEY_AST_PKG_PREFIX + pkg, 0L);
    }

    public void setLastUpdateVersionCode(int versionCode) {
        putInt(KEY_LAST_UPDATE_VERSION_CODE, versionCode);
    }

    /**
     * 0 means no version code has been recorded yet.
     */
    public int getLastUpdateVersionCode() {
        return getInt(KEY_LAST_UPDATE_VERSION_CODE, 0);
    }

    public void setPermissionNotAsked(boolean not_asked) {
        putBoolean(KEY_PERMISSION_NOT_ASKED_SHOWN, not_asked);
    }

    /**
     * Defaults to true until setPermissionNotAsked(false) is written.
     */
    public boolean isPermissionNotAsked() {
        return getBoolean(KEY_PERMISSION_NOT_ASKED_SHOWN, true);
    }

    public void setInstallUpdateQueried(boolean queried) {
        putBoolean(KEY_INSTALL_UPDATE_QUERIED, queried);
    }

    /**
     * Any float is stored as given. getScreenScaleValue applies its default only when the key is
     * absent, not when the stored value is 0.
     */
    public void setScreenScaleValue(float value) {
        putFloat(KEY_SETTING_SCREEN_SCALE_VALUE, value);
    }

    public float getScreenScaleValue() {
        // 0.5 when nothing is stored.
        return getFloat(KEY_SETTING_SCREEN_SCALE_VALUE, DEFAULT_SCREEN_SCALE);
    }

    public boolean isNotifyStartGuideShown() {
        // True means the guide is still pending; markNotifyStartGuideShown stores false.
        return getBoolean(KEY_NOTIFICATION_START_GUIDE, true);
    }

    public void markNotifyStartGuideShown() {
        putBoolean(KEY_NOTIFICATION_START_GUIDE, false);
    }

    public boolean consumeGcfe20Flag() {
        // Same read-and-clear pattern as consumeTvFirstRun.
        boolean f = getBoolean(KEY_GCFE20, true);
        putBoolean(KEY_GCFE20, false);
        return f;
    }

    public boolean consumeGcfsFlag() {
        // Same read-and-clear pattern as consumeTvFirstRun.
        boolean f = getBoolean(KEY_GCFS, true);
        putBoolean(KEY_GCFS, false);
        return f;
    }

    public boolean consumeNsggFlag() {
        // Same read-and-clear pattern as consumeTvFirstRun.
        boolean f = getBoolean(KEY_NSGG, true);
        putBoolean(KEY_NSGG, false);
        return f;
    }

    public void setBackupVersionCode(int versionCode) {
        putInt(KEY_BACKUP_VERSION_CODE, versionCode);
    }

    public int getBackupVersionCode() {
        return getInt(KEY_BACKUP_VERSION_CODE, 0);
    }

    /**
     * Named "shown" but defaults to true, so an untouched install reads as shown until
     * setNewStartWindowShown(false) is written.
     */
    public boolean isNewStartWindowShown() {
        return getBoolean(KEY_NEW_START_WINDOW_SHOWN, true);
    }

    public void setNewStartWindowShown(boolean shown) {
        putBoolean(KEY_NEW_START_WINDOW_SHOWN, shown);
    }

    public void setSfdwShown(boolean shown) {
        putBoolean(KEY_SFDW_SHOWN, shown);
    }

    /**
     * Same pattern: true until setSfdwShown(false) is stored.
     */
    public boolean isSfdwShown() {
        return getBoolean(KEY_SFDW_SHOWN, true);
    }

    /**
     * Defaults to false, unlike the neighboring shown flags.
     */
    public boolean isMndoiyPromptShown() {
        return getBoolean(KEY_MNDOIY_PROMPT_SHOWN, false);
    }

    public void setMndoiyPromptShown(boolean shown) {
        putBoolean(KEY_MNDOIY_PROMPT_SHOWN, shown);
    }

    /**
     * Counter with default 0, stored as given.
     */
    public int getMndCallbackCount() {
        return getInt(KEY_MND_CALLBACK_COUNT, 0);
    }

    public void setMndCallbackCount(int count) {
        putInt(KEY_MND_CALLBACK_COUNT, count);
    }

    public void setGoogleAccountName(String name) {
        // Account and auth keys both use prefix "k_", so each stored key is "k_" plus a suffix
        // such as "gan". Suffixes must stay distinct from each other and from every other key.
        putString(KEY_SETTING_ACCOUNT_PREFIX + "gan", name);
    }

    public String getGoogleAccountName() {
        return getString(KEY_SETTING_ACCOUNT_PREFIX + "gan", null);
    }

    /**
     * Stored under "k_fan", next to the other account-name entries.
     */
    public void setFacebookAccountName(String name) {
        putString(KEY_SETTING_ACCOUNT_PREFIX + "fan", name);
    }

    public String getFacebookAccountName() {
        return getString(KEY_SETTING_ACCOUNT_PREFIX + "fan", null);
    }

    /**
     * Writes "k_tan", the entry that both getTwitterAccountName and getTwitchAccountName read.
     */
    public void setTwitterAccountName(String name) {
        putString(KEY_SETTING_ACCOUNT_PREFIX + "tan", name);
    }

    /**
     * Returns the same stored value as getTwitterAccountName; no setter here writes a separate
     * value for it.
     */
    public String getTwitchAccountName() {
        return getTwitterAccountName();
    }

    public String getTwitterAccountName() {
        return getString(KEY_SETTING_ACCOUNT_PREFIX + "tan", null);
    }

    /**
     * Stored under "k_tgoan".
     */
    public void setTgoAccountName(String name) {
        putString(KEY_SETTING_ACCOUNT_PREFIX + "tgoan", name);
    }

    public String getTgoAccountName() {
        return getString(KEY_SETTING_ACCOUNT_PREFIX + "tgoan", null);
    }

    /**
     * Auth accounts use the same "k_" prefix as account names, so "k_gaau" shares a namespace with
     * "k_gan". The entries stay separate only because their suffixes differ.
     */
    public void setGoogleAuthAccount(String account) {
        putString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "gaau", account);
    }

    public String getGoogleAuthAccount() {
        return getString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "gaau", null);
    }

    public void setFacebookAuthAccount(String account) {
        putString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "fbaau", account);
    }

    public String getFacebookAuthAccount() {
        return getString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "fbaau", null);
    }

    public void setTwitterAuthAccount(String account) {
        putString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "taau", account);
    }

    public String getTwitterAuthAccount() {
        return getString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "taau", null);
    }

    public void setTgoAuthAccount(String account) {
        putString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "tgoau", account);
    }

    public String getTgoAuthAccount() {
        return getString(KEY_SETTING_AUTH_ACCOUNT_PREFIX + "tgoau", null);
    }

    public void setFirstExperienceVideo(boolean status) {
        putBoolean(KEY_FIRST_EXPERIENCE_VIDEO, status);
    }

    /**
     * Defaults to true until setFirstExperienceVideo(false) is written.
     */
    public boolean isFirstExperienceVideo() {
        return getBoolean(KEY_FIRST_EXPERIENCE_VIDEO, true);
    }

    public boolean consumeInAppIntroShown() {
        // Opposite of the other consume methods: false on the first call, true afterwards.
        boolean v = getBoolean(KEY_IAIT_R, false);
        putBoolean(KEY_IAIT_R, true);
        return v;
    }

    public boolean isSettingGuideActive() {
        return getBoolean(KEY_SETTING_GUIDE_ACTIVE, true);
    }

    public void setSettingGuideActive(boolean active) {
        putBoolean(KEY_SETTING_GUIDE_ACTIVE, active);
    }

    /**
     * Reads the key that setLoginGuideShown writes. It is true by default, and a call with false
     * makes it return false.
     */
    public boolean shouldShowLiveGuide() {
        return getBoolean(KEY_LOGIN_GUIDE_SHOWN, true);
    }

    public void setLoginGuideShown(boolean shown) {
        putBoolean(KEY_LOGIN_GUIDE_SHOWN, shown);
    }

    public void setYoutubeLoginEnabled(boolean enabled) {
        putBoolean(KEY_YOUTUBE_LOGIN_ENABLED, enabled);
    }

    public boolean isYoutubeLoginEnabled() {
        return getBoolean(KEY_YOUTUBE_LOGIN_ENABLED, true);
    }

    public void setRateNotifyPromptShown(boolean shown) {
        putBoolean(KEY_RATE_NOTIFY_PROMPT_SHOWN, shown);
    }

    /**
     * Defaults to true until setRateNotifyPromptShown(false) is written.
     */
    public boolean isRateNotifyPromptShown() {
        return getBoolean(KEY_RATE_NOTIFY_PROMPT_SHOWN, true);
    }

    public void setInMeetingRecordNotifyPrompt(boolean shown) {
        putBoolean(KEY_IN_MEETING_RECORD_NOTIFY_PROMPT, shown);
    }

    /**
     * Defaults to false.
     */
    public boolean isInMeetingRecordNotifyPrompt() {
        return getBoolean(KEY_IN_MEETING_RECORD_NOTIFY_PROMPT, false);
    }

    public void setAfwPromptShown(boolean shown) {
        putBoolean(KEY_AFW_PROMPT_SHOWN, shown);
    }

    /**
     * Defaults to true, like the prompt flag below.
     */
    public boolean isAfwPromptShown() {
        return getBoolean(KEY_AFW_PROMPT_SHOWN, true);
    }

    public void setAsnPromptShown(boolean shown) {
        putBoolean(KEY_ASN_PROMPT_SHOWN, shown);
    }

    /**
     * Defaults to true until setAsnPromptShown(false) is written.
     */
    public boolean isAsnPromptShown() {
        return getBoolean(KEY_ASN_PROMPT_SHOWN, true);
    }

    /**
     * Reads KEY_NAMF_PROMPT_SHOWN with default false; setWindowPermissionGuideChecked writes the
     * same key.
     */
    public boolean isWindowPermissionGuideChecked() {
        return getBoolean(KEY_NAMF_PROMPT_SHOWN, false);
    }

    public void setWindowPermissionGuideChecked(boolean shown) {
        putBoolean(KEY_NAMF_PROMPT_SHOWN, shown);
    }

    public void setAsrbhEnabled(boolean enabled) {
        putBoolean(KEY_ASRBH_ENABLED, enabled);
    }

    /**
     * Defaults to true.
     */
    public boolean isAsrbhEnabled() {
        return getBoolean(KEY_ASRBH_ENABLED, true);
    }

    /**
     * Named as enabled, but it reads the prompt key k_namnpg, with default false.
     */
    public boolean isNamnpgEnabled() {
        return getBoolean(KEY_NAMN_PROMPT_SHOWN, false);
    }

    public void setNamnpgEnabled(boolean shown) {
        putBoolean(KEY_NAMN_PROMPT_SHOWN, shown);
    }

    public void setRgceEnabled(boolean enabled) {
        putBoolean(KEY_RGCE_ENABLED, enabled);
    }

    public boolean isRgceEnabled() {
        // Defaults to true.
        return getBoolean(KEY_RGCE_ENABLED, true);
    }

    /**
     * Reads the key that markHrcbgShown writes, so it returns false until that method runs.
     */
    public boolean isRecButtonGuidanceShown() {
        return getBoolean(KEY_HRCBG_SHOWN, false);
    }

    public void markHrcbgShown() {
        putBoolean(KEY_HRCBG_SHOWN, true);
    }

    /**
     * KEY_REMINDER_ENABLED and KEY_RE_ENABLED are both "k_re", so this writes the same entry that
     * setReEnabled writes and isReEnabled reads.
     */
    public void setReminderEnabled(boolean enabled) {
        putBoolean(KEY_REMINDER_ENABLED, enabled);
    }

    public boolean isNslgcPending() {
        // Stays true until markNslgcDone stores false.
        return getBoolean(KEY_NSLGC, true);
    }

    public void markNslgcDone() {
        putBoolean(KEY_NSLGC, false);
    }

    /**
     * Shares its entry with setReminderEnabled, so either setter changes what isReEnabled returns.
     * For example, setReminderEnabled(false) makes isReEnabled() return false.
     */
    public void setReEnabled(boolean enabled) {
        putBoolean(KEY_RE_ENABLED, enabled);
    }

    public boolean isReEnabled() {
        return getBoolean(KEY_RE_ENABLED, true);
    }

    public boolean isNshgEnabled() {
        // Defaults to false.
        return getBoolean(KEY_NSHG_ENABLED, false);
    }

    public void setNshgEnabled(boolean enabled) {
        putBoolean(KEY_NSHG_ENABLED, enabled);
    }

    public boolean isIrsEnabled() {
        return getBoolean(KEY_IRS_ENABLED, false);
    }

    public void setIrsEnabled(boolean enabled) {
        putBoolean(KEY_IRS_ENABLED, enabled);
    }

    public boolean isLgfssEnabled() {
        return getBoolean(KEY_LGFSS_ENABLED, false);
    }

    public void setLgfssEnabled(boolean enabled) {
        putBoolean(KEY_LGFSS_ENABLED, enabled);
    }

    /**
     * False until markDlgfssDone runs; nothing here stores false afterwards.
     */
    public boolean isDlgfssEnabled() {
        return getBoolean(KEY_DLGFSS_ENABLED, false);
    }

    public void markDlgfssDone() {
        // Stores true under the key isDlgfssEnabled reads.
        putBoolean(KEY_DLGFSS_ENABLED, true);
    }

    /**
     * X and Y are separate entries written by separate calls, so a reader running between the two
     * calls can see a new X with an old Y.
     */
    public void setFloatWindowX(int x) {
        putInt(KEY_FW_POS_X, x);
    }

    public void setFloatWindowY(int y) {
        putInt(KEY_FW_POS_Y, y);
    }

    public int getFloatWindowX() {
        // -1 means no position has been saved.
        return getInt(KEY_FW_POS_X, -1);
    }

    /**
     * Uses the same -1 marker as getFloatWindowX. A position actually saved as -1 cannot be told
     * apart from no saved position.
     */
    public int getFloatWindowY() {
        return getInt(KEY_FW_POS_Y, -1);
    }


    public void setHdrLastTime(long noti_time) {
        putLong(KEY_H_D_R_LAST_TIME, noti_time);
    }

    /**
     * 0 when setHdrLastTime has never been called.
     */
    public long getHdrLastTime() {
        return getLong(KEY_H_D_R_LAST_TIME, 0L);
    }

    public boolean isLtalgEnabled() {
        // Defaults to true.
        return getBoolean(KEY_LTALG_ENABLED, true);
    }

    public void setLtalgEnabled(boolean enabled) {
        putBoolean(KEY_LTALG_ENABLED, enabled);
    }

    public boolean isTmgleEnabled() {
        // With nothing stored, the default comes from the device's country group and is
        // re-evaluated on each read.
        return getBoolean(KEY_TMGLE_ENABLED, CountryUtil.isInMccGroupB(mContext));
    }

    /**
     * Once any value is stored, the country-based default is no longer consulted.
     */
    public void setTmgleEnabled(boolean enabled) {
        putBoolean(KEY_TMGLE_ENABLED, enabled);
    }

    public boolean isWatermarkDragGuideEnabled() {
        // Defaults to true until setWatermarkDragGuideEnabled(false) is written.
        return getBoolean(KEY_RWMG_ENABLED, true);
    }

    public void setWatermarkDragGuideEnabled(boolean enabled) {
        putBoolean(KEY_RWMG_ENABLED, enabled);
    }

    /**
     * Reads k_wm_ena, the key that setWatermarkEnabled writes; defaults to false.
     */
    public boolean isWmEnabled() {
        return getBoolean(KEY_WM_ENABLED, false);
    }

    public void setWatermarkEnabled(boolean enabled) {
        putBoolean(KEY_WM_ENABLED, enabled);
    }

    public void setRateEnabled(boolean enabled) {
        putBoolean(KEY_RATE_ENABLED, enabled);
    }

    public boolean isTapToRecordEnabled() {
        return getBoolean(KEY_TAP_TO_RECORD_ENABLED, false);
    }

    public void setFloatWindowDismissed(boolean dismissed) {
        putBoolean(KEY_FLOAT_WINDOW_DISMISSED, dismissed);
    }

    public boolean isFeedExitDialogEnabled() {
        // Defaults to true.
        return getBoolean(KEY_FEED_EXIT_DIALOG_ENABLED, true);
    }

    public void setFeedExitDialogEnabled(boolean enabled) {
        putBoolean(KEY_FEED_EXIT_DIALOG_ENABLED, enabled);
    }

    public boolean isReadNotificationPromptForced() {
        return getBoolean(KEY_READ_NOTIFICATION_PROMPT_FORCED, false);
    }

    public long getLastVideoCleanTime() {
        // 0 when no clean time has been stored. Other values are whatever the caller passed to
        // setLastVideoCleanTime.
        return getLong(KEY_LAST_VIDEO_CLEAN_TIME, 0L);
    }

    public void setLastVideoCleanTime(long time) {
        putLong(KEY_LAST_VIDEO_CLEAN_TIME, time);
    }

    public void setSlepdwEnabled(boolean enabled) {
        putBoolean(KEY_SLEPDW_ENABLED, enabled);
    }
    
    public boolean isSlepdwEnabled() {
        // Defaults to false.
        return getBoolean(KEY_SLEPDW_ENABLED, false);
    }

    public void clearUnusedFlag(boolean clear) {
    }

    public void setOnsValue(int onsValue) {
        putInt(KEY_ONS_VALUE, onsValue);
    }

    public int getOnsValue() {
        // 0 when nothing has been stored.
        return getInt(KEY_ONS_VALUE, 0);
    }

    public void setPgvsEnabled(boolean enabled) {
        putBoolean(KEY_PGVS_ENABLED, enabled);
    }

    public boolean isPgvsEnabled() {
        // Defaults to false.
        return getBoolean(KEY_PGVS_ENABLED, false);
    }

    /**
     * These strings are the entry names in the stored file. Renaming one leaves values saved under
     * the old name unread.
     */
    private static final String KEY_SYSTEM_FLOAT_WINDOW_WARNING_SHOWN = "k_sfwwr";
    private static final String KEY_APP_LANGUAGE = "k_alang";
    private static final String KEY_SHOW_COIN_GUIDE = "k_shcg";
    private static final String KEY_SHOW_WELCOME = "k_shw";
    private static final String KEY_FIRST_RUN_PROMPT = "k_frp";
    private static final String KEY_TOUCH_POINT_CLICK = "k_tpc";
    /**
     * Also the entry behind setSaveLocation, so the save mode and the ad refresh level share it.
     */
    private static final String KEY_AD_REFRESH_LEVEL = "k_arl";

    private static final String KEY_SAVED_RECORD_TIMES = "k_srts";
    private static final String KEY_OVERLAY_STATUS_SHOWN = "k_ossr";
    private static final String KEY_FLOAT_CONTROLS_SHOWN = "k_ifc";

    private static final String KEY_KEEP_CURRENT_SCREEN_HINT = "k_kcsh";

    private static final String KEY_NO_UPDATE_REMINDER = "k_nur";
    /**
     * Permission names are appended straight after "k_sg" with no separator, so a permission
     * string of "bp" or "bc" would produce the same key as the background playback or background
     * camera setting below.
     */
    private static final String KEY_SETTING_GRANTED_PREFIX = "k_sg";
    private static final String KEY_SETTING_BACKGROUND_PLAYBACK = "k_sgbp";
    private static final String KEY_SETTING_BACKGROUND_CAMERA = "k_sgbc";
    private static final String KEY_RECORD_USE_TIME = "k_lruas";
    private static final String KEY_RECORD_NOTIFICATION_SHOW_TIME = "k_lrnpst";

    private static final String KEY_SESSION_SHOW_TIMES = "k_ssrt";

    private static final String KEY_TRY_UPGRADE_APP_PROMPTED = "k_tuapg";
    private static final String KEY_HAS_RATE_REQUESTED = "k_hrr";
    private static final String KEY_TURN_NOTIFICATION_PROMPTED = "k_tnpg";

    private static final String KEY_SIGNATURE_TAG = "k_sig_tag";
    private static final String KEY_UPDATE_DOWNLOAD_LIST = "k_udlst";
    private static final String KEY_ONLINE_CONFIG_FETCHED_WELL = "k_ocfw";
    private static final String KEY_NEW_USER = "k_nu";
    private static final String KEY_REQUEST_FLOAT_WINDOW_PERMISSION_IN_FUTURE = "k_rfwpi";
    private static final String KEY_CONFIG_FETCHED_ONCE = "k_ucocfws";
    private static final String KEY_LAST_AD_DISPLAY_TIME = "k_lradt";
    private static final String KEY_FIRST_SESSION = "k_fs";
    private static final String KEY_FIRST_START_TIME = "k_fst";
    private static final String KEY_FIRST_EXPERIENCE_SPLASH = "k_fesp";
    /**
     * Package names are appended straight after this prefix, with no separator.
     */
    private static final String KEY_VC_PREFIX = "k_vc";
    private static final String KEY_TV_FIRST_RUN = "k_tvfr";
    private static final String KEY_RM_V_FIRST_RUN = "k_rmvfr";

    private static final String KEY_INSTALL_LOG_COLLECTED = "k_ilc";
    private static final String KEY_REPORT_LOG_COLLECTED = "k_rlc";

    private static final String KEY_DOWNLOAD_VERSION_TIME = "k_dvdti";
    /**
     * Ends in an underscore, so each key reads as "k_ast_" followed by the package name.
     */
    private static final String KEY_AST_PKG_PREFIX = "k_ast_";
    private static final String KEY_LAST_UPDATE_VERSION_CODE = "k_luvc";
    private static final String KEY_PERMISSION_NOT_ASKED_SHOWN = "k_pnass";
    private static final String KEY_INSTALL_UPDATE_QUERIED = "k_iuvq";
    private static final String KEY_SETTING_SCREEN_SCALE_VALUE = "k_ssv";
    private static final String KEY_NOTIFICATION_START_GUIDE = "k_nstg";
    private static final String KEY_GCFE20 = "k_gcfe20";
    private static final String KEY_GCFS = "k_gcfs";
    private static final String KEY_NSGG = "k_nsgg";
    private static final String KEY_BACKUP_VERSION_CODE = "k_buvc";
    /**
     * Fallback for getScreenScaleValue.
     */
    private static final float DEFAULT_SCREEN_SCALE = 0.5f;
    private static final String KEY_NEW_START_WINDOW_SHOWN = "k_nsw";
    /**
     * Holds the value behind getTopInset and setTopInset.
     */
    private static final String KEY_CUTOUT_WIDTH_SIZE = "k_cws";
    private static final String KEY_SFDW_SHOWN = "k_sfdw";
    private static final String KEY_MNDOIY_PROMPT_SHOWN = "k_mndoiy";
    private static final String KEY_MND_CALLBACK_COUNT = "k_mndcb";

    private static final String KEY_SETTING_ACCOUNT_PREFIX = "k_";
    private static final String KEY_SETTING_AUTH_ACCOUNT_PREFIX = "k_";
    private static final String KEY_FIRST_EXPERIENCE_VIDEO = "k_fevf";
    private static final String KEY_IAIT_R = "k_iitr";
    private static final String KEY_SETTING_GUIDE_ACTIVE = "k_setga";
    private static final String KEY_LOGIN_GUIDE_SHOWN = "k_lgp";
    private static final String KEY_YOUTUBE_LOGIN_ENABLED = "k_ytle";
    private static final String KEY_RATE_NOTIFY_PROMPT_SHOWN = "k_rnps";
    private static final String KEY_IN_MEETING_RECORD_NOTIFY_PROMPT = "k_imrnpd";
    private static final String KEY_AFW_PROMPT_SHOWN = "k_afwpg";
    private static final String KEY_ASN_PROMPT_SHOWN = "k_asnpg";
    private static final String KEY_NAMF_PROMPT_SHOWN = "k_namfpg";
    private static final String KEY_NAMN_PROMPT_SHOWN = "k_namnpg";
    private static final String KEY_ASRBH_ENABLED = "k_asrbh";
    private static final String KEY_RGCE_ENABLED = "k_rgce";
    private static final String KEY_HRCBG_SHOWN = "k_hrcbg";
    private static final String KEY_NSLGC = "k_nslgc";
    /**
     * Same string as KEY_RE_ENABLED, so the two constants name one stored entry.
     */
    private static final String KEY_REMINDER_ENABLED = "k_re";
    private static final String KEY_RE_ENABLED = "k_re";
    private static final String KEY_NSHG_ENABLED = "k_nshg";
    private static final String KEY_IRS_ENABLED = "k_irs";
    private static final String KEY_LGFSS_ENABLED = "k_lgfss";
    private static final String KEY_DLGFSS_ENABLED = "k_dlgfss";
    private static final String KEY_FW_POS_X = "k_fwpx";
    private static final String KEY_FW_POS_Y = "k_fwpy";

    private static final String KEY_H_D_R_LAST_TIME = "k_hdrlt";

    private static final String KEY_LTALG_ENABLED = "k_ltalg";

    private static final String KEY_TMGLE_ENABLED = "k_tmgle";

    private static final String KEY_RWMG_ENABLED = "k_rwmg";

    private static final String KEY_WM_ENABLED = "k_wm_ena";
    private static final String KEY_RATE_ENABLED = "k_rate_ena";
    private static final String KEY_TAP_TO_RECORD_ENABLED = "k_ttre";
    private static final String KEY_FLOAT_WINDOW_DISMISSED = "k_fwdm";
    private static final String KEY_FEED_EXIT_DIALOG_ENABLED = "k_fede";
    private static final String KEY_READ_NOTIFICATION_PROMPT_FORCED = "k_rnpf";
    private static final String KEY_LAST_VIDEO_CLEAN_TIME = "k_lvct";
    private static final String KEY_SLEPDW_ENABLED = "k_slepdw";

    private static final String KEY_ONS_VALUE = "k_ons";
    private static final String KEY_PGVS_ENABLED = "k_pgvs";

}
