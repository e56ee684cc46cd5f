/*
 * Runs the screen where a user sets up a YouTube live broadcast (title, description, privacy,
 * category) and starts it. Tapping start checks the network. It then builds the final title and
 * description and copies them, with resolution, latency and category, into the LiveBroadcastInfo
 * from LiveController before calling YoutubeLiveController.startLive. Controller callbacks write
 * the shared fields live, startFailed and statusMessage, and the LiveStateHolder observer calls
 * updateUi to render them. Guide bubbles wait in a PopupQueue that shows one at a time and only
 * while not live. VIP status changes and authorization results arrive as local broadcasts.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.download.AudioDownloadRequest;
import com.dorvito.capturefree.recorder.base.download.DownloadTask;
import com.dorvito.capturefree.recorder.base.download.RequestQueueHolder;
import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdReport;
import com.dorvito.capturefree.recorder.module.receivead.util.AdTimeValidChecker;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.download.AdVideoDownloader;
import com.dorvito.capturefree.recorder.module.receivead.timeshow.download.TimeShowRepository;
import com.dorvito.capturefree.recorder.api.playlist.Paging;
import com.dorvito.capturefree.recorder.api.playlist.Playlist;
import com.dorvito.capturefree.recorder.api.model.reward.RewardResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.file.KeyFileRequest;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.dorvito.screen.recorder.main.advertisement.prefs.AdPrefs;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.AppDownloadDialog;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.LiveSearchDialog;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveToolActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.RobotHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.RedHotSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeDialogs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.TagBuilder;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestream.YoutubeLiveCallbacks;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestream.YoutubeLiveController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.privacy.PrivacyLabels;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.ViewerFilter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.YouTubeActivityPlatform;
import com.dorvito.screen.recorder.main.live.platforms.youtube.ui.PrivacyDialogBuilder;
import com.dorvito.screen.recorder.main.live.tools.BdussHelper;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.VipStatusNotifier;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.settings.SettingChangeNotifier;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.utils.FileHelper;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles clicks for its own views through a single onClick that dispatches on view identity. The
 * three state fields are written by callbacks and read only by updateUi, so a callback that
 * changes them shows nothing until the next updateUi call.
 */
public class YoutubeCreateLiveActivity extends QuitReceiverActivity implements View.OnClickListener {
    /**
     * Also serves as the Volley request tag for the pause-image download, which lets onDestroy
     * cancel that download with cancelAll(TAG).
     */
    private static final String TAG = "ytbcla";
    /**
     * Filled with title, description, resolution, latency and category just before startLive, and
     * given the local pause-image path once it is cached or downloaded.
     */
    private LiveBroadcastInfo liveManager;
    private YoutubeLiveController liveController;

    private ImageView accountPhoto;
    private FrameLayout accountPhotoLayout;
    private ImageView categorySelector;
    private TextView categoryText;
    private TextView targetText;
    private View targetContainer;
    private View categoryContainer;
    private TextView startButton;
    private View loadingUi;
    private TextView statusText;
    private View closeButton;
    private EditText titleInput;
    private EditText descriptionInput;
    private View liveSettings;
    private View liveSettingsDot;
    private View liveTool;
    private View liveToolDot;
    private View promotionContainer;
    private View promotionDot;
    private View loadingView;
    /**
     * Used here only for the saved privacy choice: getSavedSetting feeds the privacy label and
     * dialog default, and saveSetting stores a new pick.
     */
    private YoutubeLatencySettings accountHelper;
    private TextView syncTip;

    /**
     * Null means no category is chosen. It drives the selector icon and the title hint, and it is
     * persisted through setLiveCredentials whenever it changes.
     */
    private Playlist.PlaylistItem category;
    /**
     * Built once in onCreate and appended to every description. It must be set before
     * getMaxDescriptionLength runs, because its length is taken off the 5000-character limit.
     */
    private String titleSuffix;
    /**
     * Created lazily by the first requestVipStatus call and reused afterwards. The vipHost click
     * ignores taps while it is null and shows loadingUi while it is still loading.
     */
    private KeyFileRequest adLoader;

    private PopupQueue popupQueue;

    // Shows the guide bubbles one after another, skipping anchors that are not visible.
    private class PopupQueue {
        /**
         * Tasks wait here in arrival order. The size 10 is only the starting capacity, not a
         * limit.
         */
        List<PopupTask> items = new ArrayList<>(10);
        /**
         * One bubble window is shared by every task, so at most one guide bubble is on screen at a
         * time.
         */
        GuideBubbleWindow dialogManager;

        PopupQueue(Context context) {
            dialogManager = new GuideBubbleWindow(context);
            dialogManager.setTouchable(false);
            // Each dismissal pulls the next eligible task, which chains the bubbles one after
            // another.
            dialogManager.setDismissListener(dialog -> showNext());
        }

        void enqueue(PopupTask item) {
            // Posting to the anchor delays the add until the anchor's message queue runs it. The
            // anchor's visibility is therefore read later, in showNext, rather than at enqueue
            // time.
            item.anchorView.post(() -> {
                    items.add(item);
                    if (!dialogManager.isShowing()) {
                        showNext();
                    }
            });
        }

        /**
         * Stops early if the activity is finishing or destroyed, a bubble is already showing, the
         * stream is live, or nothing is queued. Otherwise it walks the queue in order. Tasks with
         * a non-visible anchor are skipped but kept. Every visible task that is examined is
         * removed, even if canShow declines, so a declined task is dropped for good. The walk
         * stops at the first task that shows. Example: [A hidden, B visible and declines, C
         * visible and shows, D visible] removes B and C, shows C, and keeps A and D.
         */
        void showNext() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (dialogManager.isShowing()) {
                return;
            }
            // No bubbles appear while live. updateUi calls showNext again when the stream is no
            // longer live.
            if (live || items.isEmpty()) {
                return;
            }
            List<PopupTask> waitingDeleteItems = new ArrayList<>(items.size());
            for (PopupTask item: items) {
                if (item.anchorView.getVisibility() != View.VISIBLE) {
                    continue;
                } else {
                    waitingDeleteItems.add(item);
                }
                if (item.canShow()) {
                    item.show(dialogManager);
                    break;
                }
            }
            // Removal happens after the loop because removing from the list while the for-each
            // runs over it would throw ConcurrentModificationException.
            items.removeAll(waitingDeleteItems);
        }

