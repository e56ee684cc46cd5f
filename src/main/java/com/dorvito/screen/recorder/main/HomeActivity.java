/*
 * Hosts the main screen: a four-page ViewPager (tools, screenshots, local videos, settings) driven
 * by HomePagerAdapter, whose page changes and a set of in-process local broadcasts toggle the
 * floating record button, the live start button and the tab red dots. Most broadcasts only set
 * flags or pending values, which onResume later turns into at most one prompt: the promotion
 * guide, a pending promotion dialog or a rate request. It also routes picker results from
 * onActivityResult to editing screens, and runs an ad-video edit presenter whose AdView callbacks
 * drive a progress overlay. onCreate must build the views before it reads the tab intent and
 * registers the receiver, and onDestroy undoes that registration.
 */
package com.dorvito.screen.recorder.main;

import android.app.PendingIntent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.b.RxApp;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.capturefree.recorder.module.rate.RateGuard;
import com.dorvito.capturefree.recorder.module.receivead.PromotionGuideDialog;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.MyPromotionVideoActivity;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.PromotionReporter;
import com.dorvito.capturefree.recorder.module.receivead.myvideo.ui.AddPromotionVideoDialog;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.activity.HomePageManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.advertisement.AdVideoEditPresenter;
import com.dorvito.screen.recorder.main.advertisement.view.AdView;
import com.dorvito.screen.recorder.main.notification.headsup.HeadsUpWindowFactory;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.main.picture.PictureCompositionActivity;
import com.dorvito.screen.recorder.main.picture.PictureListFragment;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.picture.picker.loader.VideoItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.recorder.homepage.HomePageRecView;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.settings.SettingChangeNotifier;
import com.dorvito.screen.recorder.main.settings.SettingsFragment;
import com.dorvito.screen.recorder.main.tools.ToolsFragment;
import com.dorvito.screen.recorder.main.tools.ToolsPrefs;
import com.dorvito.screen.recorder.main.update.AppUpdateManager;
import com.dorvito.screen.recorder.main.videos.live.LiveFeedPrefs;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.main.videos.live.ui.LiveFeedStartView;
import com.dorvito.screen.recorder.main.videos.local.LocalVideosFragment;
import com.dorvito.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.dorvito.screen.recorder.ui.DuTabLayout;
import com.dorvito.screen.recorder.ui.notification.NotificationHelper;
import com.dorvito.screen.recorder.utils.DisplayCutoutUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application main activity.
 */
public class HomeActivity extends BaseActivity implements AdView {
    /**
     * Lazily built list of tab keys whose positions are the ViewPager page indexes; its order must
     * match createFragments, which adds the fragments in the same order (tools 0, screenShot 1,
     * localVideos 2, settings 3).
     */
    private List<String> tabKeys = null;
    /**
     * Maps a tab key to its page index with indexOf, so an unknown or null key yields -1; callers
     * check for -1 or for a null tab before using the result.
     */
    private int getTabIndex(String tabKey) {
        if (tabKeys == null) {
            tabKeys = new ArrayList<>();
            tabKeys.add("tools");
            tabKeys.add("screenShot");
            tabKeys.add("localVideos");
            tabKeys.add("settings");
        }
        return tabKeys.indexOf(tabKey);
    }

    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;

    private boolean liveEnabled;

    private TextView liveHintView;
    private LiveFeedStartView liveFeedStartButton;

    /**
     * Page the adapter last made primary; onBackPressed reads it to decide whether back should
     * first leave batch-delete mode.
     */
    private Fragment currentFragment;
    private boolean liveTabSelected = false;

    private HomePageRecView recorderButton;
    private View toolsRedDot;
    private View settingsRedDot;
    private VideoEditProgressView adProgressView;
    private View promotionGuideView;
    /**
     * Set by the promoted-share broadcast together with the three fields below; onResume uses them
     * to open the promotion dialog while the config still allows it.
     */
    private boolean pendingPromotionShare = false;
    private String pendingPath;
    private long pendingAdSetId;
    private long[] pendingAdIds;
    private boolean ytbShareVideo = false;
    /**
     * Armed by the rate broadcast for the resultShare reason and consumed on the next onResume,
     * whether or not a prompt appears.
     */
    private boolean rateTriggered;
    /**
     * Current ad-video edit presenter; loadAd replaces it, and back press, the overlay's cancel
     * button and onDestroy act on whichever one is stored.
     */
    private AdVideoEditPresenter adController;

