/*
 * Robolectric tests for the Settings tab of the home screen. SettingsTab opens home on that tab,
 * and the private helpers keep the home and tab, tap or find a row by its title, and read what the
 * last tap started. The tests check that rows open their activity or web address, and that list
 * dialogs store the chosen value in the media profile, storage mode or language. They also check
 * that toggles flip their backing preference, that permission cards start their system settings,
 * and how the watermark, promotion badge and camera switch behave. Each test sets its preferences
 * and shadows before opening the tab.
 */
package com.dorvito.screen.recorder.main.settings;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.toast;
import static com.dorvito.screen.recorder.main.settings.SettingsTab.await;
import static com.dorvito.screen.recorder.main.settings.SettingsTab.choose;
import static com.dorvito.screen.recorder.main.settings.SettingsTab.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionAppLaunchGuideActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.rules.RulesActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.brush.BrushSettings;
import com.dorvito.screen.recorder.main.gif.GifPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraPreferences;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.FloatingWindowPrefs;
import com.dorvito.screen.recorder.main.recorder.permission.RequestNotificationPermissionActivity;
import com.dorvito.screen.recorder.main.scene.share.SceneShareActivity;
import com.dorvito.screen.recorder.main.settings.watermark.WatermarkAdPrefs;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettingActivity;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.privacy.checker.ui.UserPlanActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Home's Settings tab: every item the factory builds writes its setting or opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The Robolectric application, used for every preference and shadow lookup in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    private SettingsTab tab;

    /**
     * Keeps the opened home for getString calls and view lookups. Tests call it after setting
     * their preferences and shadows.
     */
    private void openSettings() {
        tab = SettingsTab.open();
        home = tab.home;
    }

    private View click(String title) {
        return tab.click(title);
    }

    private View row(String title) {
        return tab.row(title);
    }

    /**
     * Returns the class name when the started intent names a component, otherwise its data string,
     * or null when nothing was started. Each call takes one intent off the shadow's queue of
     * started activities, so it reflects only the tap just made.
     */
    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void firstScreenShowsSeveralSettingRows() {
        HomeActivity.start(app, "localVideos");
        // The intent HomeActivity.start sent is taken from the shadow and used to build the real
        // activity.
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TabLayout tabs = home.findViewById(R.id.durec_home_tab_bar);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick(); // a tap on the Settings tab
        idle(600);
        View screen = home.getWindow().getDecorView();
        // The decor view is measured and laid out at its current size, so each row has a top to
        // compare with the list height.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        RecyclerView list = home.findViewById(R.id.recycleview);
        int rows = 0;
        // Counts the children that start above the list's bottom edge and have the item icon.
        // Children without the icon view are not counted as setting rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTop() < list.getHeight() && row.findViewById(R.id.setting_item_icon) != null) {
                rows++;
            }
        }
        assertTrue("setting rows on the first screen: " + rows, rows > 1);
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        ReceiveAdConfig.getInstance(app).setRecvAdVideoShown(true);
        openSettings();
        // Each pair is a row title and what tapping it must start: an activity class name, or the
        // address of a web page.
        String[][] screens = {
                {"Allow the floating window", WindowPermissionAppLaunchGuideActivity.class.getName()},
                {home.getString(appstacks.message.R.string.Widget_AppCompat_ActionBar), RulesActivity.class.getName()},
                {"Rate us", "https://play.google.com/store/apps/details?id=" + app.getPackageName()},
                {home.getString(R.string.durec_setting_item_share_app_subtitle,
                        home.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)),
                        SceneShareActivity.class.getName()},
                {"Subscribe to us on YouTube", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"},
                {"Like us on Facebook", "https://www.facebook.com/example.page"},
                {"FAQ", DUFAQActivity.class.getName()},
                {"Show touches", DUFAQActivity.class.getName()},
                {"Join the user experience plan", UserPlanActivity.class.getName()},
                {"About", DuAboutActivity.class.getName()},
                {"Recording watermark", WatermarkSettingActivity.class.getName()},
                {"Live stream watermark", WatermarkSettingActivity.class.getName()},
        };
        // The title is also the assertion message, so a failure names the row.
        for (String[] screen : screens) {
            click(screen[0]);
            assertEquals(screen[0], screen[1], started());
        }

        click("Update");
        // Update starts no screen. It shows a toast with the up-to-date text.
        assertEquals(home.getString(R.string.durec_update_latest), toast());
        click("Video editor");
        ShortcutManager shortcuts = (ShortcutManager) app.getSystemService(Context.SHORTCUT_SERVICE);
        // The video editor row pins a shortcut, and exactly one pinned shortcut is expected once
        // the request lands.
        await(() -> shortcuts.getPinnedShortcuts().size() == 1);
    }

    @Test
    public void listDialogsStoreTheChoice() throws Exception {
        VideoTestFiles.mountRecordings();
        File sdcard = new File(app.getCacheDir(), "sdcard");
        sdcard.mkdirs();
        // A mounted, removable SD card directory is registered with both the environment and
        // storage manager shadows, and the cached paths are reset, so the save-location dialog can
        // offer it.
        ShadowEnvironment.setExternalStorageRemovable(sdcard, true);
        ShadowEnvironment.setExternalStorageState(sdcard, Environment.MEDIA_MOUNTED);
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", sdcard, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        StorageVolumes.resetCachedPaths();
        openSettings();
        MediaProfiles profiles = MediaProfiles.getInstance(app);

        click("Record mode");
        choose("Basic");
        // The Basic record mode is stored as encode level 2.
        assertEquals(2, profiles.getEncodeLevel());
        click("Resolution");
        choose(SettingItemFactory.getResolutionLabels()[0]);
        assertEquals(SettingItemFactory.getResolutionLabels()[0], SettingItemFactory.getCurrentResolutionLabel());
        click("Video quality");
        choose(SettingItemFactory.getBitrateLabels(app)[1]);
        // The bitrate label at index 1 must store the bitrate at index 1 of MediaProfiles' list.
        // The frame rate below follows the same rule.
        assertEquals((int) MediaProfiles.getBitrates().get(1), profiles.getSavedBitrate());
        click("Frame rate");
        choose(SettingItemFactory.getFramerateLabels(app)[1]);
        assertEquals((int) MediaProfiles.getFrameRates().get(1), profiles.getSavedFrameRate());
        click("Video orientation");
        choose("Landscape");
        // Landscape is stored as orientation mode 102.
        assertEquals(102, profiles.getOrientationMode());
        click("Countdown");
        choose("10s");
        assertEquals(10, profiles.getCountdownDuration());
        // The row's summary must also be refreshed to the new value.
        assertEquals("10s", ((TextView) row("Countdown").findViewById(R.id.setting_item_summary)).getText().toString());

        // Save location: internal storage, then the SD card after its attention dialog.
        click("Save location");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        choose(home.getString(appstacks.message.R.string.Platform_V25_AppCompat_Light));
        // Internal storage is stored as mode 0.
        assertEquals(0, RecordingPaths.getStorageMode());
        Thread.sleep(1000); // a second tap within a second is ignored (RapidClickGuard)
        click("Save location");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        choose(home.getString(appstacks.message.R.string.Platform_Widget_AppCompat_Spinner));
        // The SD card choice opens an attention dialog, and only after it is confirmed is storage
        // mode 1 stored.
        choose(home.getString(appstacks.message.R.string.Platform_V21_AppCompat_Light));
        assertEquals(1, RecordingPaths.getStorageMode());
        Thread.sleep(1000);
        click("Language");
        String language = SettingItemFactory.getLanguageNames()[0];
        choose(language);
        assertEquals(language, AppPreferences.getInstance(app).getAppLanguage(null));
        // Choosing a language restarts home, and the key_tab extra brings it back on the settings
        // tab.
        Intent restarted = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restarted.getComponent().getClassName());
        assertEquals("settings", restarted.getStringExtra("key_tab"));
    }

    @Test
    public void togglesStoreTheirSwitch() throws Exception {
        VideoTestFiles.mountRecordings();
        ShadowSettings.setCanDrawOverlays(true);
        openSettings();
        AppPreferences prefs = AppPreferences.getInstance(app);
        MediaProfiles profiles = MediaProfiles.getInstance(app);
        // Each entry pairs a row title with a getter for the preference that row's switch writes.
        Object[][] toggles = {
                {"Record audio", (BooleanSupplier) profiles::isAudioRecordEnabled},
                {"Camera", (BooleanSupplier) profiles::isSrbEnabled},
                {"Hide floating window", (BooleanSupplier) prefs::isSystemWindowWarningShown},
                {"Keep app running", (BooleanSupplier) prefs::isOnlineConfigFetched},
                {home.getString(appstacks.message.R.string.Theme_MaterialComponents_Dialog_Alert), (BooleanSupplier) prefs::isPermissionNotAsked},
                {"Hide the record button on the home page", (BooleanSupplier) prefs::isAsrbhEnabled},
                {"Keep recording when the screen is off", (BooleanSupplier) profiles::isPrwsoEnabled},
                {"Pause recording on incoming calls", (BooleanSupplier) profiles::isCprgEnabled},
                {home.getString(appstacks.message.R.string.TextAppearance_Compat_Notification_Line2_Media),
                        (BooleanSupplier) FloatingWindowPrefs.getInstance(app)::isEnabled},
                {"Brush", (BooleanSupplier) BrushSettings.getInstance(app)::isEnabled},
                {home.getString(appstacks.message.R.string.Widget_MaterialComponents_Snackbar_FullWidth),
                        (BooleanSupplier) GifPreferences.getInstance(app)::isEnabled},
        };
        for (Object[] toggle : toggles) {
            BooleanSupplier pref = (BooleanSupplier) toggle[1];
            boolean before = pref.getAsBoolean();
            click((String) toggle[0]);
            // A toggle passes if its preference changed in either direction.
            assertNotEquals((String) toggle[0], before, pref.getAsBoolean());
        }
    }

    @Test
    public void permissionCardsOpenTheirSettings() throws Exception {
        // At most three cards show; the window card (overlay granted) and the promotion card stay away.
        ShadowSettings.setCanDrawOverlays(true);
        ReceiveAdConfig.getInstance(app).setRecvAdVideoShown(false);
        // Notifications are turned off and usage-stats access is denied, so the notification and
        // permission cards appear.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Both settings actions get an exported activity to resolve to, so the cards' intents can
        // be started and recorded.
        for (String action : new String[]{Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS}) {
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = action;
            settings.activityInfo.exported = true;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), settings);
        }
        openSettings();
        String[][] cards = {
                {home.getString(R.string.durec_setting_card_notify_permission_title,
                        home.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)),
                        RequestNotificationPermissionActivity.class.getName()},
                {"Notification access", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS},
                {"Open permissions", Settings.ACTION_USAGE_ACCESS_SETTINGS},
        };
        for (String[] card : cards) {
            click(card[0]);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertNotNull(card[0], next);
            // A card starts either a named activity or an intent with only an action, so whichever
            // of the two the intent has is compared.
            assertEquals(card[1], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
    }

    @Test
    public void watermarkSwitchWithNoAdAvailableAppliesAtOnce() throws Exception {
        openSettings();
        boolean before = WatermarkAdPrefs.getInstance(app).isEnabled();
        click("Watermark");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no ad available, the dialog's watermark item must flip the preference at once.
        dialog.findViewById(R.id.item_water_mark).performClick();
        assertEquals(!before, WatermarkAdPrefs.getInstance(app).isEnabled());
    }

    @Test
    public void promotionBadgeOnHomeFollowsTheNotifier() throws Exception {
        ReceiveAdConfig config = ReceiveAdConfig.getInstance(app);
        config.setRecvAdVideoShown(true);
        config.setRecvAdEnabled(true);
        ShadowSettings.setCanDrawOverlays(true);
        openSettings();
        TabLayout tabs = home.findViewById(R.id.durec_home_tab_bar);
        // The red dot inside the custom view of tab 3.
        View badge = tabs.getTabAt(3).getCustomView().findViewById(R.id.durec_small_red_dot);
        // Enabling the notifier must show the dot after a short idle, and tapping the row with
        // that title must hide it.
        SettingChangeNotifier.getInstance().setEnabled(true);
        idle(100);
        assertEquals(View.VISIBLE, badge.getVisibility());
        click(home.getString(appstacks.message.R.string.Widget_AppCompat_ActionBar));
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** Turning the camera off stops it without opening it first (no camera here: opening it fails). */
    @Test
    public void cameraSwitchTurnedOffOpensNoCamera() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        CameraPreferences.getInstance(app).setEnabled(true);
        openSettings();
        List<String> states = new ArrayList<>();
        // Collects the state extra of every camera state broadcast sent while the switch is turned
        // off.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED"));
        click(home.getString(appstacks.message.R.string.Widget_MaterialComponents_TextInputLayout_FilledBox_Dense));
        assertFalse(CameraPreferences.getInstance(app).isEnabled());
        // The list must stay empty, meaning no camera state change was broadcast when the switch
        // was turned off.
        assertEquals("[]", states.toString());
    }
}
