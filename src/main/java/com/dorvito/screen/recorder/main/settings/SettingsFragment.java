/*
 * Builds and drives a settings screen: a RecyclerView of SettingItem rows that SettingItemFactory
 * fills into the shared items list and itemsById map, which SettingsAdapter renders and this
 * fragment edits in place. Clicks, switch toggles and toggle vetoes arrive through the
 * ItemActionListener callbacks and fan out to preference writes, list dialogs, permission flows
 * and analytics events. On each resume a delayed pass inserts or removes up to three permission
 * and promotion cards at the top of the list. A local broadcast receiver, registered in
 * onCreateView and removed in onDestroyView, keeps switches and labels in step with changes made
 * elsewhere. The watermark dialog can hand off to a rewarded-ad flow bounded by a fifteen-second
 * timeout.
 */
package com.dorvito.screen.recorder.main.settings;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privacy.checker.ui.UserPlanActivity;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.base.appops.LanguageUtil;
import com.dorvito.capturefree.recorder.base.appops.RapidClickGuard;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.base.storage.StorageVolumes;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity;
import com.dorvito.capturefree.recorder.module.permission.PermissionRequester;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionAppLaunchGuideActivity;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionFunctionGuideActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.repository.RevenueRepository;
import com.dorvito.capturefree.recorder.module.receivead.money.revenue.viewmodel.RevenueViewModel;
import com.dorvito.screen.recorder.DuNotificationListenerService;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.HomeVisibilityHolder;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.advertisement.AdMediator;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.brush.BrushManager;
import com.dorvito.screen.recorder.main.gif.GifFloatWindowManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.miui.PermissionGuideProvider;
import com.dorvito.screen.recorder.main.recorder.ScreenRecordManager;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.PermissionGuideWindow;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowController;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.dorvito.screen.recorder.main.recorder.permission.RequestNotificationPermissionActivity;
import com.dorvito.screen.recorder.main.recorder.permission.RequestPermissionFailureActivity;
import com.dorvito.screen.recorder.main.recorder.permission.SystemUICrashChecker;
import com.dorvito.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.dorvito.screen.recorder.main.scene.share.SceneShareActivity;
import com.dorvito.screen.recorder.main.settings.adreport.WatermarkAdReporter;
import com.dorvito.screen.recorder.main.settings.debug.DebugActivity;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.main.settings.feedback.FeedBackDialog;
import com.dorvito.screen.recorder.main.settings.list.ItemActionListener;
import com.dorvito.screen.recorder.main.settings.list.item.CardSettingItem;
import com.dorvito.screen.recorder.main.settings.list.item.SettingItem;
import com.dorvito.screen.recorder.main.settings.prefs.SettingsPrefs;
import com.dorvito.screen.recorder.main.settings.shake.ShakeSensitivityDialog;
import com.dorvito.screen.recorder.main.settings.viewmodel.SettingViewModel;
import com.dorvito.screen.recorder.main.settings.watermark.WatermarkAdPrefs;
import com.dorvito.screen.recorder.main.settings.watermark.WatermarkTimeUtils;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettingActivity;
import com.dorvito.screen.recorder.main.shortcut.VideoEditShortcutActivity;
import com.dorvito.screen.recorder.main.update.AppUpdateManager;
import com.dorvito.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.dorvito.screen.recorder.media.MediaProfiles;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BrowserUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.MarketLauncher;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.SystemSettings;
import com.dorvito.screen.recorder.utils.TimeUtil;
import com.dorvito.screen.recorder.utils.UsageAccessUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Passed as the listener to SettingItemFactory when the rows are built, so each row's click,
 * toggle and toggle veto comes back to the three callbacks below.
 */
public class SettingsFragment extends BaseFragment implements ItemActionListener {
    private static final String TAG = "SettingsFragment";
    /**
     * Request code used when opening the usage-access settings screen; onActivityResult matches it
     * to close the usage guide window and read the access state again.
     */
    private static final int REQUEST_CODE_USAGE_PERMISSION = 9834;

    /**
     * Inflated once and reused when the view is recreated; onCreateView detaches it from any old
     * parent before returning it.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private SettingsAdapter adapter;
    /**
     * Bottom overlay posted 200 ms after the usage-access settings screen is opened; dismissed and
     * cleared in onActivityResult.
     */
    private PermissionGuideWindow usageGuideWindow;
    /**
     * Bottom overlay posted after the notification-listener settings screen is opened; no result
     * comes back for that screen, so the next permission refresh closes it.
     */
    private PermissionGuideWindow notifyGuideWindow;

    /**
     * Both collections are handed to SettingsAdapter in bindViews, so each insert or removal here
     * has to be paired with the matching adapter notify call; itemsById finds a row by its R.id
     * item constant while items holds display order.
     */
    private SparseArray<SettingItem> itemsById = new SparseArray<>();
    private List<SettingItem> items = new ArrayList<>();

    private CustomDialog watermarkDialog;
    private DuSwitchButton watermarkSwitch;
    private ImageView watermarkIcon;

    /**
     * True from the moment the user confirms watching an ad until the ad starts, fails, is closed
     * or times out; onAdFilled shows the ad only while this is still set, so a fill that arrives
     * after the wait ended is not shown.
     */
    private boolean waitingForAd = false;
    /**
     * Cleared by onAdTimeout just before it dismisses the ad dialog so the dismiss listener skips
     * its own toast; set back to true each time the ad dialog is built.
     */
    private boolean showToastOnDismiss = true;