        /**
         * The dismiss listener is cleared first so that the dismiss below cannot start the next
         * bubble.
         */
        void release() {
            items.clear();
            dialogManager.setDismissListener((GuideBubbleWindow.DismissListener)null);
            dialogManager.dismiss();
        }
    }

    /**
     * Pairs an anchor view with a message. canShow is asked only when the anchor is visible, and
     * most implementations record a "shown" preference inside it, so a true answer counts as a
     * showing.
     */
    abstract class PopupTask {
        int messageResId;
        View anchorView;
        PopupTask(View anchor, int messageResId) {
           this.anchorView = anchor;
           this.messageResId = messageResId;
        }

        /**
         * Builds a single bubble below the anchor with the task's message and displays it in the
         * shared window.
         */
        void show(GuideBubbleWindow dialog) {
            dialog.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                    .text(getString(messageResId))
                    .gravity(Gravity.BOTTOM)
                    .anchor(anchorView)
                    .build());
            dialog.show();
        }

        abstract boolean canShow();
    }

    /**
     * Guards startLive and onResume: both do nothing further, or finish, when another platform has
     * been selected in LiveController.
     */
    private static boolean isYoutubeSelected() {
        return LiveController.isPlatformSelected(LiveController.PlatformType.YOUTUBE);
    }

    /**
     * NEW_TASK lets a non-activity context launch the screen. The intent is sent through a
     * PendingIntent with request code 2 and FLAG_UPDATE_CURRENT, so a matching pending intent gets
     * the new relogin extra. A cancelled send is ignored. When the intent reaches an existing
     * instance, onNewIntent reads the flag.
     */
    public static void start(Context context, boolean reLogin) {
        Intent intent = new Intent(context, YoutubeCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relogin", reLogin);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    /**
     * A null intent leaves reLogin as it was, and a missing extra reads as false.
     */
    private void parseIntent(Intent intent) {
        if (intent != null) {
            reLogin = intent.getBooleanExtra("relogin", false);
            Logger.i(TAG, "reward reLogin:" + reLogin);
        }
    }

    /**
     * Builds one KeyFileRequest for the channel id stored at the first call, then executes it on
     * every call. Later calls reuse that request and therefore that channel id. On success with
     * page info, it broadcasts the status through VipStatusNotifier, hides the loading overlay and
     * may offer the robot re-authorization dialog. With no page info, or on failure, it only hides
     * the overlay.
     */
    private void requestVipStatus() {
        if (adLoader == null) {
            String channelId = LiveToolsPrefs.getInstance(this).getChannelId();
            adLoader = new KeyFileRequest(new BaseRequest.Callback<Paging>() {
                @Override
                public void onSuccess(Paging paging) {
                    Paging.PageInfo info = paging.pageInfo;
                    if (info == null) {
                        loadingUi.setVisibility(View.GONE);
                        return;
                    }
                    VipStatusNotifier.broadcastStatus(info);
                    loadingUi.setVisibility(View.GONE);
                    showRobotReauthorizeDialog();
                }

                @Override
                public void onFailure(String msg) {
                    loadingUi.setVisibility(View.GONE);
                }
            }, channelId);
        }
        // Runs on every call, before the request executes.
        if (BdussHelper.isLoggedIn()) {
            LiveToolsPrefs.getInstance(this).resetAccount();
        }
        adLoader.execute();
    }

    /**
     * True when either badge source reports something new, which turns on the red dot beside the
     * settings entry.
     */
    private boolean hasSettingsUpdate() {
        return RedHotSettings.hasNewTopicBadge() || YoutubeLiveSettings.isLiveEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.prepareWindow(this);
        ActivityUtils.prepareDecorView(this);
        parseIntent(getIntent());
        setContentView(R.layout.durec_youtube_create_live_activity);

        popupQueue = new PopupQueue(this);

        // The platform object and the live stream are cast to their YouTube types, and onStart
        // attaches this screen's listeners to the controller.
        liveManager = (LiveBroadcastInfo) LiveController.selectPlatform(LiveController.PlatformType.YOUTUBE);
        liveController = (YoutubeLiveController) LiveController.getLiveStream();
        accountHelper = new YoutubeLatencySettings(this);

        titleInput = (EditText) findViewById(R.id.live_stream_name);
        descriptionInput = (EditText) findViewById(R.id.live_stream_desc);
        accountPhotoLayout = (FrameLayout) findViewById(R.id.live_account_photo_layout);
        accountPhoto = (ImageView) findViewById(R.id.live_account_photo);
        startButton = (TextView) findViewById(R.id.live_start_button);
        liveSettings = findViewById(R.id.live_settings);
        liveSettingsDot = findViewById(R.id.live_settings_dot);
        liveTool = findViewById(R.id.live_tool);
        liveToolDot = findViewById(R.id.live_tool_dot);
        closeButton = findViewById(R.id.live_close);
        statusText = (TextView) findViewById(R.id.live_stream_status);
        loadingView = findViewById(R.id.loading_view);
        loadingUi = findViewById(R.id.loading_ui);
        targetContainer = findViewById(R.id.live_stream_target_container);
        targetText = (TextView) findViewById(R.id.live_stream_target);
        categoryContainer = findViewById(R.id.live_stream_category_container);
        categorySelector = (ImageView) findViewById(R.id.live_stream_category_selector);
        categoryText = (TextView) findViewById(R.id.live_stream_category);
        syncTip = (TextView) findViewById(R.id.live_stream_sync_tip);

        liveSettingsDot.setVisibility(hasSettingsUpdate() ? View.VISIBLE : View.GONE);
        liveToolDot.setVisibility(RedHotSettings.hasNewSportBadge() ? View.VISIBLE : View.GONE);

        targetText.setText(PrivacyLabels.getPrivacyLabel(this,
                accountHelper.getSavedSetting()));
        // The category is restored before updateTitleHint runs, because the hint depends on it.
        category = YouTubeLiveSettings.getInstance(this).getLiveCredentials();
        categoryText.setText(category == null ? getString(R.string.durec_live_choose_category) : category.title);

        startButton.setOnClickListener(this);
        liveSettings.setOnClickListener(this);
        liveTool.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        targetContainer.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        categorySelector.setOnClickListener(this);

        // No category shows the select icon and a chosen category shows the delete icon. A
        // selector click clears a chosen category or opens the picker.
        categorySelector.setImageResource(category == null ? R.drawable.durec_live_list_select_dir_icon
                : R.drawable.durec_live_category_delete_icon);

        // Restoring happens before the TextWatchers are added, so restored text neither triggers
        // the one-time edit reports nor the illegal-character toast.
        restoreTitle();
        updateTitleHint();
        restoreDescription();

        titleInput.setOnClickListener(this);
        // Every change strips < and > through sanitizeTitle. If anything was removed, it warns,
        // writes the cleaned text back and moves the cursor to the end. That setText re-enters
        // onTextChanged, but the text is clean by then, so the second pass changes nothing.
        titleInput.addTextChangedListener(new TextWatcher() {
            private boolean changed = false;
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = sanitizeTitle(s.toString());
                if (!TextUtils.equals(content, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    titleInput.setText(content);
                    titleInput.setSelection(titleInput.length());
                }
                // The flag lives in this watcher instance, so the title edit is reported once per
                // screen instance.
                if (!changed) {
                    changed = true;
                    LiveReport.reportLiveTitle("YouTube");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        String ver = PackageUtils.getVersionName(this);
        // The suffix combines the platform name string with the app version name, and
        // getLiveDescription appends it at the end of every description.
        titleSuffix = getString(R.string.durec_live_title_suffix,
                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem), ver);

        // Below API 23 the description field is hidden, but restoreDescription still fills it and
        // getLiveDescription still reads its text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            descriptionInput.setVisibility(View.GONE);
        } else {
            // Caps typing so that the user text plus the blank-line separator and suffix fit
            // within 5000 characters. setFilters replaces any filters the layout set.
            int maxCount = getMaxDescriptionLength();
            descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
            descriptionInput.addTextChangedListener(new TextWatcher() {
                private boolean changed = false;
                @SuppressLint("StringFormatInvalid")
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String txt = s.toString();
                    String content = sanitizeTitle(txt);
                    if (!TextUtils.equals(content, txt)) {
                        ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                        descriptionInput.setText(content);
                        descriptionInput.setSelection(descriptionInput.length());
                    }
                    if (!changed) {
                        changed = true;
                        LiveReport.reportLiveDescription("YouTube");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            descriptionInput.setHint(R.string.durec_ytb_live_description);
        }
        registerAuthReceiver();

        // The indicator click only records an analytics event.
        vipIndicator = findViewById(R.id.live_vip_indicator);
        vipIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveReport.reportVeriEnterClick("verified");
            }
        });
        vipHost = findViewById(R.id.live_vip_host);
        // Marking the click here also stops the VIP entrance bubble from ever showing, because its
        // canShow checks this flag.
        vipHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).markRequestVipClicked();
                if (adLoader == null) {
                    return;
                }
                if (adLoader.isLoading()) {
                    loadingUi.setVisibility(View.VISIBLE);
                    return;
                }
                requestVip();
            }
        });
        promotionContainer = findViewById(R.id.live_promotion);
        promotionDot = findViewById(R.id.live_promotion_dot);
        promotionDot.setVisibility(ReceiveAdConfig.getInstance(this).isPromotionDotVisible() ? View.VISIBLE : View.GONE);
        promotionContainer.setOnClickListener(this);
        // requestVipStatus is asynchronous. Its result arrives later through VipStatusNotifier and
        // the VIP receiver, while the guides enqueued here wait in popupQueue.
        setupSyncTip();
        requestVipStatus();
        showLiveToolsGuide();
        loadAccountPhoto();

        // When the promotion is enabled with a positive interval value, a valid ad time shows the
        // normal bubble and fetches the pause image. An expired time shows the expired prompt with
        // now=true, which bypasses the already-shown flag. A zero or negative value shows only the
        // normal bubble. When disabled, the container is hidden, so an enqueued bubble would never
        // pass the visibility check.
        if (ReceiveAdConfig.getInstance(this).isRecvAdEnabled()) {
            promotionContainer.setVisibility(View.VISIBLE);
            if (ReceiveAdConfig.getInstance(this).getAdCheckInterval() > 0) {
                if (AdTimeValidChecker.isAdTimeValid()) {
                    showPromotionGuide(R.string.durec_open_promotion_bubble_text, false);
                    loadLivePauseImage();
                } else {
                    showPromotionGuide(R.string.durec_ytb_promotion_expired_prompt, true);
                }
            } else {
                showPromotionGuide(R.string.durec_open_promotion_bubble_text, false);
            }
        } else {
            promotionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only when the feature flag is on and the region is supported. The app name inside the
     * formatted message becomes a clickable span covering exactly that name.
     */
    private void setupSyncTip() {
        if (FeatureFlags.rushGamingEnabled &&
                CountryUtil.isSupportedRegion(this)) {
            syncTip.setVisibility(View.VISIBLE);
            String rushGamingName = getString(R.string.rush_gaming_app_name);
            String text = getString(R.string.durec_livestream_sync_tip, rushGamingName);
            SpannableString ss = new SpannableString(text);
            int startIndex = text.indexOf(rushGamingName);
            int endIndex = startIndex + rushGamingName.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Launches the app if its package is installed. Otherwise it offers a download
                    // dialog for that package. Either way the click is reported.
                    if (PackageUtils.isAppInstalled(YoutubeCreateLiveActivity.this, "tv.live.gaming.rush")) {
                        PackageUtils.launchApp(YoutubeCreateLiveActivity.this, "tv.live.gaming.rush");
                    } else {
                        String name = getString(R.string.rush_gaming_app_name);
                        String message = getString(R.string.durec_rush_gaming_download_dialog_msg, name, name);
                        new AppDownloadDialog(YoutubeCreateLiveActivity.this)
                                .setMessage(message)
                                .setDownloadTarget("tv.live.gaming.rush", "YoutubeCreateLive")
                                .show();
                    }
                    YoutubeLiveReport.reportFixConfusionTimeClick();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Forces an underline and removes any shadow, so the name reads as a link.
                    ds.setUnderlineText(true);
                    ds.clearShadowLayer();
                }
            }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            syncTip.setText(ss);
            // The link movement method is what lets the ClickableSpan receive taps inside a
            // TextView.
            syncTip.setMovementMethod(LinkMovementMethod.getInstance());
            syncTip.setHighlightColor(getResources().getColor(appstacks.message.R.color.msc_detail_textsize_retry_message));
            YoutubeLiveReport.reportFixConfusionTimeShow();
        } else {
            syncTip.setVisibility(View.GONE);
        }
    }


    /**
     * The cursor is placed after the restored text. getCustomLiveTitle must return non-null here,
     * since its length is read.
     */
    private void restoreTitle() {
        String existed = YouTubeLiveSettings.getInstance(this).getCustomLiveTitle();
        titleInput.setText(existed);
        titleInput.setSelection(existed.length());
    }

    private void restoreDescription() {
        String existed = YouTubeLiveSettings.getInstance(this).getCustomLiveDescription();
        descriptionInput.setText(existed);
    }

    /**
     * The hint also serves as the title when the field is empty (see getLiveTitle). No category,
     * or a category whose description ViewerFilter treats as other viewers, gives the generic
     * "live with app" hint. Any other category gives a hint containing the category title.
     */
    private void updateTitleHint() {
        if (category == null) {
            titleInput.setHint(getString(R.string.durec_live_with_app,
                    getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        } else {
            if (ViewerFilter.isOtherViewers(category.description)) {
                titleInput.setHint(getString(R.string.durec_live_with_app,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
            } else {
                titleInput.setHint(getString(R.string.durec_youtube_live_title_with_game_category_default,
                        category.title,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
            }
            titleInput.requestLayout();
        }
    }

    private void loadAccountPhoto() {
        LoginInfoViewModel loginInfoViewModel = ViewModelProviders.of(this,
                new LoginInfoViewModel.LoginInfoViewModelFactory(AccountLoginManager.getInstance(this)))
                .get(LoginInfoViewModel.class);
        // A non-null login loads the avatar URL circle-cropped, with the default icon as
        // placeholder and on error. A null login shows the default icon directly.
        loginInfoViewModel.observeFirst(this, loginInfoAndToken -> {
            if (loginInfoAndToken != null) {
                ImageLoader.with(YoutubeCreateLiveActivity.this).load(
                        loginInfoAndToken.getAvatarUrl())
                        .circleCrop()
                        .placeholder(R.drawable.durec_live_default_icon_big)
                        .error(R.drawable.durec_live_default_icon_big).into(accountPhoto);
            } else {
                accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
            }
        });
    }

    /**
     * Shown only when both the re-authorize flag and the message robot preference are set.
     * Confirming calls RobotHelper.addRobotModerator: its onFailure callback clears the
     * re-authorize flag, and onError turns the robot off and shows a toast. Declining also turns
     * the robot off and shows the same toast.
     */
    private void showRobotReauthorizeDialog() {
        boolean show = LiveToolsPrefs.getInstance(this).isRobotReauthorize();
        boolean checked = LiveToolsPrefs.getInstance(this).isMessageRobotEnabled();
        if (show && checked) {
            View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
            ImageView icon = (ImageView) view.findViewById(R.id.emoji_icon);
            icon.setImageResource(R.drawable.durec_share_guide_dialog_img);
            view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            TextView message = (TextView) view.findViewById(R.id.emoji_message);
            String robotName = getResources().getString(R.string.durec_recorder_robot_name);
            message.setText(getResources().getString(R.string.durec_message_robot_re_authorize_message, robotName));
            new CustomDialog.DialogBuilder(this)
                    .setTitle(null)
                    .setView(view)
                    .setCancelable(true)
                    .setPositiveButton(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu, (dialog, which) -> {
                        dialog.dismiss();
                        RobotHelper.addRobotModerator(new RobotHelper.RobotCallback() {
                            @Override
                            public void onFailure(String msg) {
                                Logger.i(TAG, "add moderator success!");
                                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this)
                                        .setRobotReauthorize(false);
                            }

                            @Override
                            public void onError(int code) {
                                Logger.i(TAG, "add moderator failed!");
                                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this)
                                        .setMessageRobotEnabled(false);
                                ToastUtils.show(R.string.durec_message_robot_re_authorize_fail);
                            }
                        });
                    }).setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, (dialog, which) -> {
                        LiveToolsPrefs.getInstance(this).setMessageRobotEnabled(false);
                        ToastUtils.show(R.string.durec_message_robot_re_authorize_fail);
                        dialog.dismiss();
            }).create().show();
        }
    }

    /**
     * A one-time guide: the first canShow that runs sets the Ltg preference, and every later check
     * returns false.
     */
    private void showLiveToolsGuide() {
        popupQueue.enqueue(new PopupTask(liveTool, R.string.durec_live_tools_guidance) {
            @Override
            boolean canShow() {
                if (LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isLtgEnabled()) {
                   return false;
                }
                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).enableLtg();
                return true;
            }
        });
    }


    /**
     * The embed guide is enqueued first so it comes ahead of the entrance guide on the same
     * anchor. Both are queued again on every resume and every status broadcast.
     */
    private void showVipGuides() {
        showVipEmbedGuide();
        showVipEntranceGuide();
    }

    /**
     * Eligible only at VIP status 2 (which reportVipClick labels "inReview"), when the embed flag
     * is set and the embed error tip has not been shown. The shown flag is written in show(), not
     * canShow, so a declined check leaves it unset.
     */
    private void showVipEmbedGuide() {
        popupQueue.enqueue(new PopupTask(vipHost, R.string.durec_vip_live_embed_error) {
            @Override
            void show(GuideBubbleWindow dialog) {
                super.show(dialog);
                Logger.d(TAG, "request vip LiveEmbed showed");
                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).setLiveEmbedErrorShown(true);
            }

            @Override
            boolean canShow() {
                int status = LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).getVipStatus();
                boolean inReview = status == 2;
                boolean shown = LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isLiveEmbedErrorShown();
                boolean canShow = inReview && !shown
                        && LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isLiveEmbed();

                return canShow;
            }
        });
    }

    /**
     * Never shows after the VIP entrance was clicked. Otherwise every check first increments a
     * counter and then shows only once isVipToastShownTwice holds. Repeated resumes and broadcasts
     * therefore raise the count until the bubble appears.
     */
    private void showVipEntranceGuide() {
        popupQueue.enqueue(new PopupTask(vipHost,
                appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_Button_Inverse) {
            @Override
            boolean canShow() {
                boolean shown = LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isRequestVipClicked();
                if (shown) {
                   return false;
                }
                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).increaseVipToastCheckCount();

                boolean meetLimits = LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isVipToastShownTwice();
                if (!meetLimits) {
                    return false;
                }
                Logger.d(TAG, "request vip Guide showed");
                return true;
            }
        });
    }

    /**
     * Shown at most once: the first eligible check sets the grant-failed flag.
     */
    private void showVipRejectedGuide() {
        popupQueue.enqueue(new PopupTask(vipHost,
                appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_DropDownItem) {
            @Override
            boolean canShow() {
                boolean shown = LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isVipGrantFailedTipsShown();
                if (shown) {
                    return false;
                }
                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).setVipGrantFailedTipsShown(true);
                return true;
            }
        });
    }

    /**
     * Anchored to the verified indicator rather than vipHost, and shown at most once through the
     * granted-tips flag.
     */
    private void showVipVerifiedGuide() {
        popupQueue.enqueue(new PopupTask(vipIndicator,
                appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_PopupMenu_Header) {
            @Override
            boolean canShow() {
                boolean shown = LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isVipGrantedTipsShown();
                if (shown) {
                    return false;
                }
                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).markVipGrantedTipsShown();
                return true;
            }
        });
    }

    /**
     * With now=false the bubble shows only if the ad flag is unset. With now=true it shows
     * regardless. Both paths set the flag when they show.
     */
    private void showPromotionGuide(int textRes, boolean now) {
        popupQueue.enqueue(new PopupTask(promotionContainer, textRes) {
            @Override
            boolean canShow() {
                boolean shown = AdPrefs.getInstance(YoutubeCreateLiveActivity.this).isAdFlagSet();
                if (shown && !now) {
                   return false;
                }
                AdPrefs.getInstance(YoutubeCreateLiveActivity.this).setAdFlagSet();
                return true;
            }
        });
    }

    /**
     * Needs an active promotion, a positive value from getAdCheckInterval (used here as the ad id)
     * and a non-empty category. The observer removes itself on its first callback, so it acts
     * once. It downloads the image of the first record whose id matches, whose source is
     * LIVE_PAUSE and which is settled.
     */
    private void loadLivePauseImage() {
        if (!ReceiveAdConfig.getInstance(this).isPromotionActive()) {
            return;
        }
        final long adId = ReceiveAdConfig.getInstance(this).getAdCheckInterval();
        final String placementId = ReceiveAdConfig.getInstance(this).getAdCategory();
        if (adId <= 0 || TextUtils.isEmpty(placementId)) {
            return;
        }
        final LiveData<List<RewardResponse.RewardDetail>> liveData =
                TimeShowRepository.getInstance().loadMergedAdRecords(adId, placementId);
        liveData.observeForever(new Observer<List<RewardResponse.RewardDetail>>() {
            @Override
            public void onChanged(List<RewardResponse.RewardDetail> data) {
                liveData.removeObserver(this);
                if (data == null || data.isEmpty()) {
                    return;
                }
                for (RewardResponse.RewardDetail detail : data) {
                    if (detail.id == adId && "LIVE_PAUSE".equals(detail.source) && detail.settled) {
                        downloadLivePauseImage(adId, detail.imageUrl);
                        return;
                    }
                }
            }
        });
    }

    /**
     * The file lives under a generic directory named after the ad id, with a name from md5Name of
     * the URL, so the same URL maps to the same file. An existing file is reused without
     * downloading.
     */
    private void downloadLivePauseImage(long adId, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String dir = RecordingPaths.GenericPaths.getGenericDir("/.ReceiveAd" + File.separator +
                adId);
        String file = AdVideoDownloader.md5Name(url, ".adimg");
        String filePath = dir + File.separator + file;
        if (FileHelper.fileExists(filePath)) {
            Logger.i(TAG, "live pause image exist : " + dir);
            liveManager.setBroadcastUrl(filePath);
        } else {
            DownloadTask task = new DownloadTask(filePath, url, TAG, new AudioDownloadRequest.DownloadListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int progress) {
                    Logger.d(TAG, "onProgressUpdate = " + progress);
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onSuccess(String path) {
                    Logger.d(TAG, "onDownloadSuccess = " + path);
                    // The broadcast info gets the downloaded path, the same as in the cached-file
                    // branch.
                    liveManager.setBroadcastUrl(path);
                    ReceiveAdReport.reportDownloadSuccess(
                            ReceiveAdConfig.getInstance(YoutubeCreateLiveActivity.this).getAdCategory());
                }

                @Override
                public void onFailure(String error) {
                    Logger.d(TAG, "onDownloadFailed = " + error);
                    ReceiveAdReport.reportDownloadFail("live", adId,
                            ReceiveAdConfig.getInstance(YoutubeCreateLiveActivity.this).getAdCategory(), error);
                }
            });
            // With Volley's DefaultRetryPolicy, a 20 s initial timeout, 3 retries and a 1.0
            // multiplier give up to four attempts, each timeout doubling: 20 s, 40 s, 80 s, 160 s.
            task.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20 * 1000, 3, 1.0F));
            // The task carries TAG, so onDestroy's cancelAll(TAG) cancels it if it is still
            // running.
            task.start();
            ReceiveAdReport.reportDownloadStart(ReceiveAdConfig.getInstance(this).getAdCategory());
        }
    }

    /**
     * Casts the picker's result to a playlist item and updates the label, icon and title hint,
     * then persists it so onCreate can restore it next time.
     */
    private LiveSearchDialog.ResultCallback categoryListener = (Object result) -> {
        Playlist.PlaylistItem item = (Playlist.PlaylistItem) result;
        category = item;
        categoryText.setText(item.title);
        categorySelector.setImageResource(category == null ? R.drawable.durec_live_list_select_dir_icon
                : R.drawable.durec_live_category_delete_icon);
        updateTitleHint();
        YouTubeLiveSettings.getInstance(this).setLiveCredentials(item);
    };

    /**
     * Shows the chosen label and saves the privacy value that later opens the dialog as its
     * default.
     */
    private PrivacyDialogBuilder.DialogItemClickListener targetListener =
            (View view, int id, PrivacyDialogBuilder.SelectedItem item) -> {
        targetText.setText(item.text);
        accountHelper.saveSetting(item.privacy);
    };

    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only LIVE_AUTH results from the two sources named here are handled. A success
            // retries the whole start through checkNetworkAndStart. A failure shows a toast,
            // clears live and startFailed, sets the prompt as the status and re-renders at once.
            if (TextUtils.equals(intent.getAction(), "LIVE_AUTH")) {
                String source = intent.getStringExtra("from");
                Logger.i(TAG, "action_live_auth:" + source);
                if (TextUtils.equals(source, "live_stream_create") ||
                        TextUtils.equals(source, "avatar_manager")) {
                    boolean result = intent.getBooleanExtra("auth_result", false);
                    Logger.i(TAG, "LiveStreamManager, action_live_auth:" + result);
                    if (result) {
                        checkNetworkAndStart();
                    } else {
                        Logger.i(TAG, "onLiveAuthFailed");
                        String platform = getString(
                                appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
                        ToastUtils.show(getString(R.string.durec_obtail_permission_prompt, platform, platform));
                        startFailed = false;
                        live = false;
                        statusMessage = getString(R.string.durec_obtail_permission_prompt, platform, platform);
                        updateUi();
                    }
                }
            }
        }
    };

    /**
     * Example: with a 30-character suffix the limit is 5000 − (2 + 30) = 4968.
     */
    private int getMaxDescriptionLength() {
        int maxCount = 5000;
        maxCount = maxCount - ("\n\n" + titleSuffix).length();
        return maxCount;
    }

    /**
     * With no network it only shows a toast. Network type 4 first asks for confirmation through a
     * dialog and reports it. Any other type starts directly.
     */
    private void checkNetworkAndStart() {
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLong(appstacks.message.R.string.Widget_Design_CollapsingToolbar);
            return;
        }
        if (NetworkUtils.getNetworkType(this) == 4) {
            showMobileNetworkDialog(YoutubeCreateLiveActivity.this);
            LiveReport.reportLiveNoWifi("YouTube");
        } else {
            startLive();
        }
    }

    /**
     * Confirming starts the stream and reports it. Cancelling only dismisses and reports. Being
     * cancelable, a back press dismisses without starting.
     */
    private void showMobileNetworkDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView icon = (ImageView) view.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_delete_dialog_icon);
        TextView message = (TextView) view.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_use_mobile_network_with_live_stream);
        new CustomDialog.DialogBuilder(context)
                .setView(view)
                .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLive();
                        dialog.dismiss();
                        LiveReport.reportLiveNoWifiOk("YouTube");
                    }
                })
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LiveReport.reportLiveNoWifiCancel("YouTube");
                    }
                })
                .setCancelable(true)
                .show();
    }


    /**
     * Returns without effect if YouTube is no longer the selected platform. A stored user id first
     * connects the chat service. It sets live=true and the connecting status before the controller
     * starts, and the state observer renders that. The settings pass through setThumbnailUrl
     * (resolution) and setLiveId (latency). The category id is set only when one is chosen.
     */
    private void startLive() {
        if (!isYoutubeSelected()) {
            return;
        }
        String customCode = LiveToolsPrefs.getInstance(this).getUserId();
        if (!TextUtils.isEmpty(customCode)) {
            ChatServiceManager.getInstance().connect(
                    LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).getUserId(), null);

        }
        String title = getLiveTitle();
        // The final description reads as a hashtag line, then the user text, VIP notes and
        // promotion text, then the suffix.
        String description = appendTags(getLiveDescription());
        Logger.i(TAG, "Start live:" + title + " \n desc:" + description);
        startFailed = false;
        live = true;
        statusMessage = getString(appstacks.message.R.string.Theme_AppCompat_CompactMenu);
        liveManager.setTitle(title);
        liveManager.setDescription(description);
        String resolution = YouTubeLiveSettings.getInstance(this).getLiveResolution();
        Logger.i(TAG, "resolution:" + resolution);
        liveManager.setThumbnailUrl(resolution);
        String latency = new YoutubeLatencySettings(this).getCurrentLatency();
        Logger.i(TAG, "latency preference:" + latency);
        liveManager.setLiveId(latency);
        if (category != null) {
            liveManager.setCategoryId(category.id);
        }
        liveController.startLive(this);
    }

    // Prefixes the description with one hashtag per tag.
    private String appendTags(String description) {
        // Example: tags ["Game Play", ""] plus "live" give "#GamePlay #live \n" before the
        // description. Empty tags are skipped.
        StringBuilder sb = new StringBuilder();
        List<String> tags = TagBuilder.buildTags(this);
        // "live" is added to the list TagBuilder returned, so it always becomes the last hashtag.
        tags.add("live");
        try {
            for (String tag : tags) {
                if (!TextUtils.isEmpty(tag)) {
                    // The pattern matches every whitespace run, so all spaces, tabs and newlines
                    // inside a tag are removed.
                    sb.append("#").append(tag.replaceAll("\\s*", "")).append(" ");
                }
            }
            sb.append("\n");
        } catch (Exception e) {
        }
        sb.append(description);
        return sb.toString();
    }

    /**
     * Leading and trailing spaces are trimmed, and an empty result falls back to the current hint.
     */
    private String getLiveTitle() {
        String title = titleInput.getText().toString().trim();
        return TextUtils.isEmpty(title) ? titleInput.getHint().toString() : title;
    }

    /**
     * Parts are joined with a blank line, and the separator is skipped while the text is still
     * empty. Example: empty user text, VIP notes on and promotion active give notes + "\n\n" +
     * promotion + "\n\n" + suffix. The notes string is formatted even when notes are off.
     */
    private String getLiveDescription() {
        String text = descriptionInput.getText().toString();

        boolean showVipNotes = LiveToolsPrefs.getInstance(this).isVipNotesEnabled();
        String vipNotes = getString(appstacks.message.R.string.Base_V28_Theme_AppCompat_Light,
                LiveToolsPrefs.getInstance(this).getVipNotes());
        if (showVipNotes) {
            if (TextUtils.isEmpty(text)) {
                text = vipNotes;
            } else {
                text += "\n\n" + vipNotes;
            }
        }
        if (ReceiveAdConfig.getInstance(this).isPromotionActive()) {
            String rewarded = ReceiveAdConfig.getInstance(this).getRecvDescription();
            if (TextUtils.isEmpty(text)) {
                text = rewarded;
            } else {
                text += "\n\n" + rewarded;
            }
        }
        if (TextUtils.isEmpty(text)) {
            text = titleSuffix;
        } else {
            text = text + "\n\n" + titleSuffix;
        }
        return text;
    }

    /**
     * While live, controls become INVISIBLE, so the layout keeps its space, and inputs are
     * disabled while the spinner runs. Otherwise the controls return, the promotion and vipHost
     * follow their current settings, the spinner stops and the bubble queue resumes. The status
     * text and button label are then set from the shared fields.
     */
    private void updateUi() {
        if (live) {
            liveSettings.setVisibility(View.INVISIBLE);
            liveTool.setVisibility(View.INVISIBLE);
            vipHost.setVisibility(View.INVISIBLE);
            promotionContainer.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            titleInput.setEnabled(false);
            descriptionInput.setEnabled(false);
            targetContainer.setEnabled(false);
            categoryContainer.setEnabled(false);
            categorySelector.setEnabled(false);
            startLoadingAnimation();
        } else {
            startButton.setVisibility(View.VISIBLE);
            liveSettings.setVisibility(View.VISIBLE);
            liveTool.setVisibility(View.VISIBLE);
            boolean showAd = ReceiveAdConfig.getInstance(this).isRecvAdEnabled();
            promotionContainer.setVisibility(showAd ? View.VISIBLE : View.GONE);
            boolean showVip = LiveToolsPrefs.getInstance(this).isVipGranted();
            vipHost.setVisibility(showVip ? View.GONE : View.VISIBLE);
            titleInput.setEnabled(true);
            descriptionInput.setEnabled(true);
            targetContainer.setEnabled(true);
            categoryContainer.setEnabled(true);
            categorySelector.setEnabled(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
            popupQueue.showNext();
        }
        String text = statusMessage;
        if (!TextUtils.isEmpty(text)) {
            statusText.setText(text);
        } else {
            statusText.setText("");
        }
        int textId = startFailed ? appstacks.message.R.string.TextAppearance_AppCompat_Widget_Switch :
                appstacks.message.R.string.TextAppearance_Design_Error;
        // isShown is false while the button or any ancestor is hidden, so the label is left
        // unchanged while live.
        if (startButton.isShown()) {
            startButton.setText(textId);
        }
    }

    public void startLoadingAnimation() {
        // One counter-clockwise turn about the view's centre every 500 ms, repeated forever at
        // constant speed. Any earlier animation is cleared first so the spin restarts cleanly.
        RotateAnimation rotate = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        loadingView.clearAnimation();
        loadingView.startAnimation(rotate);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * True after a failed attempt. It switches the start button label and makes the next start
     * click count as a retry.
     */
    private boolean startFailed = false;
    /**
     * Text shown under the form by updateUi. Null or empty clears it.
     */
    private String statusMessage = null;
    /**
     * Set by startLive and cleared by the state observer, the auth failure path and
     * onActivityResult. It hides the form controls and holds back guide bubbles.
     */
    private boolean live = false;
    private boolean reLogin;

    @Override
    public void onClick(View v) {
        // A start is refused with a toast while AppConfig.recording is set. Otherwise the click
        // goes through the same network check as the auth retry.
        if (v == startButton) {
            if (startFailed) {
                LiveReport.reportLiveRetry("YouTube");
            } else {
                LiveReport.reportLiveStartClick("YouTube");
                ReportEvents.reportSuccess("youtube_live_create");
            }
            if (AppConfig.recording) {
                ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SeekBar);
            } else {
                checkNetworkAndStart();
            }
        } else if (v == liveSettings) {
            liveSettingsDot.setVisibility(View.GONE);
            RedHotSettings.clearNewTopicBadge();
            YoutubeLiveSettingActivity.start(this);
            LiveReport.reportLiveSettings("YouTube");
        } else if (v == closeButton) {
            onCloseClicked();
        } else if (v == targetContainer) {
            // The privacy dialog opens on the saved value, and targetListener handles the pick.
            PrivacyDialogBuilder dialog = new PrivacyDialogBuilder(this);
            dialog.setTitleResId(R.string.durec_live_status)
                    .setDefaultValue(accountHelper.getSavedSetting()).setItemClickListener(targetListener);
            dialog.show();
            LiveReport.reportLivePrivacyChange();
        } else if (v == categoryContainer) {
            YouTubeActivityPlatform dialog = new YouTubeActivityPlatform(this);
            dialog.setResultCallback(categoryListener);
            dialog.show();
            YoutubeLiveReport.reportGameCategoryClick("youtube");
        } else if (v == categorySelector) {
            // The selector toggles: a chosen category is cleared and un-persisted. With none
            // chosen, performClick routes the tap into the categoryContainer branch to open the
            // picker.
            if (category != null) {
                category = null;
                categoryText.setText(getString(R.string.durec_live_choose_category));
                // Category is null at this point, so this always picks the select icon.
                categorySelector.setImageResource(category == null ? R.drawable.durec_live_list_select_dir_icon
                        : R.drawable.durec_live_category_delete_icon);
                updateTitleHint();
                YouTubeLiveSettings.getInstance(this).setLiveCredentials(null);
            } else {
                categoryContainer.performClick();
            }
        } else if (v == liveTool) {
            YoutubeLiveToolActivity.start(this);
            liveToolDot.setVisibility(View.GONE);
            RedHotSettings.clearNewSportBadge();
            LiveToolsReporter.reportCreateLiveToolsClick();
        } else if (v == promotionContainer) {
            // Hides the promotion dot and stores that it is hidden, so it stays hidden on later
            // visits.
            promotionDot.setVisibility(View.GONE);
            ReceiveAdConfig.getInstance(this).setPromotionDotVisible(false);
            SettingChangeNotifier.getInstance().setEnabled(false);
            ReceiveADDetailActivity.start(this);
            ReceiveAdReport.reportPromotionClick(ReceiveAdConfig.getInstance(this).isPromotionActive(), "live");
        }
    }

    /**
     * Already granted gives only a toast. Otherwise the click is reported with the current status
     * and opens the request screen if the guide was applied, or the guide screen with apply if
     * not.
     */
    private void requestVip() {
        if (LiveToolsPrefs.getInstance(this).isVipGranted()) {
            ToastUtils.show(R.string.durec_vip_gained);
            return;
        }
        reportVipClick(LiveToolsPrefs.getInstance(this).getVipStatus());
        if (LiveToolsPrefs.getInstance(this).isVipGuideApplied()) {
            RequestVipActivity.start(this);
        } else {
            RequestVipGuideActivity.startWithApply(this);
        }
    }

    /**
     * Maps status 2, 3 and 4 to the labels shown. Every other value, including the receiver's
     * default of 1, reports "initial".
     */
    private void reportVipClick(int status) {
        String txt;
        switch (status) {
            case 2:
                txt = "inReview";
                break;
            case 3:
                txt = "verified";
                break;
            case 4:
                txt = "rejected";
                break;
            default:
                txt = "initial";
                break;
        }
        LiveReport.reportVeriEnterClick(txt);
    }

    /**
     * A visible start button means no start is under way, so the whole live session is stopped
     * through LiveController. Otherwise only the pending start is stopped and the status is
     * cleared. The back button takes the same path.
     */
    private void onCloseClicked() {
        LiveReport.reportLiveTitleClose("YouTube", !liveController.isStopped());
        if (startButton.getVisibility() == View.VISIBLE) {
            LiveController.stop(this);
        } else {
            statusMessage = null;
            liveController.stopLive();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
        if (reLogin) {
            requestVipStatus();
            titleInput.setText("");
            descriptionInput.setText("");
            statusText.setText("");
            startButton.setText(appstacks.message.R.string.TextAppearance_Design_Error);
            targetText.setText(PrivacyLabels.getPrivacyLabel(this,
                    accountHelper.getSavedSetting()));
            category = YouTubeLiveSettings.getInstance(this).getLiveCredentials();
            categoryText.setText(category == null ? getString(R.string.durec_live_search_category) :
                    category.title);
            categorySelector.setImageResource(category == null ? R.drawable.durec_live_list_select_dir_icon
                    : R.drawable.durec_live_category_delete_icon);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        liveController.addLiveListener(liveListener);
        liveController.addCallback(connectListener);
        liveController.setListener(stateListener);
        LiveStateHolder.addObserver(liveStateObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerVipStatusReceiver();
        if (!isYoutubeSelected()) {
            Logger.i(TAG, "Current platform is not youtube, quit!");
            finish();
        }
        showRobotAvailableToast();
    }

    /**
     * A one-time toast: the preference is cleared right after it shows.
     */
    private void showRobotAvailableToast() {
        if (LiveToolsPrefs.getInstance(this).isRcyffEnabled()) {
            ToastUtils.show(R.string.durec_robot_available_toast);
            LiveToolsPrefs.getInstance(this).setRcyffEnabled(false);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterVipStatusReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterAuthReceiver();
        liveController.removeLiveListener(liveListener);
        liveController.removeCallback(connectListener);
        liveController.setListener(null);
        LiveStateHolder.removeObserver(liveStateObserver);
        if (popupQueue != null) {
            popupQueue.release();
        }
        RequestQueueHolder.getRequestQueue(getApplicationContext()).cancelAll(TAG);
    }


    /**
     * This is where callback state becomes visible: null or STOPPED clears live, and every change
     * re-renders through updateUi.
     */
    Observer<LiveStreamer.State> liveStateObserver = (LiveStreamer.State state) -> {
        if (state == null || state == LiveStreamer.State.STOPPED) {
            live = false;
        }
        updateUi();
    };

    LiveStreamer.PrepareListener stateListener = new LiveStreamer.PrepareListener() {
        @Override
        public void onPrepared() {
        }

        // Marks the attempt failed with the permission tip. It does not re-render; the next state
        // change does.
        @Override
        public void onCanceled() {
            startFailed = true;
            statusMessage = getString(R.string.durec_no_permission_tip);
        }
    };

    LiveStreamer.LiveCallback connectListener = new LiveStreamer.LiveCallback() {
        @Override
        public void onStart() {
            statusMessage = getString(R.string.durec_success_to_connected_youtube);
            String title = titleInput.getText().toString();
            String desc = descriptionInput.getText().toString();
            YouTubeLiveSettings.getInstance(YoutubeCreateLiveActivity.this).setCustomLiveTitle(title);
            YouTubeLiveSettings.getInstance(YoutubeCreateLiveActivity.this).setCustomLiveDescription(desc);
            finish();
        }

        @Override
        public void onFinish(String msg) {
            Logger.i(TAG, "onConnectServerFailed");
            startFailed = true;
            statusMessage = getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);
        }

        @Override
        public void onEncodeError(Exception e) {
            startFailed = true;
            statusMessage = getString(R.string.durec_live_stream_encode_error);
        }
    };

    YoutubeLiveController.LiveListener liveListener = new YoutubeLiveController.LiveListener() {
        // Each outcome sets statusMessage and startFailed, and none of them touches live;
        // rendering waits for the state observer. Failure paths set startFailed=true, while ended,
        // paused, failed and intent reset it to false.
        @Override
        public void onLiveReady() {
            // Passes this same listener on to YoutubeLiveCallbacks.
            YoutubeLiveCallbacks.register(this);
        }

        @Override
        public void onLiveResumed() {
            String text = getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);
            // Shows the repair dialog and reports the failure. The extra report fires only once,
            // since the isTra flag is cleared as it is sent.
            YoutubeDialogs.showConnectFailedRepair(YoutubeCreateLiveActivity.this);
            LiveToolsReporter.reportRepairStartLiveFail();
            if (LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isTra()) {
                LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).setTra(false);
                LiveToolsReporter.reportCreateFailDialogShow();
            }
            statusMessage = text;
            ToastUtils.showLong(statusMessage);
            Logger.i(TAG, "failed to live start");
            startFailed = true;
        }

        @Override
        public void onLiveStopped() {
            statusMessage = getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);
            ToastUtils.show(statusMessage);
            startFailed = true;
        }

        @Override
        public void onLiveCleared() {
            statusMessage = getString(R.string.durec_live_enabled__by_youtube_reason);
            ToastUtils.show(statusMessage);
            Logger.i(TAG, "failed to live start");
            startFailed = true;
        }

        @Override
        public void onLiveEnded() {
            YoutubeDialogs.showLiveGuideDialog(YoutubeCreateLiveActivity.this);
            statusMessage = null;
            startFailed = false;
        }

        @Override
        public void onLivePaused() {
            statusMessage = null;
            ToastUtils.show(R.string.durec_live_enabled__by_youtube_reason);
            startFailed = false;
        }

        @Override
        public void onLiveUrl(String msg) {
            // A null or empty message falls back to the generic failure text. onLiveMessage below
            // checks only null, so an empty message stays empty.
            String text = TextUtils.isEmpty(msg)
                    ? getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem)
                    : msg;
            statusMessage = text;
            ToastUtils.showLong(statusMessage);
            startFailed = true;
        }

        @Override
        public void onLiveTitle(String msg) {
            String text = TextUtils.isEmpty(msg)
                    ? getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem)
                    : msg;
            statusMessage = text;
            ToastUtils.showLong(statusMessage);
            startFailed = true;
        }

        @Override
        public void onLiveStatus(String msg) {
            // Opens the verification dialog and reports an account error. The caller's message
            // becomes the status.
            YoutubeDialogs.showNeedVerifiedDialog(YoutubeCreateLiveActivity.this);
            LiveReport.reportYoutubeStartFailed("account_error");
            statusMessage = msg;
            startFailed = true;
        }

        @Override
        public void onLiveIntent(Intent intent) {
            // The authorization screen is tagged "live_stream_create". Its result returns through
            // authReceiver, which retries the start on success.
            YoutubeAuthorizationActivity.start(YoutubeCreateLiveActivity.this, intent, "live_stream_create");
            statusMessage = null;
            startFailed = false;
        }

        @Override
        public void onLiveFailed() {
            ToastUtils.show(appstacks.message.R.string.Base_Widget_AppCompat_ActionButton_CloseMode);
            statusMessage = null;
            startFailed = false;
        }

        @Override
        public void onLiveMessage(String msg) {
            String text = msg == null
                    ? getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem)
                    : msg;
            statusMessage = text;
            ToastUtils.showLong(statusMessage);
            Logger.i(TAG, "failed to live start");
            startFailed = true;
        }
    };

    /**
     * Listens only through LocalBroadcastManager, so only broadcasts sent inside this app arrive.
     */
    private void registerAuthReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LIVE_AUTH");
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, intentFilter);
    }

    private void unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
    }

    @Override
    public void onBackPressed() {
        onCloseClicked();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode  == 1) {
                startFailed = false;
                live = false;
                statusMessage = null;
                updateUi();
                LiveReport.reportLiveVerificationSuccess();
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "create live";
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    /**
     * Removes every < and >. Example: "a<b>c" becomes "abc". The pattern is compiled anew on each
     * call.
     */
    public static String sanitizeTitle(String title) {
        Pattern p = Pattern.compile("[<>]");
        Matcher m = p.matcher(title);
        return m.replaceAll("");
    }

    /**
     * Shown when VIP is granted. Its click is only reported.
     */
    private View vipIndicator;
    /**
     * Entry point for requesting VIP. Hidden once VIP is granted, and left alone while live.
     */
    private View vipHost;

    private BroadcastReceiver vipStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both status extras default to 1. A move from 2 to 4 queues the rejected tip, and a
            // current status of 3 queues the verified tip. The indicator's final visibility always
            // comes from the stored grant, so status 3 with no stored grant briefly shows it and
            // then hides it again.
            int curStatus = intent.getIntExtra("status", 1);
            int oldStatus = intent.getIntExtra("status_old", 1);
            if (oldStatus == 2 && curStatus == 4) {
                showVipRejectedGuide();
            } else if (curStatus == 3) {
                vipIndicator.setVisibility(View.VISIBLE);
                showVipVerifiedGuide();
            }
            boolean vipStatus = LiveToolsPrefs.getInstance(YoutubeCreateLiveActivity.this).isVipGranted();
            if (!live) {
                vipHost.setVisibility(vipStatus ? View.GONE : View.VISIBLE);
            }

            showVipGuides();

            vipIndicator.setVisibility(vipStatus ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Besides registering, it refreshes the VIP views and guides at once, as the receiver does. A
     * granted status also queues the verified tip, which its flag limits to one showing.
     */
    private void registerVipStatusReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(vipStatusReceiver,
                new IntentFilter("com.dorvito.capturefree.recorder.action.VIP_REQUEST_STATUS_CHANGED"));
        boolean vipStatus = LiveToolsPrefs.getInstance(this).isVipGranted();
        if (!live) {
            vipHost.setVisibility(vipStatus ? View.GONE : View.VISIBLE);
        }
        showVipGuides();
        vipIndicator.setVisibility(vipStatus ? View.VISIBLE : View.GONE);
        if (vipStatus) {
            showVipVerifiedGuide();
        }
    }

    private void unregisterVipStatusReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vipStatusReceiver);
    }
}