    /**
     * Last value from the batch-delete broadcast; while true, the record button stays hidden even
     * when the local videos page asks for it.
     */
    private boolean batchDeleteMode;
    private void initLauncher(){
        DuRecorderModules.launchApp(getApplicationContext(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RxApp.fetch(this);
        applyDisplayCutout();
        setContentView(R.layout.durec_home_layout);
        // Computed before initViews, which passes it to createFragments; true only when the flavor
        // supports live and the live-feed notify preference is on.
        liveEnabled = FlavorHelper.isLiveSupported(this)
                      && LiveFeedPrefs.getInstance(this).isLiveFeedNotifyEnabled();
        initViews();
        initAdProgressView();
        // Runs after initViews, because handleTabIntent returns early while viewPager is null and
        // also sets the record button's visibility.
        handleTabIntent(getIntent());
        // Registered only after the views exist, because the receiver's branches touch the pager,
        // the record button and the live start button.
        registerReceivers();

        // Cancels any shown notification of type SCENE_GUIDE once the home screen opens.
        NotificationHelper.cancelByType(getApplicationContext(),"SCENE_GUIDE");

        applyStoredLocale();
        initPlaceholder();
        observeViewModel();

        initLauncher();
        // Reads the update config now, so Settings' version item can offer it; the listener
        // refreshes the notification after the update dialog.
        AppUpdateManager updates = AppUpdateManager.getInstance(this);
        updates.setUpdateListener(new HomeUpdateListener(this));
        updates.checkUpdate();
    }

    /**
     * Runs only on Android P and later, and only while no top inset is stored: content may extend
     * into the short-edge cutout, and after layout the cutout height is measured and stored as the
     * top inset. If the measured height is 0, the stored value stays 0 and these steps repeat on
     * the next launch.
     */
    private void applyDisplayCutout() {
        // 设置刘海屏幕对于延伸的绘制区域适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && AppPreferences.getInstance(this).getTopInset() == 0) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
            // Posting defers the measurement until the decor view is attached and laid out, when
            // its cutout can be read.
            getWindow().getDecorView().post(() -> {
                int paddingTop = DisplayCutoutUtils.getCutoutHeight(getWindow().getDecorView());
                AppPreferences.getInstance(this).setTopInset(paddingTop);
            });
        }
    }

    /**
     * Launches the app modules if not all are ready, shows the record button guidance once, then
     * lets HomePageManager decide whether to show its page; it uses recorderButton, so it runs
     * after initViews.
     */
    public void applyStoredLocale() {
         if(!DuRecorderModules.allReady()){
             DuRecorderModules.launchApp(this, true);
         }

        showRecButtonGuidance();

        HomePageManager.checkAndShow(this);
    }

    private void initPlaceholder() {

    }

    // 页面可见状态
    private void observeViewModel() {
        // The settings tab red dot follows the shared visibility flag; the observer is bound to
        // this activity's lifecycle, and a null value leaves the dot as it is.
        ViewModelProviders.of(this)
         .get(HomeViewModel.class)
         .getVisibleState()
         .observe(this, visible -> {
             if (visible != null) {
                 settingsRedDot.setVisibility(visible ? View.VISIBLE : View.GONE);
             }
         });
    }

    /**
     * Serves the fixed fragment list to the pager and also listens to its page changes, turning
     * each selection into record-button, live-button and tools red-dot updates.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener {

        private List<? extends Fragment> fragments;

        public HomePagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
            super(fm);
            // Keeps the caller's list; positions index straight into it, so its order defines the
            // tab order.
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the pager now treats as primary, for onBackPressed.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only the local videos page requests the record button; the broadcast reaches this
            // activity's own receiver, which also checks the preference and batch-delete mode.
            // Example: selecting page 2 sends rec_visible true, any other page sends false.
            if (position == getTabIndex("localVideos")) {
                Intent intent = new Intent("com.dorvito.rec.homepage.rec");
                intent.putExtra("rec_visible", true);
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
            } else {
                Intent intent = new Intent("com.dorvito.rec.homepage.rec");
                intent.putExtra("rec_visible", false);
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
            }

            if (position == getTabIndex("liveVideos")) {
                LiveReport.reportFeedShow();
                liveTabSelected = true;
                liveFeedStartButton.setVisibility(AppConfig.liveActive ? View.GONE : View.VISIBLE);
                if (liveHintView != null && liveHintView.getVisibility() == View.VISIBLE) {
                    liveHintView.setVisibility(View.INVISIBLE);
                    LiveFeedPrefs.getInstance(HomeActivity.this.getApplicationContext()).setLiveFeedNotifyEnabled(false);
                }
            } else {
                liveTabSelected = false;
                liveFeedStartButton.setVisibility(View.GONE);
            }

            // Opening the tools page hides its red dot and calls disableTools on the same
            // preferences that updateRedDot reads on each resume.
            if (position == getTabIndex("tools")) {
                toolsRedDot.setVisibility(View.INVISIBLE);
                ToolsPrefs.getInstance(HomeActivity.this).disableTools();
            }
        }
    }

    /**
     * Switches to the page named by the key_tab extra, keeping the current page when the key is
     * absent or unknown, and shows the record button only when the preference is on and the key is
     * localVideos. Called from onCreate and onNewIntent; it does nothing before initViews has set
     * viewPager.
     */
    private void handleTabIntent(Intent intent) {
        if (intent == null || viewPager == null) {
           return;
        }
        String currentIntent = intent.getStringExtra("key_tab");
        int tab = getTabIndex(currentIntent);
        if (tab >= 0) {
            viewPager.setCurrentItem(tab);
        }

        if (AppPreferences.getInstance(this).isAsrbhEnabled() && "localVideos".equals(currentIntent)) {
            recorderButton.setVisibility(View.VISIBLE);
        } else {
            recorderButton.setVisibility(View.GONE);
        }

    }

    /**
     * The order of adds here defines the tab positions and must stay in step with the key list in
     * getTabIndex.
     */
    private List<BaseFragment> createFragments(boolean liveEnabled) {
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(ToolsFragment.newInstance());
        fragments.add(PictureListFragment.newInstance());
        fragments.add(LocalVideosFragment.newInstance());
        fragments.add(SettingsFragment.newInstance());
        return fragments;
    }

    /**
     * Wires the pager, its adapter (also its page listener) and the tab bar, then dresses single
     * tabs: icons for local videos and screenshots, and a custom view with a red dot for tools and
     * settings, whose dot views are kept for later toggling.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.durec_view_pager);
        DuTabLayout tabLayout = (DuTabLayout) findViewById(R.id.durec_home_tab_bar);

        List<BaseFragment> tabs = createFragments(liveEnabled);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), tabs);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        // A limit of 5 exceeds the four pages, so all four fragments stay created while the user
        // swipes.
        viewPager.setOffscreenPageLimit(5);
        // setupWithViewPager builds the tabs from the adapter, so the getTabAt lookups below only
        // find tabs after this call.
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.Tab tab = tabLayout.getTabAt(getTabIndex("localVideos"));
        if (tab != null) {
            tab.setIcon(R.drawable.durec_local_video_icon_selector);
        }

        tab = tabLayout.getTabAt(getTabIndex("screenShot"));
        if (tab != null) {
            tab.setIcon(R.drawable.durec_picture_list_icon_selector);
        }

        tab = tabLayout.getTabAt(getTabIndex("tools"));
        if (tab != null) {
            tab.setCustomView(R.layout.durec_settings_icon_with_dot);
            View customView = tab.getCustomView();
            ImageView icon = (ImageView) customView.findViewById(R.id.icon);
            icon.setImageResource(R.drawable.durec_picture_tools_icon_selector);
            toolsRedDot = tab.getCustomView().findViewById(R.id.durec_small_red_dot);
        }

        tab = tabLayout.getTabAt(getTabIndex("settings"));
        if (tab != null) {
            tab.setCustomView(R.layout.durec_settings_icon_with_dot);
            View customView = tab.getCustomView();
            // Only the settings dot view is kept here; observeViewModel toggles it, so it must be
            // found before that observer is attached.
            settingsRedDot = customView.findViewById(R.id.durec_small_red_dot);
        }

        recorderButton = (HomePageRecView) findViewById(R.id.durec_home_recorder_button);
        liveFeedStartButton = (LiveFeedStartView) findViewById(R.id.durec_live_feed_start_button);
    }

    /**
     * Refreshes the tools dot, then shows at most one prompt per resume, in this priority: the
     * promotion guide, a pending promotion dialog, then a rate request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRedDot();
        if (ReceiveAdConfig.getInstance(this).shouldShowPromotionGuide()) {
            showPromotionGuide();
            ReceiveAdConfig.getInstance(this).setPromotionGuideState(2);
        } else if (pendingPromotionShare && ReceiveAdConfig.getInstance(this).shouldShowPromotionDialog()) {
            showPromotionDialog(pendingPath, pendingAdSetId, pendingAdIds);
            // Turns off the same config flag that the receiver checks before it stores
            // promoted-share values.
            ReceiveAdConfig.getInstance(this).setShowPromotionDialog(false);
        } else if (rateTriggered) {
            // rateTriggered is cleared whether or not the prompt appeared, so one broadcast gives
            // one attempt; a shown prompt also clears ytbShareVideo.
            if (RateGuard.tryShowRate(getApplicationContext())) {
                ytbShareVideo = false;
            }
            rateTriggered = false;
        } else if (ytbShareVideo) {

        }
    }

    /**
     * The stub is inflated once and the result cached, because an inflated ViewStub is replaced in
     * the hierarchy and cannot be inflated again.
     */
    private void showPromotionGuide() {
        if (promotionGuideView == null) {
            promotionGuideView = ((ViewStub) findViewById(R.id.durec_promotion_guide_view)).inflate();
        }
        promotionGuideView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Registers one receiver for the home actions with LocalBroadcastManager, so only broadcasts
     * sent inside this process arrive; onDestroy unregisters it.
     */
    private void registerReceivers() {
        final IntentFilter filter = new IntentFilter() {{
            addAction("com.dorvito.screen.recorder.action.change_home_tab");
            addAction("action_share_video_to_ytb");
            addAction("com.dorvito.screen.recorder.action.trigger_rate");
            addAction("com.dorvito.rec.homepage.rec");
            addAction("com.dorvito.rec.homepage.recbtn.guidance");
            addAction("com.dorvito.rec.batch.delete.mode");
            addAction("com.dorvito.rec.homepage.recbtn.guidance");
            addAction("com.dorvito.rec.notification.guide.heads.up");
            addAction("com.dorvito.rec.living");
            addAction("action_share_promoted_video_to_ytb");
        }};

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * The tools dot mirrors ToolsPrefs on each resume; INVISIBLE rather than GONE keeps the dot's
     * space in the tab layout.
     */
    private void updateRedDot() {
        toolsRedDot.setVisibility(ToolsPrefs.getInstance(this).isToolsEnabled() ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * Dispatches by action in one else-if chain, so each broadcast runs at most one branch of it;
     * the video share flag at the end is checked separately.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.dorvito.screen.recorder.action.change_home_tab", action)) {
                String tabKey = intent.getStringExtra("key_tab");
                int tab = getTabIndex(tabKey);
                // An unknown key gives -1 and is ignored, as is any broadcast arriving before the
                // pager exists.
                if (tab != -1 && viewPager != null) {
                    viewPager.setCurrentItem(tab);
                }
            } else if (TextUtils.equals("com.dorvito.screen.recorder.action.trigger_rate", action)) {
                String reason = intent.getStringExtra("reason");
                // Only the resultShare reason arms the rate prompt, which onResume consumes.
                if (TextUtils.equals(reason, "resultShare")) {
                    rateTriggered = true;
                }
            } else if (TextUtils.equals("com.dorvito.rec.homepage.rec", action)) {
                // Sent by onPageSelected; the button shows only when the preference is on, the
                // sender asked for it and batch-delete mode is off. Example: on the local videos
                // page with batch delete on, the button stays GONE.
                boolean shouldShowRecBtn = AppPreferences.getInstance(context).isAsrbhEnabled();
                boolean recBtnVisible = intent.getBooleanExtra("rec_visible", false);
                if (shouldShowRecBtn && recBtnVisible && !batchDeleteMode) {
                    recorderButton.setVisibility(View.VISIBLE);
                } else {
                    recorderButton.setVisibility(View.GONE);
                }
            } else if (TextUtils.equals("com.dorvito.rec.homepage.recbtn.guidance", action)) {
                // Sent by requestRecButtonGuidance only while isRecButtonGuidanceShown is false;
                // the guide is shown and markHrcbgShown is recorded.
                recorderButton.showGuide();
                AppPreferences.getInstance(context).markHrcbgShown();
            } else if (TextUtils.equals("com.dorvito.rec.batch.delete.mode", action)) {
                // Only stored here; it takes effect at the next record-button broadcast and does
                // not hide a button that is already visible.
                batchDeleteMode = intent.getBooleanExtra("batchDeleteMode", false);
            }else if (TextUtils.equals("com.dorvito.rec.homepage.recbtn.guidance", action)) {
                showRecButtonGuidance();
            }else if (TextUtils.equals("com.dorvito.rec.notification.guide.heads.up", action)) {
                HeadsUpWindowFactory.show(HomeActivity.this);
            } else if (TextUtils.equals("com.dorvito.rec.living", action)) {
                // A live start hides the start button; a live stop shows it again only while
                // liveTabSelected is set.
                boolean liveStart = intent.getBooleanExtra("isLiveStart", false);
                if (liveStart) {
                    if (liveFeedStartButton.getVisibility() == View.VISIBLE) {
                        liveFeedStartButton.setVisibility(View.GONE);
                    }
                } else {
                    if (liveTabSelected && liveFeedStartButton.getVisibility() != View.VISIBLE) {
                        liveFeedStartButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (TextUtils.equals(action, "action_share_promoted_video_to_ytb")
                    && ReceiveAdConfig.getInstance(context).shouldShowPromotionDialog()) {
                // Promoted-share values are kept only while the config allows the dialog and all
                // three extras are usable: a non-empty path, a non-zero ad set id and a non-null
                // id array; onResume then shows the dialog.
                String path = intent.getStringExtra("path");
                long adSetId = intent.getLongExtra("ad_set_id", 0);
                long[] adId = intent.getLongArrayExtra("ad_id");
                if (!TextUtils.isEmpty(path) && adSetId != 0 && adId != null) {
                    pendingPath = path;
                    pendingAdSetId = adSetId;
                    pendingAdIds = adId;
                    pendingPromotionShare = true;
                }
            }

            // Kept outside the chain so the flag is set whenever this action arrives; a shown rate
            // prompt clears it in onResume.
            if (TextUtils.equals(action, "action_share_video_to_ytb")) {
                ytbShareVideo = true;
            }
        }
    };
    /**
     * Back is consumed by the first step that applies: leaving batch delete on the local videos
     * page, closing the promotion guide, or cancelling a running ad edit; if the overlay shows but
     * no presenter exists, back falls through to the default.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment instanceof LocalVideosFragment) {
            LocalVideosFragment localVideosFragment = (LocalVideosFragment) currentFragment;
            if (localVideosFragment.isBatchDeleteMode()) {
                localVideosFragment.exitBatchDeleteMode();
                return;
            }
        }

        if (promotionGuideView != null && promotionGuideView.getVisibility() == View.VISIBLE) {
            promotionGuideView.setVisibility(View.GONE);
            return;
        }

        if (adProgressView != null && adProgressView.isShowing()) {
            if (adController != null) {
                adController.cancel();
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Unregisters the receiver first so no broadcast reaches views being released, then detaches
     * the page listener and releases the record button and the ad presenter.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        RecordingUtils.cleanUpVideoData(getApplicationContext());
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
        }
        if (recorderButton != null) {
            recorderButton.release();
        }
        if (adController != null) {
            adController.release();
        }
        super.onDestroy();
    }

    @Override
    protected boolean shouldApplyTheme() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only RESULT_OK picker results carrying a non-empty SELECTED_MEDIAS list. Request
        // codes: 1 opens the first image in the picture editor, 2 composes all selected pictures,
        // 3 edits the first video, 4 merges all selected videos, 5 converts the first video to a
        // GIF.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    ArrayList selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if (selectedMedias != null && selectedMedias.size() > 0) {
                        // The cast assumes the picker for code 1 returns image items; any other
                        // item type would throw ClassCastException.
                        MediaLauncher.openPictureEditActivity(this, ((ImageItem) selectedMedias.get(0)).getName(), 0);
                    }
                }
            } else if (requestCode == 2) {

                if (data != null) {
                    ArrayList<MediaItem> selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if (selectedMedias != null && selectedMedias.size() > 0) {
                        ArrayList<String> selectedPaths = new ArrayList<>();
                        for (MediaItem mediaItem : selectedMedias) {
                            // Collects each item's name, in selection order, for the composition
                            // screen.
                            selectedPaths.add(mediaItem.getName());
                        }

                        PictureCompositionActivity.start(this, selectedPaths, null);
                    }
                }

            } else if (requestCode == 3) {

                if (data != null) {
                    ArrayList selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if (selectedMedias != null && selectedMedias.size() > 0) {
                        MediaLauncher.editVideo(this, ((VideoItem) selectedMedias.get(0)).getName(), "tool");
                        // The edit click is reported with the home_page_tools source only after
                        // the editor has been launched.
                        ReportEvents.clickVideoEdit("home_page_tools");
                    }
                }

            } else if (requestCode == 4) {

                if (data != null) {
                    ArrayList selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if (selectedMedias != null && selectedMedias.size() > 0) {
                        MediaLauncher.mergeVideos(this, selectedMedias);
                    }
                }

            } else if (requestCode == 5) {
                if (data != null) {
                    ArrayList selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if (selectedMedias != null && selectedMedias.size() > 0) {
                        MediaLauncher.convertToGif(this, ((VideoItem) selectedMedias.get(0)).getName());
                    }
                }
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "HomeActivity";
    }

    /**
     * Starts an ad-video edit for path and ignores a null or empty path; an earlier presenter is
     * cancelled and released first so only one edit drives the overlay, and this activity serves
     * both as context and as the AdView that receives the callbacks.
     */
    final void loadAd(final String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (adController != null) {
            adController.cancel();
            adController.release();
        }
        adController = new AdVideoEditPresenter(this, this);
        adController.showEditor(path);
    }

    /**
     * AdView callbacks from the presenter; each checks adProgressView, which initAdProgressView
     * sets in onCreate.
     */
    @Override
    public void showLoading() {
        if (adProgressView != null) {
            adProgressView.show();
        }
    }

    @Override
    public void hideLoading() {
        if (adProgressView != null) {
            adProgressView.hide();
        }
    }

    @Override
    public void onEditStart() {
        // A new edit phase restarts the bar at 0 and switches its label.
        if (adProgressView != null) {
            adProgressView.setProgress(0);
            adProgressView.setProgressText(appstacks.message.R.string.Widget_MaterialComponents_Chip_Entry);
        }
    }

    @Override
    public void onEditProgress(int percent) {
        if (adProgressView != null) {
            adProgressView.setProgress(percent);
        }
    }

    /**
     * Download and edit progress share one bar; onLoadStart and onEditStart reset it to 0 between
     * the phases.
     */
    @Override
    public void onDownloadProgress(int percent) {
        if (adProgressView != null) {
            adProgressView.setProgress(percent);
        }
    }

    @Override
    public void onLoadStart() {
        if (adProgressView != null) {
            adProgressView.setProgress(0);
            adProgressView.setProgressText(R.string.durec_ytb_promotion_materials_download_prompt);
        }
    }

    /**
     * Finds the overlay and clears its label until a load or edit phase sets one.
     */
    private void initAdProgressView() {
        adProgressView = (VideoEditProgressView) findViewById(R.id.durec_home_add_ads_progress_view);
        adProgressView.setProgressText("");
        // The cancel button reads the field at click time, so it cancels whichever presenter
        // loadAd stored last.
        adProgressView.setOnCancelClickListener(v -> {
            if (adController != null) {
                adController.cancel();
            }
        });
    }

    /**
     * Called by HomeUpdateListener after an update result; it only refreshes the global
     * notification.
     */
    final void updateAdState() {
        GlobalNotificationManager.getInstance(getApplicationContext()).refreshNotification();
    }

    @Override
    public void onEditSuccess() {
    }

    @Override
    public void onEditFail() {
    }

    /**
     * With the single-top and clear-top flags set by start, a running instance receives the tab
     * request here instead of a new onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTabIntent(intent);
    }

    public static void startWithTab(Context context, String tab) {
        start(context, tab);
    }

    /**
     * Opens or reuses the home screen on the given tab key. The intent is sent through a
     * PendingIntent with request code 2 and FLAG_UPDATE_CURRENT, so its key_tab extra replaces
     * that of any matching existing PendingIntent; a cancelled PendingIntent is only logged.
     */
    public static void start(Context context, String tab) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("key_tab", tab);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a background thread, flags new promotion materials when orderList holds any item missing
     * from the saved list, which is stored in Arrays.toString form. Example: saved "[a1, b2]"
     * parses to a1 and b2; a new list [a1, c3] finds c3 missing, sets the new-materials and
     * red-dot flags, saves "[a1, c3]" and notifies settings listeners. A null or empty orderList
     * does nothing.
     */
    final void checkPromotionMaterials(List<String> orderList) {
        if (orderList == null || orderList.isEmpty()) {
            return;
        }
        ThreadUtils.execute(() -> {
            String savedOrders = ReceiveAdConfig.getInstance(HomeActivity.this).getMaterialOrders();
            // No saved list means every item counts as new, so the same four writes happen at
            // once.
            if (TextUtils.isEmpty(savedOrders)) {
                ReceiveAdConfig.getInstance(HomeActivity.this).setHasNewMaterials(true);
                ReceiveAdConfig.getInstance(HomeActivity.this).setShowMaterialsRedDot(true);
                ReceiveAdConfig.getInstance(HomeActivity.this).setMaterialOrders(Arrays.toString(orderList.toArray()));
                SettingChangeNotifier.getInstance().postEnabled(true);
                return;
            }

            // Parsing strips the outer brackets and all spaces, then splits on commas; any
            // exception here is swallowed and leaves the stored state unchanged.
            try {
                List<String> oldOrders = Arrays.asList(savedOrders.substring(1, savedOrders.length() - 1).replace(" ", "").split(
                        ","));
                // Stops at the first missing item; if none is missing nothing is written, so the
                // saved list stays as it was.
                for (String item : orderList) {
                    if (!oldOrders.contains(item)) {
                        ReceiveAdConfig.getInstance(HomeActivity.this).setHasNewMaterials(true);
                        ReceiveAdConfig.getInstance(HomeActivity.this).setShowMaterialsRedDot(true);
                        ReceiveAdConfig.getInstance(HomeActivity.this).setMaterialOrders(Arrays.toString(orderList.toArray()));
                        SettingChangeNotifier.getInstance().postEnabled(true);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }



    /**
     * Shows the record button guide when isRecButtonGuidanceShown is false, then records
     * markHrcbgShown.
     */
    private void showRecButtonGuidance(){
        if (!AppPreferences.getInstance(this).isRecButtonGuidanceShown()){
            recorderButton.showGuide();
            AppPreferences.getInstance(this).markHrcbgShown();
        }
    }

    /**
     * Entry point for other screens; the broadcast is local, so only a HomeActivity with a
     * registered receiver reacts, and nothing happens if none is running.
     */
    public static void requestRecButtonGuidance(Context context) {
        if (AppPreferences.getInstance(context).isRecButtonGuidanceShown()) {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dorvito.rec.homepage.recbtn.guidance"));


    }

    /**
     * Shows promotion dialog type 3; its button opens the add-promotion dialog with the pending
     * path and ids, reports the click and dismisses itself. When the add dialog reports true and
     * the login manager reports logged out, the promotion video list opens and the reminder
     * follows 300 ms later.
     */
    private void showPromotionDialog(final String path, final long adSetId, final long[] adId) {
        new PromotionGuideDialog(this, 3, (dialog, which) -> {
            AddPromotionVideoDialog addPromotionVideoDialog = new AddPromotionVideoDialog(this);
            addPromotionVideoDialog.setResultListener(b -> {
                if (b && YouTubeLoginManager.getInstance(getApplicationContext()).isLoggedOut()) {
                    MyPromotionVideoActivity.start(this);
                    ThreadUtils.postDelayed(HomeActivity.this::showPromotionReminder, 300);
                }
            });

            addPromotionVideoDialog.show(path, adSetId, adId);
            PromotionReporter.reportGuideClick("guide_btn");
            dialog.dismiss();
        }).show();
        // The show event is reported right after the dialog is shown, whether or not it is
        // clicked.
        PromotionReporter.reportGuideShow();
    }

    /**
     * Shows reminder dialog type 4 only while the config allows it; its button dismisses the
     * dialog and turns the reminder off.
     */
    private void showPromotionReminder() {
        if(ReceiveAdConfig.getInstance(this).shouldShowPromotionReminder()){
            new PromotionGuideDialog(getApplicationContext(), 4, (dialog, which) -> {
                dialog.dismiss();
                ReceiveAdConfig.getInstance(this).setShowPromotionReminder(false);
            }).show();
        }
    }
}