    /**
     * Posted by startAdTimer for 15000 ms and cancelled by stopAdTimer; if it runs, no fill,
     * failure or close arrived in time, so the wait is dropped and onAdTimeout keeps the watermark
     * on.
     */
    private Runnable adTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "call timeout");
            waitingForAd = false;
            onAdTimeout();
        }
    };

    /**
     * Rebuilt by initLocationLabels on each getLocationLabel call; index 0 is the primary label
     * and index 1 the secondary one, the same numbering as the storage mode.
     */
    private String[] locationLabels = null;

    /**
     * The chosen index is stored through SettingItemFactory; the location label is refreshed as
     * well because its recordable-time estimate is computed from the current video bitrate.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> resolutionListener =
            (view, which, data) -> {
                SettingItemFactory.setResolutionByIndex(which);
                updateVideoLocationLabel();
                adapter.setItemText(R.id.setting_item_resolution, data.title);
                reportEvent("video_resolution", data.title);
            };

    /**
     * Same flow as the resolution listener: store the index, recompute the record-time estimate in
     * the location row, show the chosen title and log it.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> bitrateListener =
            (view, which, data) -> {
                SettingItemFactory.setBitrateByIndex(which);
                updateVideoLocationLabel();
                adapter.setItemText(R.id.setting_item_bitrate, data.title);
                reportEvent("video_quality", data.title);
            };

    /**
     * Frame rate does not enter calcRecordSeconds, so unlike resolution and bitrate this listener
     * leaves the location label alone.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> framerateListener =
            (view, which, data) -> {
                SettingItemFactory.setFramerateByIndex(which);
                adapter.setItemText(R.id.setting_item_framerate, data.title);
                reportEvent("video_fps", data.title);
            };

    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> countdownListener =
            (view, which, data) -> {
                // The countdown is stored from the picked label text rather than from its index.
                SettingItemFactory.setCountdownFromLabel(getContext(), data.title);
                adapter.setItemText(R.id.setting_item_countdown, data.title);
                // Concatenating an empty string always passes a String, the text null if the title
                // were null.
                reportEvent("countdown", data.title + "");
            };

    /**
     * Index 0 is primary storage and any other index the secondary volume, matching
     * RecordingPaths.getStorageMode; picking the mode already in force saves nothing but still
     * logs an event.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> saveLocationListener
            = new ListDialog.OnItemClickListener<ListDialogHelper.ListItem>() {
        @Override
        public void onItemClick(View view, int index, ListDialogHelper.ListItem data) {
            // Read before anything is saved, so the comparisons below are against the mode that
            // was active when the dialog opened.
            final int previewMode = RecordingPaths.getStorageMode();
            if (index == 0) {
                if (previewMode != index) {
                    // Primary storage is saved at once with no confirmation; the secondary path
                    // goes through an attention dialog first.
                    saveStorageLocation(index, data.title);
                    SettingsPrefs.getInstance(getContext()).setCvlnEnabled(true);
                }
                reportEvent("internal", null);
            } else {
                if (previewMode != index) {
                    // Nothing is saved here; the mode changes only if the user accepts the
                    // attention dialog.
                    showSdcardAttentionDialog(index, data.title);
                }
                reportEvent("sdcard", null);
            }
        }

        // Builds a confirm dialog from the attention layout; the positive button saves the
        // location and sets the same SettingsPrefs flag as the primary path, the negative button
        // only dismisses and logs.
        private void showSdcardAttentionDialog(final int index, final String title) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.durec_sdcard_choose_attention_layout, null);
            TextView attentionTv = v.findViewById(R.id.attention);
            // The attention text is a formatted string resource that receives another string
            // resource as its argument.
            attentionTv.setText(getContext().getString(appstacks.message.R.string.Platform_ThemeOverlay_AppCompat_Light, getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
            new CustomDialog.DialogBuilder(getContext()).setView(v).setCanceledOnTouchOutside(true).setPositiveButton(appstacks.message.R.string.Platform_V21_AppCompat_Light,
                    (dialog1, which) -> {
                        saveStorageLocation(index, title);
                        dialog1.dismiss();
                        SettingsPrefs.getInstance(getContext()).setCvlnEnabled(true);
                        reportEvent("sdcard_ok", null);
                    }).setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown,
                    (dialog1, which) -> {
                        dialog1.dismiss();
                        reportEvent("sdcard_no", null);
                    }).show();

        }

        // Persists the mode, then sends SAVE_LOCATION_CHANGED locally; this fragment's own
        // receiver answers it with refreshVideoLocation, so the subtitle and label update without
        // a direct call.
        private void saveStorageLocation(int which, String title) {
            AppPreferences.getInstance(getContext()).setSaveLocation(which);
            LocalBroadcastManager.
                    getInstance(getContext()).sendBroadcast(new Intent("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED"));
        }
    };

    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> languageListener =
            (view, which, data) -> {
                // Picking the language already in use returns here and skips the home restart
                // below.
                if (TextUtils.equals(LanguageUtil.getCurrentLanguageName(), data.title)) {
                    return;
                }
                // The choice is saved before it is applied, then the home activity is reopened on
                // the settings tab so screens are rebuilt in the new language.
                AppPreferences.getInstance(getContext()).setAppLanguage(data.title);
                LanguageUtil.setLanguage(data.title);
                openHomeWithSettingsTab(view.getContext());
            };

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch below touches the adapter or dialog views, so broadcasts arriving while
            // the fragment is not added are dropped.
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            // A mount change is re-sent as SAVE_LOCATION_CHANGED, which comes back through this
            // receiver and runs refreshVideoLocation, so both events share one refresh path.
            if (TextUtils.equals("com.dorvito.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED", action)) {
                LocalBroadcastManager.
                        getInstance(getContext()).sendBroadcast(new Intent("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED"));
            } else {
                if ("action_brush_enable_change".equals(action)) {
                    // Each boolean extra defaults to false, so a broadcast without it unchecks the
                    // row.
                    final boolean enable = intent.getBooleanExtra("extra_brush_enable", false);
                    adapter.setItemChecked(R.id.setting_item_brush, enable);
                } else if ("action_gif_enable_change".equals(action)) {
                    final boolean enable = intent.getBooleanExtra("extra_gif_enable", false);
                    adapter.setItemChecked(R.id.setting_item_gifrec, enable);
                } else if ("action_show_touch_enable_change".equals(action)) {
                    final boolean enable = intent.getBooleanExtra("extra_show_touch_enable", false);
                    adapter.setItemChecked(R.id.setting_item_showtouch, enable);
                } else if (TextUtils.equals(action, "com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED")) {
                    // Camera state: closed and error both uncheck the row, opened checks it, and
                    // any other state string leaves the switch as it is.
                    final String status = intent.getStringExtra("state");
                    if (TextUtils.equals(status, "state_closed")) {
                        adapter.setItemChecked(R.id.setting_item_camera, false);
                    } else if (TextUtils.equals(status, "state_opened")) {
                        adapter.setItemChecked(R.id.setting_item_camera, true);
                    } else if (TextUtils.equals(status, "state_error")) {
                        adapter.setItemChecked(R.id.setting_item_camera, false);
                    }
                } else if ("action_watermark_enable_change".equals(action)) {
                    // The watermark switch only exists while the watermark dialog is open and is
                    // null otherwise; the row label is refreshed in both cases.
                    final boolean enable = intent.getBooleanExtra("extra_watermark_enable", false);
                    if (watermarkSwitch != null) {
                        watermarkSwitch.setChecked(enable);
                    }
                    refreshWatermarkView(enable);
                } else if ("action_screenshot_enable_change".equals(action)) {
                    final boolean enable = intent.getBooleanExtra("extra_screenshot_enable", false);
                    adapter.setItemChecked(R.id.setting_item_screenshot, enable);
                } else if ("com.dorvito.screen.recorder.action.SHAKE_STOP_REC".equals(action)) {
                    // The shake-stop row text is recomputed from SettingItemFactory rather than
                    // read from the intent.
                    final String statusText = SettingItemFactory.getWatermarkRecordStatusLabel(getContext());
                    adapter.setItemText(R.id.setting_item_shakestop, statusText);
                } else if (TextUtils.equals("action_storage_permission_granted", action)) {
                    // Storage permission being granted and the save location changing both rerun
                    // refreshVideoLocation to pick the active directory and recompute the label.
                    refreshVideoLocation();
                } else if (TextUtils.equals("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED", action)) {
                    refreshVideoLocation();
                }
            }
        }
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows are built and the adapter bound only on the first call; later calls reuse the same
        // root, list and map, so cards added by earlier permission passes survive view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_settings_activity_layout, null);
            SettingItemFactory.buildSettingItems(getContext(), items, itemsById, this);
            bindViews(rootView);
        }

        // A view can have only one parent; detaching the cached root from its previous container
        // avoids the IllegalStateException the framework throws when attaching a view that already
        // has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Runs on every view creation: refreshVideoLocation writes through the adapter, which
        // exists by now, and registerSettingsReceiver is paired with the unregister in
        // onDestroyView.
        refreshVideoLocation();
        registerSettingsReceiver();
        observeViewModels();
        return rootView;
    }

    private void observeViewModels() {
        // Revenue and promotion observers are attached only when the receive-ad feature is
        // enabled, the login observer only on the China flavor; each uses this fragment as
        // lifecycle owner.
        if (ReceiveAdConfig.getInstance(getContext()).isRecvAdEnabled()) {

            ViewModelProviders.of(this, new RevenueViewModel.Factory(RevenueRepository.getInstance())).
                    get(RevenueViewModel.class).
                    observeRevenue(this, revenue -> {
                        // A non-null revenue puts its formatted offset into the promotion card
                        // summary; a null revenue shows 0.00 only when no account is logged in,
                        // otherwise the old summary stays.
                        if (revenue != null) {
                            CardSettingItem item = (CardSettingItem) itemsById.get(R.id.setting_item_promotion);
                            if (item != null) {
                                item.withSummary(getString(appstacks.message.R.string.TextAppearance_MaterialComponents_Headline3, FormatUtils.formatMoney(revenue.getOffset())));
                                adapter.refreshItem(R.id.setting_item_promotion);
                            }
                        } else if (!YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
                            CardSettingItem item = (CardSettingItem) itemsById.get(R.id.setting_item_promotion);
                            if (item != null) {
                                item.withSummary(getString(appstacks.message.R.string.TextAppearance_MaterialComponents_Headline3, "0.00"));
                                adapter.refreshItem(R.id.setting_item_promotion);
                            }
                        }
                    });
            // Refreshes the promotion card on each change and forwards a non-null value to
            // HomeVisibilityHolder; nothing happens when the promotion card is not in the map.
            ViewModelProviders.of(this).get(SettingViewModel.class).getEnabledLiveData().observe(this, isEnabled -> {
                SettingItem item = itemsById.get(R.id.setting_item_promotion);
                if (item == null)
                    return;
                adapter.refreshItem(R.id.setting_item_promotion);
                if (isEnabled != null) {
                    HomeVisibilityHolder.getInstance().setVisible(isEnabled);
                }
            });
        }

        if (FlavorHelper.shouldUseChinaFlavor(getContext())) {
            ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoViewModelFactory(AccountLoginManager.getInstance(getContext()))).
                    get(LoginInfoViewModel.class).
                    observeFirst(this, youTubeInfo -> {
                        // The logout item is built fresh on each emission and passed to
                        // adapter.toggleItem with the share item id and a flag that is true when
                        // login info is present.
                        SettingItem logoutItem = SettingItemFactory.createYoutubeLogoutItem(getContext(), this);
                        adapter.toggleItem(logoutItem, R.id.setting_item_ytb_logout, R.id.setting_item_share, youTubeInfo != null);
                    });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Permission cards are rechecked on every resume, since access may have been changed in
        // system settings while the screen was hidden.
        refreshItemsDelayed();
    }

    private void refreshItemsDelayed() {
        // Runs 500 ms later; the isAdded check drops the pass if the fragment was detached
        // meanwhile. Inserts and removals happen first, then trimming caps the top cards at three.
        ThreadUtils.postDelayed(() -> {
            if (!isAdded()) {
                return;
            }
            updatePermissionItems();
            trimPermissionItems();
        }, 500);
    }

    private void updatePermissionItems() {
        // Cards are checked in a fixed order, window permission, notification permission,
        // promotion, notification-read access, usage access, stopping once three are shown. count
        // is both the tally and the insert index, so each new card lands just under those already
        // placed. Example: window and notification permission missing plus an existing promotion
        // card give count 1, 2, 3, and the last two checks are skipped.
        int count = 0;
        boolean windowPermissionShown = updateWindowPermissionItem(count);
        if (windowPermissionShown) {
            count++;
        }
        Logger.i(TAG, "check window permission count:" + count);
        if (count >= 3) {
            return;
        }

        boolean notificationPermissionShown = updateNotifyPermissionItem(count);
        if (notificationPermissionShown) {
            count++;
        }
        Logger.i(TAG, "check notify permission count:" + count);
        if (count >= 3) {
            return;
        }

        // The promotion card is never inserted here; it takes a slot only if SettingItemFactory
        // already built it.
        boolean isPromoShown = isPromotionShown();
        if (isPromoShown) {
            count++;
        }
        Logger.i(TAG, "check promotion count:" + count);
        if (count >= 3) {
            return;
        }

        boolean notifyPermissionShown = updateNotifyReadPermissionItem(count);
        if (notifyPermissionShown) {
            count++;
        }
        Logger.i(TAG, "check notification permission count:" + count);
        if (count >= 3) {
            return;
        }

        updateUsageItem(count);
    }

    /**
     * Returns whether the card is shown. When granted, an existing card is removed from list and
     * map and false is returned. When missing, a card is created at the given position and the
     * list scrolls to the top; a card already present stays where it is and still counts.
     */
    private boolean updateWindowPermissionItem(int postion) {
        boolean permissionGranted = PermissionGuideProvider.getCurrentGuide().
                isPermissionGranted(getContext());
        final SettingItem item = itemsById.get(R.id.setting_item_window_permission);
        if (permissionGranted) {
            if (item != null) {
                int index = items.indexOf(item);
                if (index != -1) {
                    items.remove(index);
                    adapter.notifyItemRemoved(index);
                    itemsById.remove(R.id.setting_item_window_permission);
                }
            }
            return false;
        } else {
            if (item == null) {
                SettingItem permissionItem = SettingItemFactory.createWindowPermissionItem(getContext(), this);
                items.add(postion, permissionItem);
                adapter.notifyItemInserted(postion);
                itemsById.put(R.id.setting_item_window_permission, permissionItem);
                recyclerView.scrollToPosition(0);
            }
            return true;
        }
    }

    private boolean updateNotifyPermissionItem(int postion) {
        // Same insert and remove rules as the window card, decided by whether the app's
        // notifications are enabled in system settings.
        boolean areNotifyEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        final SettingItem item = itemsById.get(R.id.setting_item_notify_permission);
        if (areNotifyEnabled) {
            if (item != null) {
                int index = items.indexOf(item);
                if (index != -1) {
                    items.remove(index);
                    adapter.notifyItemRemoved(index);
                    itemsById.remove(R.id.setting_item_notify_permission);
                }
            }
            return false;
        }
        if (item == null) {
            SettingItem permissionItem = SettingItemFactory.createNotifyPermissionItem(getContext(), this);
            items.add(postion, permissionItem);
            adapter.notifyItemInserted(postion);
            itemsById.put(R.id.setting_item_notify_permission, permissionItem);
            recyclerView.scrollToPosition(0);
        }
        return true;
    }

    private boolean isPromotionShown() {
        return itemsById.get(R.id.setting_item_promotion) != null;
    }

    private boolean updateNotifyReadPermissionItem(int postion) {
        // Devices without a notification-listener settings screen never get this card, and it
        // takes no slot in the count.
        if (!DuNotificationListenerService.ListenerHelper.hasSettingsActivity(getContext())) {
            return false;
        }
        boolean notifyReadEnabled = DuNotificationListenerService.ListenerHelper.isListenerEnabled(getContext());
        final SettingItem item = itemsById.get(R.id.setting_item_notification_read_permission);
        // The guide window opened from onItemClick is closed on the next refresh, whatever the
        // access state.
        if (notifyGuideWindow != null) {
            notifyGuideWindow.dismiss();
            notifyGuideWindow = null;
        }
        if (notifyReadEnabled) {
            if (item != null) {
                int index = items.indexOf(item);
                if (index != -1) {
                    items.remove(index);
                    adapter.notifyItemRemoved(index);
                }
                // The map entry is dropped whether or not the item was still found in the list.
                itemsById.remove(R.id.setting_item_notification_read_permission);
            }
            return false;
        }
        if (item == null) {
            SettingItem permissionItem = SettingItemFactory.createNotificationReadPermissionItem(getContext(), this);
            items.add(postion, permissionItem);
            adapter.notifyItemInserted(postion);
            itemsById.put(R.id.setting_item_notification_read_permission, permissionItem);
            recyclerView.scrollToPosition(0);
        }
        return true;
    }

    private boolean updateUsageItem(int postion) {
        // Skipped, taking no slot, when usage access is not available on this device.
        if (!UsageAccessUtils.isUsageAccessAvailable(getContext())) {
            return false;
        }
        boolean usageEnabled = UsageAccessUtils.hasUsageAccess(getContext());
        final SettingItem item = itemsById.get(R.id.setting_item_usage);
        if (usageEnabled) {
            // Each refresh that finds usage access granted starts SceneGuideChecker polling with
            // the application context rather than the fragment's context.
            SceneGuideChecker.startPolling(getContext().getApplicationContext());
            if (item != null) {
                int index = items.indexOf(item);
                if (index != -1) {
                    items.remove(index);
                    adapter.notifyItemRemoved(index);
                }
                itemsById.remove(R.id.setting_item_usage);
            }
            return false;
        }
        if (item == null) {
            SettingItem permissionItem = SettingItemFactory.createUsagePermissionItem(getContext(), this);
            items.add(postion, permissionItem);
            adapter.notifyItemInserted(postion);
            itemsById.put(R.id.setting_item_usage, permissionItem);
            recyclerView.scrollToPosition(0);
        }
        return true;
    }

    // Keeps at most three permission/promotion cards at the top of the list.
    private void trimPermissionItems() {
        // Candidates are gathered in the same priority order as updatePermissionItems, so pollLast
        // drops the lowest-priority card first. Example: all five present removes usage access,
        // then notification-read access, keeping window, notify and promotion.
        LinkedList<SettingItem> permissionItems = new LinkedList<>();
        SettingItem permissionItem = itemsById.get(R.id.setting_item_window_permission);
        if (permissionItem != null) {
            permissionItems.add(permissionItem);
        }
        permissionItem = itemsById.get(R.id.setting_item_notify_permission);
        if (permissionItem != null) {
            permissionItems.add(permissionItem);
        }
        permissionItem = itemsById.get(R.id.setting_item_promotion);
        if (permissionItem != null) {
            permissionItems.add(permissionItem);
        }
        permissionItem = itemsById.get(R.id.setting_item_notification_read_permission);
        if (permissionItem != null) {
            permissionItems.add(permissionItem);
        }
        permissionItem = itemsById.get(R.id.setting_item_usage);
        if (permissionItem != null) {
            permissionItems.add(permissionItem);
        }
        while (permissionItems.size() > 3) {
            SettingItem item = permissionItems.pollLast();
            int index = items.indexOf(item);
            if (index != -1) {
                items.remove(index);
                adapter.notifyItemRemoved(index);
            }
        }
        // The red dot and the card-shown reports use only the cards left after trimming.
        updateHomeRedDot(permissionItems);
        reportPermissionCards(permissionItems);
    }

    /**
     * Each card is cast to CardSettingItem, so all five card ids must be built as that type; the
     * dot shows if any remaining card has dotVisible set, and an empty list hides it.
     */
    private void updateHomeRedDot(LinkedList<SettingItem> permissionItems) {
        boolean dotShow = false;
        for (SettingItem item : permissionItems) {
            CardSettingItem cardItem = (CardSettingItem) item;
            if (cardItem.dotVisible) {
                dotShow = true;
                break;
            }
        }
        HomeVisibilityHolder.getInstance().setVisible(dotShow);
    }

    /**
     * Only the window and notification permission cards are reported, once per refresh in which
     * they are shown.
     */
    private void reportPermissionCards(LinkedList<SettingItem> permissionItems) {
        for (SettingItem item : permissionItems) {
            if (item.itemType == R.id.setting_item_window_permission) {
                WatermarkAdReporter.reportWindowCardShown();
            } else if (item.itemType == R.id.setting_item_notify_permission) {
                WatermarkAdReporter.reportNotifyCardShown();
            }
        }
    }

    @Override
    public void onItemClick(int id) {
        // Dispatches on the clicked row's id; ids with no case do nothing.
        switch (id) {
            case R.id.setting_item_rateus:
                reportEvent("rate", "common");
                // If no store app can take the request the exception is caught and a toast names
                // the missing app.
                try {
                    MarketLauncher.openMarket(getContext(), getContext().getPackageName());
                } catch (MarketLauncher.MarketNotFoundException e) {
                    ToastUtils.show(getString(R.string.durec_no_browser_app, "Google Play"));
                }
                break;
            case R.id.setting_item_praisefacebook:
                reportEvent("facebook", null);
                // A missing browser is caught and reported with a toast instead of an uncaught
                // exception.
                try {
                    BrowserUtils.openUrl(getContext(), "https://www.facebook.com/example.page");
                } catch (BrowserUtils.BrowserNotFoundException e) {
                    ToastUtils.show(getString(R.string.durec_no_browser_app, "Facebook"));
                }
                break;
            case R.id.setting_item_feedback:
                reportEvent("feedback", null);
                showFeedbackDialog();
                break;
            case R.id.setting_item_watermark:
                showWatermarkDialog();
                reportEvent("watermark", null);
                break;
            case R.id.setting_item_language:
                // Rapid repeat taps are ignored so only one language dialog opens.
                if (RapidClickGuard.isRapidClick()) {
                    return;
                }
                showLanguageDialog();
                break;
            case R.id.setting_item_recordmode:
                showRecordModeDialog();
                break;
            case R.id.setting_item_resolution:
                showResolutionDialog();
                break;
            case R.id.setting_item_bitrate:
                showBitrateDialog();
                break;
            case R.id.setting_item_framerate:
                showFramerateDialog();
                break;
            case R.id.setting_item_videolocation:
                if (RapidClickGuard.isRapidClick()) {
                    return;
                }
                // The label refresh, the location dialog and its event run only inside the grant
                // callback; when storage permission is denied nothing happens.
                PermissionRequester.request(getContext(), hasPermission -> {
                    if (hasPermission) {
                        updateVideoLocationLabel();
                        showLocationDialog();
                        reportEvent("video_location", null);
                    }

                }, "setting_video_location", Permissions.Group.STORAGE);
                break;
            case R.id.setting_item_countdown:
                showCountdownDialog();
                break;
            case R.id.setting_item_about:
                openAbout();
                break;
            case R.id.setting_item_update:
                reportEvent("version", null);
                AppUpdateManager manager = AppUpdateManager.getInstance(getContext().getApplicationContext());
                manager.checkUpdate();
                // tryShowUpdate runs right after checkUpdate is started; a false result means no
                // update prompt was shown, which the toast reports as already up to date.
                boolean success = manager.tryShowUpdate(getContext().getApplicationContext(), 2, false);
                if (!success) {
                    ToastUtils.show(R.string.durec_update_latest);
                }
                break;
            case R.id.setting_item_user_experience:
                // getActivity can be null once the fragment is detached, so the plan screen starts
                // only with a live activity.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    UserPlanActivity.start(activity, R.layout.gdpr_activity_user_plan_custom);
                }
                break;
            case R.id.setting_item_faq:
                DUFAQActivity.openUrl(getContext(), "http://faq.example/h5/QA/Question");
                reportEvent("FAQ_click", null);
                break;
            case R.id.setting_item_sysuicrash:
                reportEvent("systemui_repair", null);
                SystemUICrashChecker.gotoPermission(getActivity(), false, true);
                break;
            case R.id.setting_item_debug_entrance:
                getContext().startActivity(new Intent(getContext(), DebugActivity.class));
                break;
            case R.id.setting_item_feedshortcut:
                VideoFeedActivity.start(getContext(), "settings");
                break;
            case R.id.setting_item_editshortcut:
                VideoEditShortcutActivity.createShortcut(getContext());
                reportEvent("editshortcut_create", null);
                break;
            case R.id.setting_item_usage:
                // Clearing the dot first means the next red-dot computation no longer counts this
                // card.
                clearPermissionDot(R.id.setting_item_usage);
                try {
                    // Opened for a result with REQUEST_CODE_USAGE_PERMISSION so onActivityResult
                    // can close the guide; the guide itself is posted 200 ms after the settings
                    // screen is started.
                    UsageAccessUtils.openUsageAccessSettings(this, REQUEST_CODE_USAGE_PERMISSION);
                    ThreadUtils.postDelayed(() -> {
                        usageGuideWindow = new PermissionGuideWindow(getContext());
                        usageGuideWindow.setGravity(Gravity.BOTTOM);
                        usageGuideWindow.setContent(buildAccessGuideView(getContext(), true));
                        usageGuideWindow.setHint(getString(R.string.durec_usage_permission_guide_hint,
                                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                        usageGuideWindow.show();
                    }, 200);
                    AppPreferences.getInstance(getContext()).markUpgradeAppPrompted();
                } catch (UsageAccessUtils.UsageAccessSettingsException e) {
                    Analytics.reportException("settings_details", e);
                }
                reportEvent("usage_access_click", "");
                break;
            case R.id.setting_item_record_orientation:
                showOrientationDialog();
                break;
            case R.id.setting_item_notification_read_permission:
                clearPermissionDot(R.id.setting_item_notification_read_permission);
                // Unlike usage access, this screen is opened without a request code, so no result
                // reaches onActivityResult.
                DuNotificationListenerService.ListenerHelper.openListenerSettings(getContext());
                ThreadUtils.postDelayed(() -> {
                    notifyGuideWindow = new PermissionGuideWindow(getContext());
                    notifyGuideWindow.setGravity(Gravity.BOTTOM);
                    notifyGuideWindow.setContent(buildAccessGuideView(getContext(), false));
                    notifyGuideWindow.setHint(getString(R.string.durec_usage_permission_guide_hint,
                            getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
                    notifyGuideWindow.show();
                }, 200);
                AppPreferences.getInstance(getContext()).markNotificationPromptShown();
                reportEvent("noti_access_click", "");
                break;
            case R.id.setting_item_window_permission:
                clearPermissionDot(R.id.setting_item_window_permission);
                // The callback decides what follows the system prompt: a grant launches the
                // floating window, an error opens the failure screen with type 2 and clears the
                // prompt-shown flag, and start and end do nothing.
                WindowPermissionAppLaunchGuideActivity.start(getContext(),
                        "settings",
                        new WindowPermissionActivity.WindowPermissionCallback() {
                            @Override
                            public void onRequestStart() {
                            }

                            @Override
                            public void onRequestDenied() {
                                // A denial is rechecked 500 ms later and, if the overlay
                                // permission turns out to be granted, the floating window is
                                // launched anyway; isAdded stops the check after detachment.
                                ThreadUtils.postDelayed(() -> {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (PermissionGuideProvider.getCurrentGuide().isPermissionGranted(getContext())) {
                                        DuRecorderModules.launchAppFloatWindow(getContext(), true);
                                    }
                                }, 500);
                            }

                            @Override
                            public void onRequestGrant() {
                                DuRecorderModules.launchAppFloatWindow(getContext(), true);
                            }

                            @Override
                            public void onRequestError() {
                                RequestPermissionFailureActivity.startWithType(getContext(), 2);
                                AppPreferences.getInstance(getContext()).setAfwPromptShown(false);
                            }

                            @Override
                            public void onRequestEnd() {
                            }

                        });
                WatermarkAdReporter.reportWindowCardEnable();
                break;
            case R.id.setting_item_notify_permission:
                clearPermissionDot(R.id.setting_item_notify_permission);
                // Only a grant, which launches the app notification, and a failure to start, which
                // opens the failure screen with type 1, have effects here.
                RequestNotificationPermissionActivity.start(getActivity(),
                        "function",
                        new RequestNotificationPermissionActivity.NotificationPermissionCallback() {
                            @Override
                            public void onGranted() {
                                DuRecorderModules.launchAppNotification(getContext());
                            }

                            @Override
                            public void onDenied() {
                            }

                            @Override
                            public void onQuickReturn() {
                            }

                            @Override
                            public void onCannotStart() {
                                RequestPermissionFailureActivity.startWithType(getContext(), 1);
                            }
                        });
                WatermarkAdReporter.reportNotifyCardEnable();
                break;
            case R.id.setting_item_share:
                Intent intent = new Intent(getContext(), SceneShareActivity.class);
                intent.putExtra("form", "setting");
                // FLAG_ACTIVITY_NEW_TASK lets the share screen start from the Context returned by
                // getContext; the source is passed under the extra key "form".
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
            case R.id.setting_item_promotion:
                ReceiveADDetailActivity.start(getContext());
                // The entrance click report carries whether the receive-ad feature is currently
                // enabled, plus the source setting.
                ReceiveAdReport.reportEntranceClick(ReceiveAdConfig.getInstance(getContext()).isRecvAdEnabled(), "setting");
                break;
            case R.id.setting_item_show_touch_prompt:
                DUFAQActivity.start(getContext(), "https://s3-us-west-2.amazonaws.com/example-bucket/show_touch_description/FAQ.html", getString(R.string.durec_setting_show_touches));
                WatermarkAdReporter.reportTouchGuideClick();
                break;
            case R.id.setting_item_youtubetunnel:
                reportEvent("subscribe_youtube", null);
                // Passes the app package name and a channel URL from SettingItemFactory to
                // PackageUtils.openApp.
                PackageUtils.openApp(getContext(), "com.google.android.youtube", SettingItemFactory.getYoutubeChannelUrl(getContext()));
                break;
            case R.id.setting_item_shakestop:
                new ShakeSensitivityDialog().showShakeSensitivityDialog(this);
                break;
            case R.id.setting_item_watermark_record:
                WatermarkSettingActivity.launchRecordMode(getContext());
                break;
            case R.id.setting_item_watermark_live:
                WatermarkSettingActivity.launchLiveMode(getContext());
                break;
            case R.id.setting_item_ytb_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }


    @Override
    public void onItemToggled(int id, boolean on) {
        // on is the switch's new state; each case stores it or starts or stops the matching
        // floating tool, then logs an event.
        switch (id) {
            case R.id.setting_item_screenshot:
                if (on) {
                    ScreenshotWindowManager.enableScreenshot(getContext());
                    reportEvent("screenshot_open", "settings");
                } else {
                    ScreenshotWindowManager.disableScreenshot(getContext());
                    reportEvent("screenshot_close", "settings");
                }
                break;
            case R.id.setting_item_camera:
                if (on) {
                    // Camera and GIF windows are started and stopped with the application context,
                    // not the fragment's context.
                    CameraWindowController.startCamera(DuRecorderApplication.getAppContext());
                    reportEvent("camera_open", "settings");
                } else {
                    CameraWindowController.stopCamera();
                    reportEvent("camera_close", "settings");
                }
                break;
            case R.id.setting_item_invertcolor:
                MediaProfiles.getInstance(getContext()).setSrbEnabled(on);
                break;
            case R.id.setting_item_audioon:
                SettingItemFactory.setMicrophoneEnabled(on);
                // The microphone state changes the bitrate used by calcRecordSeconds, adding
                // 128000 when on, so the location label is recomputed.
                updateVideoLocationLabel();
                reportEvent(on ? "audio_open" : "audio_close", null);
                break;
            case R.id.setting_item_brush:
                if (on) {
                    BrushManager.enableBrush(getContext());
                    reportEvent("draw_open", "settings");
                } else {
                    BrushManager.disableBrush(getContext());
                    reportEvent("draw_close", "settings");
                }
                break;
            case R.id.setting_item_gifrec:
                if (on) {
                    GifFloatWindowManager.enable(DuRecorderApplication.getAppContext());
                    reportEvent("gif_open", "settings");
                } else {
                    GifFloatWindowManager.disable(DuRecorderApplication.getAppContext());
                    reportEvent("gif_close", "settings");
                }
                break;
            case R.id.setting_item_showtouch:
                SettingItemFactory.setShowTouchEnabled(on);
                // Turning the option on writes the system show_touches setting only while a
                // recording is running; turning it off always writes 0 at once.
                if (on && ScreenRecordManager.getInstance(getContext()).isRecording()) {
                    SystemSettings.putInt(getContext(), "show_touches", 1);
                }
                if (!on) {
                    SystemSettings.putInt(getContext(), "show_touches", 0);
                }
                reportEvent(on ? "touch_open" : "touch_close", "settings");
                break;
            case R.id.setting_item_homerec:
                // The stored flag is the inverse of the switch: on stores false, off stores true,
                // and the event names follow the stored value.
                final boolean shake_invert = !on;
                AppPreferences.getInstance(getContext()).setAsrbhEnabled(shake_invert);
                if (shake_invert) {
                    reportEvent("hide_record_open", null);
                } else {
                    reportEvent("hide_record_close", null);
                }
                break;
            case R.id.setting_item_hidefloatwhenrec:
                // Also stored inverted, while the event name follows the switch state.
                AppPreferences.getInstance(getContext()).setSystemWindowWarningShown(!on);
                reportEvent(on ? "hide_window_open" : "hide_window_close", null);
                break;
            case R.id.setting_item_screenshotnotnoti:
                // Stored inverted as well, with no event logged.
                AppPreferences.getInstance(getContext()).setPermissionNotAsked(!on);
                break;
            case R.id.setting_item_srceenoffcontinue:
                MediaProfiles.getInstance(getContext()).setPrwsoEnabled(on);
                if (on) {
                    reportEvent("screenoff_open", null);
                } else {
                    reportEvent("screenoff_close", null);
                }
                break;
            case R.id.setting_item_onlyclosefloat:
                // Stores the switch state, then marks the fetched-once flag whichever way the
                // switch moved.
                AppPreferences.getInstance(getContext()).setOnlineConfigFetched(on);
                AppPreferences.getInstance(getContext()).markConfigFetchedOnce();
                break;
            case R.id.setting_item_callerPauseRecording:
                // Turning on logs a bundle event with an empty Bundle; turning off logs a
                // key-value event.
                MediaProfiles.getInstance(getContext()).setCprgEnabled(on);
                if (on) {
                    reportBundleEvent("call_pause_on", new Bundle());
                } else {
                    reportEvent("call_pause_off", null);
                }
            default:
                break;
        }
    }


    @Override
    public boolean shouldInterceptToggle(int id, boolean checked) {
        // A true result vetoes this toggle. Permission checks run only when checked is false; the
        // camera row is also vetoed on any rapid click, whichever way it is moving.
        switch (id) {
            case R.id.setting_item_brush:
                if (!checked) {
                    boolean permissionNotEnable = checkOverlayPermission();
                    if (permissionNotEnable) {
                        return true;
                    }
                }
                break;
            case R.id.setting_item_camera:
                if (RapidClickGuard.isRapidClick()) {
                    return true;
                }
                if (!checked) {
                    boolean permissionNotEnable = checkOverlayPermission();
                    if (permissionNotEnable) {
                        return true;
                    }
                }
                break;
            case R.id.setting_item_screenshot:
                if (!checked) {
                    // Screenshot and GIF need storage permission and then overlay permission;
                    // brush and camera need only the overlay permission.
                    boolean permissionNotEnable = checkStoragePermission("setting_screenshot");
                    if (permissionNotEnable) {
                        return true;
                    }
                }
                break;
            case R.id.setting_item_gifrec:
                if (!checked) {
                    boolean permissionNotEnable = checkStoragePermission("setting_gif");
                    if (permissionNotEnable) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns true when the toggle must be blocked. Without storage permission it starts a request
     * and blocks at once; a later grant only runs the overlay check, which may open its guide, and
     * does not repeat the toggle. With storage permission the result is the overlay check's.
     */
    private boolean checkStoragePermission(String source) {
        boolean hasStoragePermission = AndPermission.hasPermissions(getContext(), Permissions.Group.STORAGE);
        if (!hasStoragePermission) {
            PermissionRequester.request(getContext(), hasPermission -> {
                if (hasPermission) {
                    checkOverlayPermission();
                }
            }, source, Permissions.Group.STORAGE);
            return true;
        }
        return checkOverlayPermission();
    }

    /**
     * Returns true when the current permission guide reports the overlay permission missing, after
     * opening the function guide and showing a long toast; returns false with no side effect when
     * granted.
     */
    private boolean checkOverlayPermission() {
        boolean permissionNotEnable = false;
        boolean permissionGranted = PermissionGuideProvider.getCurrentGuide().
                isPermissionGranted(getContext());
        if (!permissionGranted) {
            permissionNotEnable = true;
            WindowPermissionFunctionGuideActivity.start(getContext());
            ToastUtils.showLong(R.string.durec_no_pop_window_permission_prompt);
        }
        return permissionNotEnable;
    }

    private void clearPermissionDot(int id) {
        // The cast requires the id to belong to a CardSettingItem; the row is redrawn only if it
        // is still in the list.
        CardSettingItem item = (CardSettingItem) itemsById.get(id);
        if (item != null) {
            item.dotVisible = false;
            int index = items.indexOf(item);
            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    private View buildAccessGuideView(Context context, boolean isUsageAccess) {
        // One layout serves both guides: usage access shows the text state and hides the switch
        // icon, notification access does the reverse.
        View content = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance, null);
        if (isUsageAccess) {
            content.findViewById(R.id.icon_state_switch).setVisibility(View.GONE);
            content.findViewById(R.id.text_state).setVisibility(View.VISIBLE);
        } else {
            content.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
            content.findViewById(R.id.text_state).setVisibility(View.GONE);
        }
        return content;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the usage-access request is handled; the guide closes whatever the outcome, and
        // access is read again instead of trusting resultCode.
        if (requestCode == REQUEST_CODE_USAGE_PERMISSION) {
            if (usageGuideWindow != null) {
                usageGuideWindow.dismiss();
                usageGuideWindow = null;
            }
            boolean granted = UsageAccessUtils.hasUsageAccess(getContext());
            if (granted) {
                reportEvent("usage_access_enable", "");
            }
        }
    }

    private void bindViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recycleview);
        // The adapter receives the fragment's own list and map, so the in-place edits made
        // elsewhere in this class are what it displays.
        adapter = new SettingsAdapter(getContext(), items, itemsById);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // setAnimation(null) clears any view animation set on the list view itself.
        recyclerView.setAnimation(null);
        // Section spacing comes from a dimension resource converted to whole pixels.
        recyclerView.addItemDecoration(new SettingsAdapter.SectionSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.durec_local_video_item_margin)));
    }

    private void refreshVideoLocation() {
        // Takes the first non-empty root directory of the active volume, secondary roots when the
        // storage mode is 1 and primary roots otherwise, as the row subtitle; if none is found the
        // subtitle and label are both left unchanged.
        String location = null;
        List<String> dirList = RecordingPaths.getStorageMode() == 1 ? RecordingPaths.VideoEditPaths.listSecondaryRootDirs() :
                RecordingPaths.VideoEditPaths.listPrimaryRootDirs();
        for (String path : dirList) {
            if (!TextUtils.isEmpty(path)) {
                location = path;
                break;
            }
        }
        if (TextUtils.isEmpty(location)) {
            return;
        }
        adapter.setItemSubtitle(R.id.setting_item_videolocation, location);
        updateVideoLocationLabel();
    }

    private String currentRecordModeLabel() {
        // Maps the encode level to a label: 2 gives basic, while 0 and any other value give
        // standard. Example: level 1 shows standard.
        final String standardLabel = getString(R.string.durec_setting_record_mode_standard);
        final String basicLabel = getString(R.string.durec_setting_record_mode_basic);
        final int level = MediaProfiles.getInstance(getContext()).getEncodeLevel();
        if (level == 0) {
            return standardLabel;
        }
        if (2 == level) {
            return basicLabel;
        }
        return standardLabel;
    }

    private void updateVideoLocationLabel() {
        String text;
        // Storage mode 1 reads the secondary volume's free space and any other mode the primary's;
        // seconds from calcRecordSeconds are multiplied by 1000 because TimeUtil.formatDuration
        // takes milliseconds.
        final boolean sdcard = RecordingPaths.getStorageMode() == 1;
        if (sdcard) {
            final long freeSpace = RecordingPaths.getSecondaryFreeSpace();
            String recTime = TimeUtil.formatDuration(calcRecordSeconds(freeSpace) * 1000L, true);
            text = getString(R.string.durec_new_sd_card, recTime);
        } else {
            final long freeSpace = RecordingPaths.getPrimaryFreeSpace();
            String recTime = TimeUtil.formatDuration(calcRecordSeconds(freeSpace) * 1000L, true);
            text = getString(R.string.durec_new_internal_storage, recTime);
        }

        adapter.setItemText(R.id.setting_item_videolocation, text);
    }

    private void fillStorageLabels(long freeSpace, String[] labels) {
        // Fills as many labels as the array holds, up to three: free space in GiB with two
        // decimals, recordable time, then a fixed string. Example: 3221225472 bytes divided by
        // 1024 three times gives 3.00. Entries past index 2 stay null.
        DecimalFormat df = new DecimalFormat("0.00");
        double space = freeSpace / 1024.0 / 1024.0 / 1024.0;
        final String strSpace = df.format(space);
        for (int i = 0, len = labels.length; i < len; i++) {
            if (i == 0) {
                labels[0] = getString(appstacks.message.R.string.Base_Widget_AppCompat_PopupMenu, strSpace);
            } else if (i == 1) {
                final long secondSpace = calcRecordSeconds(freeSpace);
                String recTime = TimeUtil.formatDuration(secondSpace * 1000L, true);
                labels[1] = getString(R.string.durec_time_can_be_recorded, recTime);
            } else if (i == 2) {
                labels[2] = getString(appstacks.message.R.string.Base_Widget_AppCompat_ListView_DropDown);
            }
        }
    }

    private void initLocationLabels() {
        locationLabels = new String[2];
        locationLabels[0] = getString(appstacks.message.R.string.Platform_V25_AppCompat_Light);
        locationLabels[1] = getString(appstacks.message.R.string.Platform_Widget_AppCompat_Spinner);
    }

    private String getLocationLabel(int location) {
        initLocationLabels();
        // Out-of-range modes fall back to index 0 with a warning; for example, -1 and 2 both
        // return the primary label.
        if (location < 0 || location >= locationLabels.length) {
            Logger.w(TAG, "invalidate location index");
            location = 0;
        }
        return locationLabels[location];
    }

    private long calcRecordSeconds(long sdcardFreeSpace) {
        // Total bitrate is the profile's video bitrate plus 128000 when the microphone is on; for
        // example 4000000 becomes 4128000. MediaTrackUtil turns bytes and bitrate into
        // milliseconds, and integer division truncates to whole seconds, so 90500 ms gives 90.
        final int videoBitrate = MediaProfiles.getInstance(getContext()).getVideoBitrate();
        int bitrate = videoBitrate;
        // Recorded audio adds 128 kbps when the microphone is on.
        if (SettingItemFactory.isMicrophoneEnabled()) {
            bitrate += 128000;
        }
        long maxDurationMs = MediaTrackUtil.estimateDurationMs(sdcardFreeSpace, bitrate);
        return maxDurationMs / 1000L;
    }

    private void showLanguageDialog() {
        // The dialog height is capped at three fifths of the screen height; for example 1920 px
        // gives 1152 px.
        final int screenHeight = DeviceRomUtils.getScreenHeight(getContext());
        ListDialogHelper listDialog = new ListDialogHelper.Builder().setCallback(languageListener)
                .setItems(Arrays.asList(SettingItemFactory.getLanguageNames()))
                .setSummary(LanguageUtil.getCurrentLanguageName())
                .setMaxHeight(screenHeight * 3 / 5)
                .setTitle(getString(R.string.durec_languages_dialog_title))
                .build(getContext());
        listDialog.show();
    }

    private void showResolutionDialog() {
        // The current resolution label is the summary; the chosen index goes to
        // resolutionListener, which stores it and updates the row.
        ListDialogHelper listDialog = new ListDialogHelper.Builder().setCallback(resolutionListener)
                .setItems(Arrays.asList(SettingItemFactory.getResolutionLabels()))
                .setSummary(SettingItemFactory.getCurrentResolutionLabel())
                .setTitle(getString(R.string.durec_setting_resolution))
                .build(getContext());
        listDialog.show();
    }

    private void showBitrateDialog() {
        ListDialogHelper listDialog = new ListDialogHelper.Builder().setCallback(bitrateListener)
                .setItems(Arrays.asList(SettingItemFactory.getBitrateLabels(getContext())))
                .setSummary(SettingItemFactory.getCurrentBitrateLabel(getContext()))
                .setTitle(getString(R.string.durec_setting_bitrate))
                .build(getContext());
        listDialog.show();
    }

    private void showFramerateDialog() {
        ListDialogHelper listDialog = new ListDialogHelper.Builder().setCallback(framerateListener)
                .setItems(Arrays.asList(SettingItemFactory.getFramerateLabels(getContext())))
                .setSummary(SettingItemFactory.getCurrentFramerateLabel(getContext()))
                .setTitle(getString(R.string.durec_setting_framerate))
                .build(getContext());
        listDialog.show();
    }

    private void showLocationDialog() {
        // The secondary option and its three sub-labels appear only when a secondary storage
        // directory exists, so a list index always equals the storage mode that
        // saveLocationListener compares against; primary gets two sub-labels.
        final boolean externalLocationExists = StorageVolumes.getSecondaryStorageDir(DuRecorderApplication.getAppContext()) != null;
        List<String> items = new ArrayList<>();
        items.add(getLocationLabel(0));
        if (externalLocationExists) {
            items.add(getLocationLabel(1));
        }
        List<String[]> subItems = new ArrayList<>();
        String[] primaryLabels = new String[2];
        fillStorageLabels(RecordingPaths.getPrimaryFreeSpace(), primaryLabels);
        subItems.add(primaryLabels);
        if (externalLocationExists) {
            String[] secondaryLabels = new String[3];
            fillStorageLabels(RecordingPaths.getSecondaryFreeSpace(), secondaryLabels);
            subItems.add(secondaryLabels);
        }

        // The summary marks the active storage mode, falling back to the primary label when
        // getLocationLabel finds the mode out of range.
        ListDialogHelper listDialog = new ListDialogHelper.Builder().setCallback(saveLocationListener)
                .setItems(items).setSubItems(subItems).setDisabledItems(null)
                .setSummary(getLocationLabel(RecordingPaths.getStorageMode()))
                .setTitle(getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_ActionBar_TitleItem))
                .build(getContext());
        listDialog.show();
    }

    private void showCountdownDialog() {
        // Options come from a string array resource; countdownListener stores the picked label
        // text, not its position.
        ListDialogHelper listDialog = new ListDialogHelper.Builder().setCallback(countdownListener)
                .setItems(Arrays.asList(getResources().getStringArray(com.calrevel.R.array.abc_allow_stacked_button_bar)))
                .setSummary(SettingItemFactory.getCountdownLabel(getContext()))
                .setTitle(getString(R.string.durec_setting_countdown))
                .build(getContext());
        listDialog.show();
    }

    private void showFeedbackDialog() {
        FeedBackDialog dialog = new FeedBackDialog(getContext());
        dialog.setSource("settings");
        dialog.show();
    }

    private void openAbout() {
        Intent intent = new Intent();
        intent.setClass(getContext(), DuAboutActivity.class);
        startActivity(intent);
    }

    private static void reportEvent(String extra, String action) {
        // Every settings event goes to Analytics under the settings_details key, with both strings
        // passed through unchanged; the second is often null.
        Analytics.logKeyValue("settings_details", extra, action);
    }

    private void showWatermarkDialog() {
        // When the network type is not 4 and an ad is available, the watermark ad is loaded and
        // prefetched before the dialog opens; with type 4, loading waits until the user accepts an
        // extra confirmation in the ad dialog.
        if (NetworkUtils.getNetworkType(getActivity()) != 4 && AdNoop.isAdAvailable(getActivity())) {
            loadWatermarkAd();
            AdMediator adMediator = AdMediatorRegistry.getAdMediator(getActivity(), AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
            adMediator.preFetch();
        }
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.APKTOOL_DUMMY_16f, null);
        watermarkSwitch = (DuSwitchButton) dialogView.findViewById(R.id.watermark_switch);
        watermarkIcon = (ImageView) dialogView.findViewById(R.id.water_mark_gb);
        // Tapping anywhere on the row forwards to the switch, so both paths go through the same
        // check-change listener.
        dialogView.findViewById(R.id.item_water_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (watermarkSwitch != null) {
                    watermarkSwitch.performClick();
                }
            }
        });
        final boolean enabled = WatermarkAdPrefs.getInstance(getContext()).isEnabled();
        watermarkSwitch.setChecked(enabled);
        watermarkIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        watermarkSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton view, boolean isChecked) {
                Logger.i(TAG, "water check: " + isChecked);
                // Turning the watermark off while an ad is available opens the ad dialog and
                // changes nothing yet; turning it on, or off with no ad available, is applied at
                // once.
                if (!isChecked && AdNoop.isAdAvailable(getContext())) {
                    showWatermarkAdDialog();
                } else {
                    applyWatermarkState(isChecked);
                }
            }
        });
        CustomDialog dialog = new CustomDialog.DialogBuilder(getActivity()).setTitle(R.string.durec_watermark).setView(dialogView).setCancelable(true).setCanceledOnTouchOutside(true).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing these fields on dismiss lets the receiver and the ad callbacks skip the
                // closed dialog's views through their null checks.
                watermarkSwitch = null;
                watermarkIcon = null;
            }
        });
        dialog.show();
    }

    private void showWatermarkAdDialog() {
        // Asks the user to watch an ad to remove the watermark. Cancel, back, or any dismiss with
        // ads available re-checks the switch; confirm checks connectivity, asks again on network
        // type 4, then starts the wait, the timer, the load and the show.
        WatermarkAdReporter.reportDisableWatermarkDialogShown("setting");
        showToastOnDismiss = true;
        watermarkDialog = new CustomDialog.DialogBuilder(getActivity()).setCancelable(true).setTitle(appstacks.message.R.string.Theme_MaterialComponents_Light).setMessage(WatermarkTimeUtils.formatDuration(getContext())).setCanceledOnTouchOutside(true).create();
        watermarkDialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, (dialog, which) -> {
            dialog.dismiss();
            WatermarkAdReporter.reportDisableWatermarkDialogCancel("setting");
            if (watermarkSwitch != null) {
                watermarkSwitch.setChecked(true);
            }
        });
        watermarkDialog.setPositiveButton(appstacks.message.R.string.TextAppearance_MaterialComponents_Tab, (dialog, which) -> {
            WatermarkAdReporter.reportDisableWatermarkDialogOk("setting");

            // Without a connection only a toast appears and the ad dialog stays open.
            if (!NetworkUtils.isNetworkAvailable(getActivity(), false)) {
                ToastUtils.showLong(R.string.durec_no_internet_connection);
                return;
            }

            if (NetworkUtils.getNetworkType(getActivity()) == 4) {
                showEmojiConfirmDialog(getActivity(), getString(R.string.durec_mobile_date_watch_ad_alert), (dialog1, which1) -> {
                    // Same sequence as the direct path below, run only when the user accepts the
                    // extra confirmation.
                    waitingForAd = true;
                    if (watermarkDialog != null) {
                        // Closing the ad ends the wait and cancels the pending timeout.
                        watermarkDialog.setOnAdClosedCallback(() -> {
                            waitingForAd = false;
                            stopAdTimer();
                        });
                        startAdTimer();
                    }
                    loadWatermarkAd();
                    AdMediator adMediator = AdMediatorRegistry.getAdMediator(getActivity(), AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
                    adMediator.showAd(true);
                    dialog1.dismiss();
                    WatermarkAdReporter.reportMobileWatchAdOk();
                }, (dialog1, which1) -> {
                    dialog1.dismiss();
                    WatermarkAdReporter.reportMobileWatchAdCancel();
                });
                return;
            }
            // waitingForAd is set before loadWatermarkAd so an immediate onAdFilled still shows
            // the ad, and the timer starts before loading so a quick fill or failure can cancel
            // it.
            waitingForAd = true;
            if (watermarkDialog != null) {
                watermarkDialog.setOnAdClosedCallback(() -> {
                    waitingForAd = false;
                    stopAdTimer();
                });
                startAdTimer();
            }
            loadWatermarkAd();
            AdMediator adMediator = AdMediatorRegistry.getAdMediator(getActivity(), AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
            adMediator.showAd(true);
        });
        watermarkDialog.setIcon(R.drawable.durec_dialog_watch_icon, 0, 0, 0);
        // With ads available, dismissing undoes an unfinished attempt: the wait is cleared, the
        // timer stopped, the switch re-checked, and a toast shown unless onAdTimeout suppressed
        // it. The field is cleared in every case.
        watermarkDialog.setOnDismissListener(dialog -> {
            if (AdNoop.isAdAvailable(getContext())) {
                waitingForAd = false;
                stopAdTimer();
                if (watermarkSwitch != null) {
                    watermarkSwitch.setChecked(true);
                }
                if (showToastOnDismiss) {
                    ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_SeekBar);
                }
            }
            watermarkDialog = null;
        });
        // Back closes the ad dialog through the same dismiss listener, so the switch is reset the
        // same way.
        watermarkDialog.setOnBackPressedCallback(() -> {
            if (watermarkDialog != null && watermarkDialog.isShowing()) {
                watermarkDialog.dismiss();
                watermarkDialog = null;
            }
        });
        watermarkDialog.show();
    }

    private void stopAdTimer() {
        Logger.i(TAG, "stopTimeCounting");
        // Called on fill, failure, ad close and dialog dismiss so the timeout cannot fire after
        // the wait has ended.
        ThreadUtils.cancel(adTimeoutRunnable);
    }

    private void startAdTimer() {
        Logger.i(TAG, "startTimeCounting after " + 15000);
        // The ad has 15000 ms to fill, start or fail before adTimeoutRunnable gives up.
        ThreadUtils.postDelayed(adTimeoutRunnable, 15000);
    }

    private void showEmojiConfirmDialog(final Context context, String message,
                                        DialogInterface.OnClickListener okListener,
                                        DialogInterface.OnClickListener cancelListener) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.durec_emoji_dialog_layout, null);
        // Confirm dialog on the emoji layout with its title hidden; the caller supplies both
        // button listeners, and the shown event is reported right after show.
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(message);
        new CustomDialog.DialogBuilder(context).setView(view).setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, okListener)
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, cancelListener).setCanceledOnTouchOutside(true).show();
        WatermarkAdReporter.reportMobileWatchAdShown();
    }

    private void applyWatermarkState(boolean checked) {
        // AppPreferences only ever receives true from here; WatermarkAdPrefs receives either
        // state, then the icon and row label are refreshed and an open or close event is logged.
        if (checked) {
            AppPreferences.getInstance(getContext()).setWatermarkEnabled(checked);
        }
        WatermarkAdPrefs prefs = WatermarkAdPrefs.getInstance(getContext());
        prefs.setEnabled(checked);
        refreshWatermarkView(checked);
        if (checked) {
            reportEvent("watermark_open", "settings");
        } else {
            reportEvent("watermark_close", "settings");
        }
    }

    private void loadWatermarkAd() {
        // Closes any ad screen left open for this placement, then initialises the mediator with
        // callbacks that drive the watermark flow.
        final AdMediator mediator = AdMediatorRegistry.getAdMediator(getContext(), AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
        mediator.closeAdActivity();
        mediator.init(null, null, new AdMediator.AdMediatorCallback() {
            @Override
            public void onAdFilled(AdMediator.AdResult adResult) {
                // A fill always stops the timer but shows the ad only while still waiting; for
                // example a prefetch from showWatermarkDialog fills without showing anything.
                Logger.i(TAG, "onAdFilled");
                stopAdTimer();
                if (waitingForAd) {
                    mediator.showAd(true);
                }
            }

            @Override
            public void onAdFailed(int error) {
                // A failure resets the placement's mediator; if the user was waiting, it ends the
                // same way as a timeout, with the watermark kept on.
                Logger.i(TAG, "onAdFailed:" + error);
                stopAdTimer();
                AdMediatorRegistry.getAdMediator(getContext(), AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD).reset();
                if (!waitingForAd) {
                    return;
                }
                waitingForAd = false;
                onAdTimeout();
            }

            @Override
            public boolean onProviderFailed(AdType type, int error) {
                // Returns true only when the user is waiting, the provider type is DAP_VIDEO, the
                // error is 1001 and tryIncrementNoFill returns false; every other case returns
                // false.
                Logger.i(TAG, "onAdProviderFailed： " + type + " : " + error);
                if (!waitingForAd) {
                    return false;
                }
                if (type != AdType.DAP_VIDEO) {
                    return false;
                }
                if (error != 1001) {
                    return false;
                }
                return !WatermarkAdPrefs.getInstance(getContext()).tryIncrementNoFill();
            }

            @Override
            public void onAdPlayed(AdMediator.AdFlags adFlags) {
                // getLoaded decides the outcome: true starts the watermark-free period, turns the
                // watermark off, closes the dialog, toasts the duration and releases the mediator;
                // false keeps the watermark on and closes the dialog.
                Logger.i(TAG, "onAdPlayed, watched:" + adFlags.getLoaded() + " clicked: " + adFlags.getShown());
                waitingForAd = false;
                if (adFlags.getLoaded()) {
                    WatermarkTimeUtils.startDisableWatermark(getContext());
                    applyWatermarkState(false);
                    if (watermarkDialog != null && watermarkDialog.isShowing()) {
                        watermarkDialog.dismiss();
                        watermarkDialog = null;
                    }
                    String text = WatermarkTimeUtils.formatDisableDuration(getContext());
                    ToastUtils.show(text);
                    AdMediator mediator2 = AdMediatorRegistry.getAdMediator(getActivity(), AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD);
                    mediator2.release();
                } else {
                    applyWatermarkState(true);
                    if (watermarkDialog != null && watermarkDialog.isShowing()) {
                        watermarkDialog.dismiss();
                        watermarkDialog = null;
                    }
                }
            }

            @Override
            public void onAdStarted() {
                // Once the ad starts the wait is over, so a later fill will not show it again; an
                // open ad dialog switches to its loading view.
                Logger.i(TAG, "onAdStarted");
                if (waitingForAd) {
                    waitingForAd = false;
                }
                if (watermarkDialog != null && watermarkDialog.isShowing()) {
                    watermarkDialog.showAdLoadingView();
                }
            }
        });
    }

    private void onAdTimeout() {
        // Keeps the watermark on and closes the ad dialog; showToastOnDismiss is cleared first so
        // the dismiss listener does not add its toast on top of the long one shown here.
        applyWatermarkState(true);
        if (watermarkDialog != null && watermarkDialog.isShowing()) {
            showToastOnDismiss = false;
            watermarkDialog.dismiss();
            watermarkDialog = null;
        }
        ToastUtils.showLong(appstacks.message.R.string.Theme_MaterialComponents_Light_NoActionBar_Bridge);
    }

    private void refreshWatermarkView(boolean checked) {
        // The icon exists only while the watermark dialog is open; the row label is always
        // recomputed from stored state.
        if (watermarkIcon != null) {
            watermarkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        final String watermarkLabel = SettingItemFactory.getWatermarkStatusLabel(getContext());
        adapter.setItemText(R.id.setting_item_watermark, watermarkLabel);
    }

    private void showRecordModeDialog() {
        String standardLabel = getString(R.string.durec_setting_record_mode_standard);
        String basicLabel = getString(R.string.durec_setting_record_mode_basic);
        String standardDesc = getString(R.string.durec_setting_record_mode_standard_subtitle);
        String basicDesc = getString(R.string.durec_setting_record_mode_basic_subtitle);

        List<String[]> modes = new ArrayList<>(2);
        modes.add(new String[]{standardDesc});
        modes.add(new String[]{basicDesc});

        // Position 0 stores encode level 0 and marks a shown flag, position 1 stores level 2; the
        // row text is read back through currentRecordModeLabel, so the dialog and the row use the
        // same mapping.
        ListDialogHelper dialog = new ListDialogHelper.Builder().setCallback((view, position, data) -> {
            if (position == 0) {
                MediaProfiles.getInstance(getContext()).setEncodeLevel(0);
                AppPreferences.getInstance(getContext()).markHrcbgShown();
                reportEvent("record_mode_change", "stardard");
            } else if (position == 1) {
                MediaProfiles.getInstance(getContext()).setEncodeLevel(2);
                reportEvent("record_mode_change", "basic");
            }
            adapter.setItemText(R.id.setting_item_recordmode, currentRecordModeLabel());
        }).setItems(Arrays.asList(standardLabel, basicLabel))
                .setSubItems(modes)
                .setSummary(currentRecordModeLabel())
                .setTitle(getString(R.string.durec_setting_record_mode)).build(getContext());
        dialog.show();
    }

    private void showOrientationDialog() {
        String autoLandscape = getString(appstacks.message.R.string.Base_Widget_AppCompat_ListView);
        String landscape = getString(R.string.landscape);
        String portrait = getString(R.string.portrait);
        ListDialogHelper dialog = new ListDialogHelper.Builder().setCallback(((view, position, data) -> {
            // Positions 0, 1 and 2 store orientation modes 100, 102 and 103, in the order of the
            // three labels; only the last two log an event.
            if (position == 0) {
                MediaProfiles.getInstance(getContext()).setOrientationMode(100);
            } else if (position == 1) {
                MediaProfiles.getInstance(getContext()).setOrientationMode(102);
                reportBundleEvent("video_orientation_landscape", new Bundle());
            } else if (position == 2) {
                MediaProfiles.getInstance(getContext()).setOrientationMode(103);
                reportBundleEvent("video_orientation_portrait", new Bundle());
            }
            adapter.setItemText(R.id.setting_item_record_orientation,
                    SettingItemFactory.getOrientationLabel(getContext()));
        }))
                .setItems(Arrays.asList(autoLandscape, landscape, portrait))
                .setSummary(SettingItemFactory.getOrientationLabel(getContext()))
                .setTitle(getString(R.string.durec_video_orientation))
                .build(getContext());
        dialog.show();
    }

    private static void reportBundleEvent(String event, Bundle bundle) {
        Analytics.logBundle(event, bundle);
    }


    private void openHomeWithSettingsTab(Context context) {
        // Reopens the home activity on the settings tab with FLAG_ACTIVITY_CLEAR_TOP, asks other
        // activities to quit, then broadcasts the language change locally.
        Intent intent = new Intent();
        intent.setClass(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_tab", "settings");
        startActivity(intent);
        QuitReceiverActivity.sendQuitAll(context);
        LocalBroadcastManager.
                getInstance(getContext()).
                sendBroadcast(new Intent("com.dorvito.screen.recorder.LANGUAGE_CHANGED"));
    }

    @Override
    public void onDestroyView() {
        // Dismissing a dialog whose window is already detached can throw IllegalArgumentException,
        // so it is caught and the field is cleared either way.
        if (watermarkDialog != null && watermarkDialog.isShowing()) {
            try {
                watermarkDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            watermarkDialog = null;
        }
        super.onDestroyView();
        // Pairs with registerSettingsReceiver in onCreateView, so each view lifetime registers and
        // unregisters the receiver once.
        LocalBroadcastManager.
                getInstance(getContext()).
                unregisterReceiver(settingsReceiver);
    }

    private void registerSettingsReceiver() {
        // These ten actions are exactly the ones onReceive branches on; a new action needs both a
        // filter entry and a branch there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorvito.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");
        filter.addAction("action_show_touch_enable_change");
        filter.addAction("action_watermark_enable_change");
        filter.addAction("com.dorvito.screen.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("com.dorvito.screen.recorder.action.SHAKE_STOP_REC");
        filter.addAction("action_screenshot_enable_change");
        filter.addAction("action_storage_permission_granted");
        filter.addAction("com.dorvito.screen.recorder.action.SAVE_LOCATION_CHANGED");
        LocalBroadcastManager.
                getInstance(getContext()).
                registerReceiver(settingsReceiver, filter);
    }

    private void clearYoutubeLogin() {
        // Logs out of the account, then stops LiveController with the fragment's context.
        YouTubeLoginManager.getInstance(getContext()).logout();
        LiveController.stop(getContext());
    }

    private void showLogoutDialog() {
        // No dialog opens when no account is logged in; the logout event is reported before the
        // dialog shows, whatever the user then picks.
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
            return;
        }
        LiveReport.reportYoutubeLogout();
        final CustomDialog alertDialog = new CustomDialog(getContext());
        alertDialog.setTitle((String) null);
        alertDialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.durec_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LiveReport.reportLiveLogoutConfirm("youtube");
                clearYoutubeLogin();
                dialog.dismiss();
            }
        });
        // Cancel has no listener, so logout happens only through the positive button.
        alertDialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        alertDialog.show();
    }

    @Override
    public String getPageName() {
        return TAG;
    }

}
