/*
 * Shows one YouTube live stream or recorded video in an embedded player, with channel info,
 * subscribe and donate controls, and either live chat or playback comments below it. onCreate
 * parses the launch bundle and finishes if YouTube is missing. It then wires the player, views,
 * network monitor, keyboard detector, local broadcast receivers and rotation observer in that
 * order. Network callbacks set needsInitialPlay, which onResume uses to reload the video.
 * Subscription state lives in liveInfo.channel and is redrawn through updateSubscribeButton.
 * Orientation changes flow through onConfigurationChanged into PanelStateController and
 * applyFullscreen, and play time gathered from player state changes is reported in onDestroy.
 */
package com.dorvito.screen.recorder.main.videos.live.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeStreamStore;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.misc.AppConfig;
import com.dorvito.screen.recorder.main.misc.GlobalFloatWindowManager;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.live.SoftKeyboardDetector;
import com.dorvito.screen.recorder.main.videos.live.analytics.LiveFeedReporter;
import com.dorvito.screen.recorder.main.videos.live.channel.ChannelVideosActivity;
import com.dorvito.screen.recorder.main.videos.live.channel.DonateInfoLoader;
import com.dorvito.screen.recorder.main.videos.live.channel.donate.DonateWebActivity;
import com.dorvito.screen.recorder.main.videos.live.detail.monitor.LiveStatusChecker;
import com.dorvito.screen.recorder.main.videos.live.detail.monitor.OrientationMonitor;
import com.dorvito.screen.recorder.main.videos.live.detail.monitor.RotationObserver;
import com.dorvito.screen.recorder.main.videos.live.detail.monitor.SubGuideTimer;
import com.dorvito.screen.recorder.main.videos.live.detail.monitor.SubscribeDialogs;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatListener;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.model.ChatPresenter;
import com.dorvito.screen.recorder.main.videos.live.detail.chat.ui.ChatView;
import com.dorvito.screen.recorder.main.videos.live.detail.comment.PlaybackCommentView;
import com.dorvito.screen.recorder.main.videos.live.model.DonateInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.main.videos.live.player.youtube.LiveController;
import com.dorvito.screen.recorder.main.videos.live.player.youtube.YouTubeLivePlayer;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.main.videos.youtube.activity.BaseYouTubeActivity;
import com.dorvito.screen.recorder.main.videos.youtube.network.NetworkChangeListener;
import com.dorvito.screen.recorder.main.videos.youtube.player.BaseYouTubePlayer;
import com.dorvito.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnClickListener so a single onClick dispatches every page button by comparing view
 * identity.
 */
public class LiveDetailActivity extends BaseYouTubeActivity implements View.OnClickListener {

    /**
     * Compared with the hundreds digit of the channel's userIdentity in isSuccessCode.
     */
    private static final int SUCCESS_CODE = 2;
    private static final String TAG = "lda";
    YouTubeLivePlayer player;
    ChatView chatView;

    private View rootView;
    private RelativeLayout contentPanel;
    private View retryLayout, refreshButton;
    private FrameLayout chatCommentPanel;
    private TextView viewerCountText;
    private ImageView shareButton;

    private FrameLayout subscribeLayout;
    private TextView subscriberCountText;
    private TextView subscribeButton;
    private ProgressBar subscribeLoading;
    private ImageView authorImage;
    private View donateButton;

    private FrameLayout editPanel;
    private EditText commentEditText;
    private View sendButton;
    private View sendLoading;

    /**
     * Parsed from the launch bundle; its channel object is changed in place as subscription,
     * subscriber count, donate and live-status results arrive.
     */
    private LiveVideoInfo liveInfo;
    private NetworkChangeListener networkMonitor;
    /**
     * Set by the network, dialog and play paths; onResume reloads the video only while this is
     * true, the user has not paused, and playback has not completed.
     */
    private boolean needsInitialPlay;

    private ChatPresenter chatManager;
    private ChatListener chatListener;

    private CustomDialog mobileNetworkDialog;
    /**
     * Lets a later switch to Wi-Fi dismiss the mobile-data dialog if it is still open.
     */
    private boolean mobileDialogShowing;

    /**
     * True from performSubscribe until a result is applied; while set, login broadcasts are
     * ignored.
     */
    private boolean subscribing;

    /**
     * Position captured by pausePlayback; onVideoLoaded restores it once and then sets it back to
     * 0 so it is not applied again.
     */
    private int savedPositionMs;
    private String subscribeFrom;
    private boolean isFullscreen;

    /**
     * The 'from' extra, -1 when absent; a value of 10 makes tapping the author image finish this
     * screen instead of opening the channel page.
     */
    private int fromSource = -1;
    /**
     * Gates the subscribe guide to the first PLAYING state; firstLoad below gates load-success
     * reporting and is set again by the player's reload button.
     */
    private boolean firstPlay = true;
    /**
     * True between onVideoLoaded and an error, release or onPause; decides whether a play tap
     * toggles playback or needs a full prepare and load.
     */
    private boolean videoLoaded;
    private boolean firstLoad = true;
    private boolean keyboardShown = false;
    boolean chatEnabled;
    private PlaybackCommentView playbackCommentView;
    /**
     * Set while a comment is being sent so the keyboard-hidden callback does not drop the current
     * reply target.
     */
    private boolean replying;
    private SoftKeyboardDetector fullscreenWatcher;
    private LiveStatusChecker liveStatusChecker;
    PanelStateController panelController;
    private Integer lastNetworkType; //上次网络切换的状态，1是wifi，4是mobile，-1是无效网络
    private boolean pausedByUser; // true-用户手动暂停
    private RotationObserver orientationSensor; // 监听屏幕旋转开关
    private OrientationMonitor rotationSensor; // 基于重力方向来判断屏幕的旋转方向

    private boolean rotationEnabled; // 屏幕方向是否跟随重力感应器强制旋转
    private long playStartElapsed = 0; // 播放开始时间
    private long totalPlayedMs = 0; // 在本次页面中播放的总时长，中间暂停不会记录时间。
    private long loadStartTime = -1; // 视频加载计时开始

    private boolean orientationOverridden; // true表示被强制旋转了，false表示跟随了重力感应更新了方向
    private int backPressCount; // 处理半竖屏的情况，来处理返回键事件次数

    /**
     * Counts finished background loads: the subscription check and a successful donate fetch.
     * canShowDonate needs at least 2, e.g. check done (1) plus donate info (2). Reset to 0 before
     * both are rerun.
     */
    private int loadCount = 0;
    private SubGuideTimer subscribeGuideTimer;
    private GuideBubbleWindow subscribeTooltip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_live_goal_circle_style_layout);
        // Start of the load-time measurement, reported once the first live video finishes loading.
        loadStartTime = System.currentTimeMillis();
        // Without a usable launch bundle the screen has nothing to show, so it finishes before any
        // view or listener is set up.
        if (!parseLaunchIntent(getIntent())) {
            finish();
            return;
        }
        // When the YouTube app is missing the video has already been opened by URL, so this screen
        // closes.
        if (!ensureYoutubeInstalled()) {
            finish();
            return;
        }

        // setupPlayer runs first because later steps and their callbacks call into player, e.g.
        // updateDonateState and the network callbacks that prepare, pause or release it.
        setupPlayer();
        bindViews();
        setupNetworkMonitor();
        setupFullscreenWatcher();
        registerReceivers();
        setupOrientationSensor();
    }

    /**
     * Returns false, making onCreate finish, when the intent, its 'bundle' extra, the 'liveInfo'
     * parcelable or that parcelable's channel is missing; start with a null args bundle ends here.
     * Also reads the live-chat setting into chatEnabled.
     */
    private boolean parseLaunchIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        Bundle args = intent.getBundleExtra("bundle");
        if (args == null) {
            return false;
        }
        liveInfo = args.getParcelable("liveInfo");
        if (liveInfo == null || liveInfo.channel == null) {
            return false;
        }
        fromSource = intent.getIntExtra("from", -1);
        if (DebugConfig.enabled) {
            Logger.d(TAG, "mLiveVideoInfo:" + liveInfo + " mFrom:" + fromSource);
        }
        chatEnabled = YouTubeLiveSettings.getInstance(this).isLiveChatEnabled();
        return true;
    }

    /**
     * Checks for the YouTube app by package name; when it is absent, opens the video's watch URL
     * through PackageUtils and returns false.
     */
    private boolean ensureYoutubeInstalled() {
        boolean youtubeInstalled = PackageUtils.isInstalled(this, "com.google.android.youtube");
        if (!youtubeInstalled) {
            String watchUrl = "https://www.youtube.com/watch?v=" + liveInfo.videoId;
            PackageUtils.openUrl(this, watchUrl);
        }
        return youtubeInstalled;
    }

    /**
     * Registers every player callback before the video is first loaded; the player's own comment,
     * subscribe, reload and donate controls call back into this activity's shared state.
     */
    private void setupPlayer() {
        player = findViewById(R.id.live_player);
        // On Flyme ROMs the player builds its own layout params first.
        boolean isFlymeOS = DeviceRomUtils.isFlyme();
        if (isFlymeOS) {
            player.createLayoutParams();
        }

        player.setOnFullscreenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fullscreen is reached by requesting an orientation; the UI switch itself happens
                // when onConfigurationChanged reports the new orientation.
                setOrientationLandscape(!isFullscreen);
                LiveReport.reportFullscreen();
                Logger.d(TAG, "fullscreen click listener:" + isFullscreen);
            }
        });
        player.setOnInitialResultListener(new BaseYouTubePlayer.InitialResultListener() {
            @Override
            public void onInitialResult(YouTubeInitializationResult errorReason) {
                // Any result other than SUCCESS is reported; a null result is reported without a
                // reason and without a toast, a named one shows its name in the toast.
                if (errorReason != YouTubeInitializationResult.SUCCESS) {
                    if (errorReason != null) {
                        String mode = errorReason.name();
                        ToastUtils.show(getString(appstacks.message.R.string.Widget_AppCompat_CompoundButton_RadioButton, mode));
                        LiveReport.reportVideoLoadFail(mode);
                    } else {
                        LiveReport.reportVideoLoadFail(null);
                    }
                }
            }
        });

        player.setOnVideoLoadedListener(new BaseYouTubePlayer.VideoLoadedListener() {
            @Override
            public void onVideoLoaded() {
                LiveFeedReporter.reportShow(liveInfo.videoId, liveInfo.channel.id);
                if (DebugConfig.enabled) {
                    Logger.d(TAG, "video id = " + liveInfo.videoId + " channel id = " + liveInfo.channel
                            .id);
                }
                videoLoaded = true;
                // 切后台前加载过视频时，进度保存在savedPositionMs中，加载后恢复
                if (savedPositionMs > 0 && savedPositionMs < player.getDurationMs()) {
                    // Only a position strictly between 0 and the duration is restored, e.g. 42,000
                    // ms of a 600,000 ms video; playback then resumes or stays paused to match
                    // pausedByUser.
                    player.seekTo(savedPositionMs);
                    savedPositionMs = 0;
                    if (!pausedByUser) {
                        player.play();
                    } else {
                        player.pause();
                    }
                }

                // Reports only the first load after creation or a reload-button press. Load
                // duration is sent just for live streams and loadStartTime becomes -1 so it is
                // sent once, e.g. created at 10,000 and loaded at 11,800 gives 1,800 ms.
                if (firstLoad) {
                    firstLoad = false;
                    LiveReport.reportVideoLoadSuccess();
                    if (liveInfo.isLiving) {
                        if (loadStartTime > 0) {
                            long loadTime = System.currentTimeMillis() -
                                    loadStartTime;
                            LiveReport.reportVideoLoadDuration(loadTime);
                            loadStartTime = -1;
                        }
                    }
                }
            }
        });

        player.setOnVideoErrorListener(new BaseYouTubePlayer.VideoErrorListener() {
            @Override
            public void onVideoError(String reason) {
                // Saves the position via pausePlayback and marks the video unloaded, so the next
                // play tap does a full prepare and load.
                pausePlayback();
                videoLoaded = false;
                LiveReport.reportVideoLoadFail(reason);
            }
        });

        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In fullscreen the player's back button behaves like system back, which first
                // requests portrait (see onBackPressed).
                if (isFullscreen) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });

        player.setOnPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Play button clicked, isPlaying:" + player.isPlaying()
                        + " videoLoaded:" + videoLoaded
                );
                togglePlayPause();
            }
        });

        player.setOnPlayStateChangedListener(new BaseYouTubePlayer.PlayStateListener() {
            @Override
            public void onPlayStateChanged(BaseYouTubePlayer.PlayState state) {
                // The first PLAYING state starts the subscribe guide timer.
                if (state == BaseYouTubePlayer.PlayState.PLAYING) {
                    if (firstPlay) {
                        firstPlay = false;
                        Logger.d(TAG, "play.......");
                        showSubscribeGuide();
                    }
                }

                // Accumulates watched time: PLAYING stamps the start, PAUSED or STOP adds the
                // elapsed span, e.g. 10,000 to 25,000 ms adds 15,000. Resetting the stamp to 0
                // keeps a STOP that follows a PAUSE from adding the span twice.
                if (state == BaseYouTubePlayer.PlayState.PLAYING) {
                    playStartElapsed = SystemClock.elapsedRealtime();
                } else if (state == BaseYouTubePlayer.PlayState.PAUSED || state == BaseYouTubePlayer.PlayState.STOP) {
                    if (playStartElapsed != 0) {
                        totalPlayedMs += SystemClock.elapsedRealtime() - playStartElapsed;
                        playStartElapsed = 0;
                    }
                }

            }
        });

        player.setLiveControllerListener(new LiveController.LiveControllerListener() {
            @Override
            public void onCommentSubmit(EditText editText) {
                // Comment typed in the player's fullscreen controller; offline shows a toast and
                // keeps the text. Otherwise the text is cleared and sent through the chat
                // presenter only if one exists, while the send is reported either way.
                if (!NetworkUtils.isConnected(getBaseContext())) {
                    ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListPopupWindow);
                    return;
                }
                String content = editText.getText().toString().trim();
                editText.setText("");
                if (chatManager != null) {
                    chatManager.sendMessage(LiveDetailActivity.this, content, "player");
                }
                LiveReport.reportCommentSend("player");
                ReportEvents.clickLiveDetailButton("player", liveInfo.isLiving);
            }

            @Override
            public void onSubscribeClick(View v) {
                toggleSubscribe("player");
            }

            @Override
            public void onReloadClick(View v) {
                // Reset so the reload's onVideoLoaded reports load success again.
                firstLoad = true;
                togglePlayPause();
                LiveReport.reportVideoRetry(liveInfo.isLiving ? "live" : "video");
            }

            @Override
            public void onDonateClick(View v) {
                openDonate("player");
            }
        });

        player.setOnControllerVisibilityListener(new DuYouTubePlayer.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean show) {
                // Hiding the controller also hides the subscribe tooltip, which in fullscreen is
                // anchored to a control inside it.
                if (!show) {
                    dismissSubscribeGuide();
                }
            }
        });
        // Passes whether this is live; removeChatView calls it again with false when the stream is
        // found to have ended.
        player.makeUnfocusable(liveInfo.isLiving);
        player.setVideoTitle(liveInfo.videoTitle);
    }

    /**
     * With a loaded video this toggles play and pause and records the choice in pausedByUser;
     * otherwise it prepares the player, loads the video with autoplay and sets needsInitialPlay so
     * onResume also reloads it.
     */
    private void togglePlayPause() {
        if (videoLoaded) {
            if (player.isPlaying()) {
                pausedByUser = true;
                pausePlayback();
            } else {
                pausedByUser = false;
                player.play();
            }
        } else {
            player.setAutoPlay(true);
            player.prepare();
            startPlayback();
            needsInitialPlay = true;
            pausedByUser = false;
        }
    }

    /**
     * Hides float windows 2 and 126, and window 8 unless AppConfig.keepOverlayWindow is set;
     * called when entering fullscreen and from onStart while still fullscreen.
     */
    private void applyScreenFlags() {
        GlobalFloatWindowManager.hide(2);
        if (!AppConfig.keepOverlayWindow) {
            GlobalFloatWindowManager.hide(8);
        }
        // 去掉实时画笔
        GlobalFloatWindowManager.hide(126);
    }

    /**
     * Shows float window 126 with a drag brush and a closed menu, the reverse of its hiding in
     * applyScreenFlags.
     */
    private void openDrawingToolbar() {
        Bundle args = new Bundle();
        args.putBoolean("open_menu", false);
        args.putString("brush_type", "drag");
        GlobalFloatWindowManager.show(this, 126, args);
    }

    /**
     * Follows the actual orientation, since it is called from onConfigurationChanged. It resets
     * backPressCount, toggles the window fullscreen flag and the content panel, mirrors the mode
     * in AppConfig.liveFullscreen, and stops the keyboard detector in fullscreen where the page's
     * edit panel is hidden.
     */
    private void applyFullscreen(boolean fullscreen) {
        backPressCount = 0;
        isFullscreen = fullscreen;
        if (isFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            contentPanel.setVisibility(View.GONE);
            AppConfig.liveFullscreen = true;
            // 全屏，需要去掉实时画笔
            applyScreenFlags();
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            contentPanel.setVisibility(View.VISIBLE);
            AppConfig.liveFullscreen = false;
            // 非全屏，需要添加实时画笔
            if (!DuRecorderModules.allReady()) {
                openDrawingToolbar();
            }
        }

        if (fullscreenWatcher != null) {
            if (isFullscreen) {
                fullscreenWatcher.stop();
            } else {
                fullscreenWatcher.start();
            }
        }
    }

    /**
     * Binds the portrait page, then starts the subscription, subscriber-count and donate loads,
     * and creates PanelStateController last; chat callbacks that use it arrive only after onStart
     * starts the presenter.
     */
    private void bindViews() {
        rootView = findViewById(R.id.live_root);
        contentPanel = findViewById(R.id.live_content_panel);
        chatCommentPanel = findViewById(R.id.live_chat_comment_panel);
        retryLayout = findViewById(R.id.live_retry_layout);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.live_detail_title)).setText(liveInfo.videoTitle);
        viewerCountText = findViewById(R.id.live_detail_number);

        shareButton = findViewById(R.id.live_detail_share_btn);
        shareButton.setOnClickListener(this);

        authorImage = findViewById(R.id.live_detail_author_image);
        View vIcon = findViewById(R.id.live_detail_v);
        // The verified badge is shown when the identity code's hundreds digit is 2 (see
        // isSuccessCode), otherwise it keeps its space but is invisible.
        vIcon.setVisibility(isSuccessCode(liveInfo.channel.userIdentity) ? View.VISIBLE : View.INVISIBLE);
        ImageLoader.with(this).load(liveInfo.channel.avatarUrl).placeholder(R.drawable.durec_live_default_icon_big).error
                (R.drawable.durec_live_default_icon_big).into(authorImage);
        authorImage.setOnClickListener(this);
        ((TextView) findViewById(R.id.live_detail_author_name)).setText(liveInfo.channel.name);
        subscriberCountText = findViewById(R.id.live_detail_author_subscribe_number);
        subscribeButton = findViewById(R.id.live_detail_subscribe_btn);
        subscribeButton.setOnClickListener(this);
        subscribeLayout = findViewById(R.id.live_detail_sub_layout);
        subscribeLoading = findViewById(R.id.live_detail_sub_loading);
        donateButton = findViewById(R.id.live_detail_donate_btn);
        donateButton.setOnClickListener(this);

        editPanel = findViewById(R.id.live_detail_edit_panel);
        commentEditText = (EditText) findViewById(R.id.comment_edittext);
        boolean loggedIn = isYoutubeLoggedIn();
        // Logged-out users get TYPE_NULL input, so tapping the field opens no keyboard and goes
        // through the login in focusCommentInput instead.
        if (!loggedIn) {
            commentEditText.setInputType(InputType.TYPE_NULL);
        }
        // The field holds focus with a hidden cursor until focusCommentInput enables typing.
        commentEditText.requestFocus();
        commentEditText.setCursorVisible(false);
        commentEditText.addTextChangedListener(commentWatcher);
        commentEditText.setOnClickListener(this);
        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action posts the comment the same way as the send button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendComment();
                    return true;
                }
                return false;
            }
        });
        sendButton = findViewById(R.id.comment_send_btn);
        sendButton.setOnClickListener(this);
        sendLoading = findViewById(R.id.comment_send_loading);
        // Offline at startup the content is swapped for the retry layout and input is disabled;
        // retryLoad reverses this.
        if (!NetworkUtils.isConnected(this)) {
            contentPanel.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
            commentEditText.setEnabled(false);
            LiveReport.reportPageLoadFail("No network");
        }

        setupChatMode();
        resetCommentHint();
        checkSubscription();
        loadSubscriberCount();
        loadDonateInfo();
        panelController = new PanelStateController();
        panelController.setChatEnabled(chatEnabled);
        // Without live chat the playback comment list is switched on; playbackCommentView exists
        // only when the video is not live.
        if (!chatEnabled) {
            if (playbackCommentView != null) {
                playbackCommentView.enableComments();
            }
        }
    }

    /**
     * Integer division by 100 keeps the hundreds digit: 250 gives 2 and true, 299 true, 199 gives
     * 1 and false, 300 false.
     */
    private boolean isSuccessCode(int code) {
        return (code / 100) == SUCCESS_CODE;
    }

    /**
     * Live streams get the chat view and recorded videos the playback comment view; removeChatView
     * switches from the first to the second if the stream ends while this screen is open.
     */
    private void setupChatMode() {
        if (liveInfo.isLiving) {
            setupLiveChat();
        } else {
            setupVideoComments();
        }
    }

    /**
     * The chat id comes from liveInfo.extra; when it is empty no presenter is created, the empty
     * state shows and chatEnabled is cleared. The listener built here is attached and the
     * presenter started in onStart.
     */
    private void setupLiveChat() {
        chatView = new ChatView(this);
        chatView.setOnChatItemItemDeleteListener(new ChatView.ItemDeleteListener() {
            @Override
            public void onItemDelete(ChatMessage message) {
                if (chatManager != null) {
                    chatManager.deleteMessage(message);
                }
                LiveReport.reportCommentDelete();
            }
        });
        chatCommentPanel.addView(chatView, new LinearLayout.LayoutParams(-1, -1));
        String chatId = liveInfo.extra;
        if (!TextUtils.isEmpty(chatId)) {
            chatListener = new ChatActionAdapter() {

                private boolean firstUpdate = true;

                @Override
                public void onChatDisabled() {
                    // Callbacks can arrive after destroy or after removeChatView nulled chatView,
                    // so they stop here.
                    if (isDestroyed() || chatView == null) {
                        return;
                    }
                    chatView.showEmpty();
                    panelController.onChatUnavailable();
                    player.setCommentFuncEnabled(false);
                }

                @Override
                public void onMessagesUpdated(LinkedList<ChatMessage> chatMessageList, List<ChatMessage> chatSuperList) {
                    if (isDestroyed() || chatView == null) {
                        return;
                    }
                    // The first update only reports the page as loaded; later updates also push
                    // the second message list to the player and turn its comment control on.
                    if (firstUpdate) {
                        LiveReport.reportPageLoadSuccess();
                        firstUpdate = false;
                    } else {
                        player.setComments(chatSuperList);
                        player.setCommentFuncEnabled(true);
                    }

                    if (chatMessageList.isEmpty()) {
                        if (chatEnabled) {
                            chatView.showEmpty();
                        } else {
                            chatView.showEmpty();
                        }
                    } else {
                        chatView.showMessages(chatMessageList);
                    }
                    // Any update means chat works, so the edit panel or player comment mode is
                    // restored as PanelStateController decides.
                    panelController.onChatAvailable();
                }
            };
            chatManager = new ChatPresenter();
            chatManager.setLiveChatId(chatId);
        } else {
            chatView.showEmpty();
            chatEnabled = false;
        }
    }

    /**
     * Creates the playback comment view once, so a later call from removeChatView does not add a
     * second view or reload comments.
     */
    private void setupVideoComments() {
        if (playbackCommentView == null) {
            playbackCommentView = new PlaybackCommentView(this);
            playbackCommentView.loadComments(liveInfo.videoId);
            playbackCommentView.setOnPlaybackCommentCallback(playbackCommentCallback);
            chatCommentPanel.addView(playbackCommentView, new LinearLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * Gives the content panel a bottom margin the height of the edit panel so the panel does not
     * cover it; returns early when already shown. contentPanel's layout params must be
     * LinearLayout.LayoutParams for the cast.
     */
    private void showEditPanel() {
        if (editPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        editPanel.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentPanel.getLayoutParams();
        lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.durec_live_detail_edit_textview_height);
        contentPanel.setLayoutParams(lp);
    }

    /**
     * Removes the margin added by showEditPanel; returns early when already gone so the layout is
     * not requested again.
     */
    private void hideEditPanel() {
        if (editPanel.getVisibility() == View.GONE) {
            return;
        }
        editPanel.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentPanel.getLayoutParams();
        lp.bottomMargin = 0;
        contentPanel.setLayoutParams(lp);
    }

    /**
     * In fullscreen, comments are typed in the player's controller, which needs focus for that.
     */
    private void enterPlayerCommentMode() {
        player.makeFocusable(true);
    }

    private void exitPlayerCommentMode() {
        player.makeFocusable(false);
    }

    /**
     * Decides where comment input appears from three flags: hasFocus (chat setting), panelVisible
     * (portrait) and active (chat or comments available). The page edit panel shows only when all
     * three hold; player comment mode only when hasFocus and active hold and panelVisible does
     * not, e.g. fullscreen with chat available gives player mode.
     */
    class PanelStateController {
        private boolean hasFocus;
        private boolean panelVisible = true;
        private boolean active = true;

        /**
         * Called from bindViews; false leaves both inputs hidden, since the later callbacks check
         * hasFocus before showing either.
         */
        void setChatEnabled(boolean enabled) {
            hasFocus = enabled;
            if (!hasFocus) {
                hideEditPanel();
                exitPlayerCommentMode();
            }
        }

        void onFullscreen() {
            panelVisible = false;
            hideEditPanel();
            if (hasFocus && active) {
                enterPlayerCommentMode();
            }
        }

        /**
         * Player comment mode always ends in portrait, whatever the flags.
         */
        void onPortrait() {
            panelVisible = true;
            if (hasFocus && active) {
                showEditPanel();
            }
            exitPlayerCommentMode();
        }

        /**
         * Called when the chat presenter reports chat disabled or playback comments fail to load;
         * onChatAvailable sets active again.
         */
        void onChatUnavailable() {
            active = false;
            hideEditPanel();
            exitPlayerCommentMode();
        }

        void onChatAvailable() {
            active = true;
            if (hasFocus) {
                if (panelVisible) {
                    showEditPanel();
                } else {
                    enterPlayerCommentMode();
                }
            }
        }
    }

    /**
     * Restores the default hint after a reply target changed it, or after switching from live to
     * video mode.
     */
    private void resetCommentHint() {
        if (liveInfo.isLiving) {
            commentEditText.setHint(R.string.durec_say_something_to_live);
        } else {
            commentEditText.setHint(R.string.durec_say_something_to_video);
        }
    }

    /**
     * Hides the button until a result arrives. onChecked stores the subscribed state;
     * onUnavailable treats the channel as the user's own, which hides the subscribe layout and
     * donate button and dismisses the guide. Both increment loadCount for canShowDonate.
     */
    private void checkSubscription() {
        subscribeButton.setVisibility(View.GONE);
        subscribeButton.setEnabled(false);
        SubscribeManager.checkSubscription(liveInfo.channel.id, new SubscribeManager.CheckCallback() {
            @Override
            public void onChecked(boolean subscribed) {
                loadCount++;
                liveInfo.channel.subscribeState = subscribed;
                liveInfo.channel.isSelf = false;
                updateSubscribeButton();
                updateDonateState();
            }

            @Override
            public void onUnavailable() {
                loadCount++;
                dismissSubscribeGuide();
                liveInfo.channel.subscribeState = false;
                liveInfo.channel.isSelf = true;
                updateSubscribeButton();
                updateDonateState();
            }
        });
    }

    /**
     * Redraws both subscribe controls from liveInfo.channel: layout hidden for the user's own
     * channel, grey style when subscribed, white when not. It also re-enables the button and ends
     * the spinner, so the result paths of performSubscribe finish here.
     */
    private void updateSubscribeButton() {
        subscribeButton.setEnabled(true);
        if (liveInfo.channel.isSelf) {
            subscribeLayout.setVisibility(View.GONE);
        } else {
            subscribeLayout.setVisibility(View.VISIBLE);
        }
        if (liveInfo.channel.subscribeState) {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.durec_live_detail_subscribe_del_icon), null, null, null);
            subscribeLayout.setBackgroundResource(R.drawable.durec_live_detail_subscribed_btn_bg);
            subscribeButton.setText(appstacks.message.R.string.TextAppearance_MaterialComponents_Body1);
            subscribeButton.setTextColor(Color.parseColor("#888888"));
            subscribeLoading.getIndeterminateDrawable().setColorFilter(
                    (getResources().getColor(R.color.text_light_gray)),
                    PorterDuff.Mode.SRC_IN);
        } else {
            subscribeButton.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.durec_live_detail_subscribe_add_icon), null, null, null);
            subscribeLayout.setBackgroundResource(R.drawable.durec_live_detail_subscribe_btn_bg);
            subscribeButton.setText(appstacks.message.R.string.TextAppearance_Design_Tab);
            subscribeButton.setTextColor(Color.parseColor("#ffffff"));
            subscribeLoading.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(appstacks.message.R.color.msc_item_textsize_cta),
                    PorterDuff.Mode.SRC_IN);
        }
        syncPlayerSubscribeState();
        setSubscribeLoading(false);
    }

    private void syncPlayerSubscribeState() {
        if (player != null) {
            player.setSubscribeVisible(!liveInfo.channel.isSelf);
            player.setSubscribed(liveInfo.channel.subscribeState);
        }
    }

    /**
     * With the sensitive-video setting off the count stays hidden. Otherwise the stream config is
     * fetched on a new thread and applied on the main thread; a null config leaves the count
     * hidden.
     */
    private void loadSubscriberCount() {
        subscriberCountText.setVisibility(View.INVISIBLE);
        boolean sensitive = YouTubeLiveSettings.getInstance(this).isVideoSensitiveEnabled();
        if (!sensitive) {
            liveInfo.channel.subscribeHide = true;
            showSubscriberCount();
            return;
        }
        new Thread(() -> {
            YoutubeReport.reportListQuery("channels", "requestChannelSubStateOnWatch");
            final YouTubeStreamStore.StreamConfig config = YouTubeStreamStore.getStreamConfig(liveInfo.channel.id);
            if (config != null) {
                ThreadUtils.postToMain(() -> {
                    liveInfo.channel.subscribeHide = config.isPublic;
                    liveInfo.channel.subscribeCount = config.startedAt;
                    showSubscriberCount();
                });
            }
        }).start();
    }

    /**
     * Negative counts, e.g. -1 after an unsubscribe from 0, are shown as 0.
     */
    private void showSubscriberCount() {
        if (liveInfo.channel.subscribeHide) {
            subscriberCountText.setVisibility(View.INVISIBLE);
        } else {
            subscriberCountText.setVisibility(View.VISIBLE);
            long count = Math.max(0, liveInfo.channel.subscribeCount);
            subscriberCountText.setText(getString(R.string.durec_number_subscriber, String.valueOf(count)));
        }
    }

    /**
     * Used when a reply target is chosen so the keyboard opens on the focused comment field.
     */
    private void showSoftInput() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sets the soft input state back to hidden after the keyboard closes, undoing showSoftInput.
     */
    private void adjustPanInput() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * The 'page' tags passed below tell these actions apart from the same actions in the player's
     * controls in reports.
     */
    @Override
    public void onClick(View view) {
        if (view == shareButton) {
            shareLive();
        } else if (view == subscribeButton) {
            toggleSubscribe("page");
        } else if (view == sendButton) {
            sendComment();
        } else if (view == commentEditText) {
            focusCommentInput();
        } else if (view == refreshButton) {
            retryLoad();
        } else if (view == authorImage) {
            openChannel();
        } else if (view == donateButton) {
            openDonate("page");
        }

    }

    /**
     * Opens the donate page only when donate info with a non-empty URL was loaded; otherwise the
     * tap does nothing.
     */
    private void openDonate(String place) {
        if (liveInfo.channel.donateInfo != null && !TextUtils.isEmpty(liveInfo.channel.donateInfo.url)) {
            DonateWebActivity.start(this, liveInfo.channel.donateInfo.url, liveInfo.channel.name, "打赏主播页");
            LiveReport.reportDonateWatchClick(place);
        }
    }

    private void openChannel() {
        // A launch with from value 10 finishes this screen instead of opening the channel page.
        if (fromSource == 10) {
            finish();
        } else {
            ChannelVideosActivity.start(this, liveInfo.channel, liveInfo.videoId);
        }
    }

    /**
     * replying is set before the keyboard is hidden so onKeyboardHidden keeps the reply target.
     * Live comments go to the chat presenter and are cleared at once; video comments lock the
     * field and show a spinner until playbackCommentCallback reports the outcome. Blank text sends
     * nothing.
     */
    private void sendComment() {
        if (!NetworkUtils.isConnected(this)) {
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListPopupWindow);
            return;
        }
        replying = true;
        hideKeyboard();
        String content = commentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (liveInfo.isLiving) {
            chatManager.sendMessage(this, content, "page");
            commentEditText.setText("");
        } else {
            sendButton.setVisibility(View.INVISIBLE);
            sendLoading.setVisibility(View.VISIBLE);
            commentEditText.setEnabled(false);
            playbackCommentView.submitText(content);
        }
        LiveReport.reportCommentSend("page");
        ReportEvents.clickLiveDetailButton("page", liveInfo.isLiving);
    }

    /**
     * Offline, shows the toast for whichever action would have run. Logged out, logs in first and
     * runs performSubscribe on success; a login failure with code 1001 or 1005 shows the
     * need-login toast, and any failure is reported for the pending direction.
     */
    private void toggleSubscribe(String from) {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            if (liveInfo.channel.subscribeState) {
                ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Light_ActivityChooserView);
            } else {
                ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListView);
            }
            return;
        }

        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(getApplicationContext());
        if (!loginManager.isLoggedIn()) {
            loginManager.login(new ResultListener() {
                @Override
                public void onComplete() {
                    performSubscribe(from);
                }

                @Override
                public void onFailure(int code, String err) {
                    Logger.d(TAG, "添加删除订阅失败，登录失败");
                    if (code == 1001 || code == 1005) {
                        ToastUtils.showLong(R.string.durec_need_log_in_to_subscribe);
                    }
                    if (liveInfo.channel.subscribeState) {
                        LiveReport.reportUnsubscribeFail();
                    } else {
                        LiveReport.reportSubscribeFail();
                    }
                }
            });
            return;
        }
        performSubscribe(from);
    }

    /**
     * Swaps the button for the spinner; INVISIBLE keeps the button's space so the layout does not
     * shift.
     */
    private void setSubscribeLoading(boolean showLoading) {
        subscribeLoading.setVisibility(showLoading ? View.VISIBLE : View.GONE);
        subscribeButton.setVisibility(showLoading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Marks a request in flight and remembers its source for reporting. Unsubscribing runs
     * directly; subscribing first calls SubscribeDialogs.showFrequentWarning and sends the request
     * only when it returns true, otherwise the button is redrawn with no request.
     */
    private void performSubscribe(String from) {
        subscribing = true;
        subscribeFrom = from;
        subscribeButton.setEnabled(false);
        setSubscribeLoading(true);
        if (liveInfo.channel.subscribeState) {
            SubscribeManager.unsubscribe(liveInfo.channel.id, new SubscribeManager.SubscribeCallback() {
                @Override
                public void onChannelChanged(String youtuberId) {
                    liveInfo.channel.subscribeCount -= 1;
                    updateSubscribedState(true);
                    ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SeekBar_Discrete);
                    LiveReport.reportUnsubscribeSuccess();
                    ReportEvents.liveDetailSubscribeSuccess(from, liveInfo.videoId, liveInfo.channel.id, liveInfo.channel.isVerifiedIdentity(), false);
                }

                @Override
                public void onResult(boolean locallyStateChanged) {
                    updateSubscribedState(false);
                    ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Light_ActivityChooserView);
                    LiveReport.reportUnsubscribeFail();
                }
            });
            LiveReport.reportUnsubscribe(from);
            ReportEvents.clickLiveDetailState(from, false);
        } else {
            if (SubscribeDialogs.showFrequentWarning(this, liveInfo.channel.id)) {
                SubscribeManager.subscribe(liveInfo.channel.id, new SubscribeManager.SubscribeCallback() {
                    @Override
                    public void onChannelChanged(String youtuberId) {
                        liveInfo.channel.subscribeCount += 1;
                        onSubscribeResult(true, false);
                        ToastUtils.showLong(R.string.durec_success_to_subscribed_youtuber);
                        LiveReport.reportSubscribeSuccess();
                        LiveReport.reportSubscribeSuccessNew(liveInfo.videoId, liveInfo.channel.id, subscribeFrom, liveInfo.channel
                                .isVerifiedIdentity());
                        LiveFeedReporter.reportClickTypeTwo(liveInfo.videoId, liveInfo.channel.id);
                        ReportEvents.liveDetailSubscribeSuccess(from, liveInfo.videoId, liveInfo.channel.id, liveInfo.channel.isVerifiedIdentity(), true);
                    }

                    @Override
                    public void onResult(boolean locallyStateChanged) {
                        onSubscribeResult(false, locallyStateChanged);
                        ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListView);
                        LiveReport.reportSubscribeFail();
                    }
                });

                LiveReport.reportSubscribe(from);
                dismissSubscribeGuide();
                ReportEvents.clickLiveDetailState(from, true);
            } else {
                // No request was sent; the button is redrawn as not subscribed with isSelf
                // unchanged.
                onSubscribeResult(false, liveInfo.channel.isSelf);
            }
        }

    }

    /**
     * Plain setter: subscribeState takes the first argument and isSelf the second; the in-flight
     * flag is cleared before redrawing.
     */
    private void onSubscribeResult(boolean subscribed, boolean locallySubscribeChanged) {
        subscribing = false;
        liveInfo.channel.isSelf = locallySubscribeChanged;
        liveInfo.channel.subscribeState = subscribed;
        showSubscriberCount();
        updateSubscribeButton();
    }

    /**
     * Inverts its argument: true means the channel is now shown as unsubscribed, false means it
     * stays subscribed.
     */
    private void updateSubscribedState(boolean subscribed) {
        subscribing = false;
        liveInfo.channel.subscribeState = !subscribed;
        showSubscriberCount();
        updateSubscribeButton();
    }

    /**
     * Live streams share the channel's live URL and videos the watch URL; the share text is built
     * from string resources with the title and URL.
     */
    private void shareLive() {
        String interests = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        String url;
        String shareContent;
        if (liveInfo.isLiving) {
            url = "https://www.youtube.com/channel/" + liveInfo.channel.id + "/live";
            shareContent = liveInfo.videoTitle + " : " + url + " " + getString(R.string.durec_live_detail_share_content, interests) + "http://link.example/app";
        } else {
            url = "https://www.youtube.com/watch?v=" + liveInfo.videoId;
            shareContent = getString(appstacks.message.R.string.Widget_MaterialComponents_BottomSheet_Modal, liveInfo.videoTitle, url, interests, "http://link.example/app");
        }
        final String shareUrl = url;
        MediaLauncher.shareText(this, shareContent, new ShareDialog.ShareCallback() {
            @Override
            public void onShared(String instance, String id, String pkg) {
                LiveReport.reportVideoShare(pkg);
            }

            @Override
            public String transformPath(String content, String pkg) {
                // For the package com.facebook.orca only the bare URL is shared instead of the
                // full text.
                if ("com.facebook.orca".equals(pkg)) {
                    return shareUrl;
                }
                return content;
            }

            @Override
            public void onCancel() {
            }
        });
        LiveReport.reportVideoShareClick();
    }

    /**
     * Typing is enabled only once the user is logged in; a login failure with code 1001 or 1005
     * shows a toast and reports the send failure.
     */
    private void focusCommentInput() {
        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(this);
        if (!loginManager.isLoggedIn()) {
            loginManager.login(new ResultListener() {
                @Override
                public void onComplete() {
                    commentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    commentEditText.setCursorVisible(true);
                }

                @Override
                public void onFailure(int code, String err) {
                    if (code == 1001 || code == 1005) {
                        ToastUtils.showLong(R.string.durec_need_log_in_to_comment);
                        LiveReport.reportCommentSendFail("page", " Not login");
                    }
                }
            });
        } else {
            commentEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            commentEditText.setCursorVisible(true);
        }

    }

    /**
     * Shows the send button only for non-blank text and reports 'enter' once per change from empty
     * to non-empty. Example: empty to 'a' sets emptyBefore in beforeTextChanged and reports in
     * afterTextChanged; 'ab' then reports nothing; clearing and typing again reports again.
     * Whitespace-only text keeps emptyBefore set without reporting.
     */
    private TextWatcher commentWatcher = new TextWatcher() {
        private boolean emptyBefore = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            String string = commentEditText.getText().
                    toString();
            if (string.length() == 0) {
                emptyBefore = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String string = commentEditText.getText().
                    toString().trim();
            if (string.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (emptyBefore) {
                String string = commentEditText.getText().
                        toString().trim();
                if (string.length() > 0) {
                    emptyBefore = false;
                    LiveReport.reportCommentEnter("page");
                }
            }
        }
    };

    /**
     * Ends the send state begun in sendComment for recorded videos: success and failure both clear
     * replying, hide the spinner and re-enable the field.
     */
    private PlaybackCommentView.PlaybackCommentCallback playbackCommentCallback = new PlaybackCommentView.PlaybackCommentCallback() {
        @Override
        public void onReplyTargetChanged(String uploader) {
            // Choosing a reply target opens the keyboard and names the uploader in the hint; the
            // hint is reset after posting, or when the keyboard closes without a send.
            showSoftInput();
            commentEditText.requestFocus();
            commentEditText.setHint(getString(R.string.durec_reply_to_somebody, uploader));
        }

        @Override
        public void onCommentPosted() {
            replying = false;
            // The send button stays hidden on success; clearing the text below keeps it hidden
            // through the watcher.
            sendLoading.setVisibility(View.GONE);
            resetCommentHint();
            commentEditText.setText("");
            commentEditText.setEnabled(true);
            reportPlayEvent("page");
        }

        @Override
        public void onPostFailed() {
            replying = false;
            sendLoading.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListPopupWindow);
            commentEditText.setEnabled(true);
            LiveReport.reportCommentSendFailDefault("page");
        }

        @Override
        public void onLoadFailed() {
            // Comments could not load, so input is hidden on the page and in the player.
            panelController.onChatUnavailable();
            player.setCommentFuncEnabled(false);
        }
    };

    /**
     * Handles the login and subscribe-state local broadcasts; login results are ignored before the
     * views exist or while a subscribe request is in flight.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "action_youtube_login")) {
                boolean loginSuccess = intent.getBooleanExtra("extra_youtube_login", false);
                if (subscribeButton == null || player == null) {
                    return;
                }
                if (subscribing) {
                    return;
                }
                // Successful login resets loadCount and reruns all three loads, since subscription
                // and donate visibility depend on the account.
                if (loginSuccess) {
                    loadCount = 0;
                    checkSubscription();
                    loadSubscriberCount();
                    loadDonateInfo();
                } else {
                    // Logout or a failed login shows the button as not subscribed and locks both
                    // comment inputs.
                    liveInfo.channel.subscribeState = false;
                    subscribeButton.setEnabled(true);
                    subscribeButton.setVisibility(View.VISIBLE);
                    updateSubscribeButton();
                    commentEditText.setInputType(InputType.TYPE_NULL);
                    player.setCommentEditViewEnabled(false);
                }
            } else if (TextUtils.equals(action, "action_subscribe_state_change")) {
                boolean subed = intent.getBooleanExtra("extra_subscribe_state", false);
                String channelId = intent.getStringExtra("extra_channel_id");
                // Only broadcasts for this channel apply. The count moves only when the state
                // actually flips, e.g. an unsubscribed broadcast for a channel already shown as
                // unsubscribed leaves the count alone.
                if (!TextUtils.equals(channelId, liveInfo.channel.id)) {
                    return;
                }
                if (subed) {
                    if (!liveInfo.channel.subscribeState) {
                        liveInfo.channel.subscribeCount += 1;
                    }
                    onSubscribeResult(true, false);
                } else {
                    if (liveInfo.channel.subscribeState) {
                        liveInfo.channel.subscribeCount -= 1;
                    }
                    updateSubscribedState(true);
                }
            }
        }
    };

    /**
     * Online, restores the content and reruns the loads, plus the playback comments for videos;
     * offline it only reports the retry.
     */
    private void retryLoad() {
        if (NetworkUtils.isConnected(this)) {
            contentPanel.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            commentEditText.setEnabled(true);
            loadCount = 0;
            checkSubscription();
            loadSubscriberCount();
            loadDonateInfo();
            if (!liveInfo.isLiving) {
                playbackCommentView.loadComments(liveInfo.videoId);
            }
        }
        LiveReport.reportPageRetry();

    }

    private boolean isYoutubeLoggedIn() {
        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(this);
        return loginManager.isLoggedIn();
    }

    /**
     * lastNetworkType keeps the previous state so each callback knows the transition. The stored
     * dialog choice, 1 for watch and 0 for cancel as written by showMobileNetworkDialog, decides
     * later mobile transitions without asking again.
     */
    private void setupNetworkMonitor() {
        networkMonitor = new NetworkChangeListener() {
            @Override
            protected void onMobileNetwork() {
                // Entering on mobile data: without a stored prompt, ask; with one, a stored watch
                // choice sets needsInitialPlay so onResume starts the video, and a stored cancel
                // leaves it off.
                if (lastNetworkType == null) {
                    Logger.d(TAG, "在移动网络下，进入该界面");
                    if (!AppPreferences.getInstance(getApplicationContext()).isMndoiyPromptShown()) {
                        // 未展示过移动网络对话框
                        Logger.d(TAG, "  之前没有弹出过移动网络对话框");
                        showMobileNetworkDialog(LiveDetailActivity.this);
                    } else {
                        // 展示过移动网络对话框
                        Logger.d(TAG, "  之前弹出过移动对话框");
                        if (!videoLoaded) {
                            int callBackCount = AppPreferences.getInstance(getApplicationContext()).getMndCallbackCount();
                            if (callBackCount == 1) {
                                Logger.d(TAG, "  用户之前点击的观看：");
                                needsInitialPlay = true;
                            } else {
                                Logger.d(TAG, "  用户之前点击的取消,不做处理");
                            }
                        }
                    }
                } else {
                    // Switching to mobile from Wi-Fi or no network: without a stored prompt, pause
                    // or release and ask; after a stored cancel, toast and release; after a stored
                    // watch, keep playing.
                    if (lastNetworkType == 1
                            || lastNetworkType == -1) {

                        Logger.d(TAG, "wifi 切换到 mobile / 无效网络切换到mobile");

                        if (!AppPreferences.getInstance(getApplicationContext())
                                .isMndoiyPromptShown()) {
                            Logger.d(TAG, "未展示过移动网络对话框");
                            if (videoLoaded) {
                                Logger.d(TAG, "视频已经加载,暂停");
                                pausePlayback();
                            } else {
                                releasePlayer();
                            }
                            Logger.d(TAG, "展示移动网络对话框");
                            showMobileNetworkDialog(LiveDetailActivity.this);
                            needsInitialPlay = false;
                        } else {
                            Logger.d(TAG, "展示过移动网络对话框");
                            int callbackCount = AppPreferences.getInstance
                                    (getApplicationContext()).getMndCallbackCount();
                            if (callbackCount == 0) {
                                Logger.d(TAG, "  上次点击的是cancel");
                                ToastUtils.show(R.string.durec_use_mobile_network_prompt);
                                if (videoLoaded) {
                                    pausePlayback();
                                }
                                releasePlayer();
                                needsInitialPlay = false;
                            } else if (callbackCount == 1) {
                                Logger.d(TAG, "  上次点击的是观看");
                            }
                        }
                    } else if (lastNetworkType == 4) {
                        Logger.d(TAG, "之前的网络和现在的都是移动网络");
                    }
                }
                lastNetworkType = 4;
            }

            @Override
            protected void onWifiNetwork() {
                if (lastNetworkType == null) {
                    Logger.d(TAG, "第一次进入网络是wifi");
                } else {
                    // Back on Wi-Fi from mobile or no network: close the mobile prompt, keep a
                    // user pause through autoplay, and reload or resume the video.
                    if (lastNetworkType == 4
                            || lastNetworkType == -1) {

                        Logger.d(TAG, "mobile切wifi / 无效网络切换到wifi");
                        if (mobileDialogShowing) {
                            mobileNetworkDialog.dismiss();
                        }
                        if (pausedByUser) {
                            player.setAutoPlay(false);
                        } else {
                            player.setAutoPlay(true);
                        }
                        if (!videoLoaded) {
                            releasePlayer();
                            player.prepare();
                            startPlayback();
                        } else {
                            player.play();
                        }
                    } else if (lastNetworkType == 1) {
                        Logger.d(TAG, "之前和当前的网络是wifi");

                    }
                }

                // Set on every Wi-Fi callback so the next onResume reloads the video unless the
                // user paused or it completed.
                needsInitialPlay = true;
                lastNetworkType = 1;
            }

            @Override
            protected void onNetworkUnavailable() {
                if (lastNetworkType == null) {
                    Logger.d(TAG, "无效网络进入该界面");
                    ToastUtils.show(R.string.durec_network_error);
                    LiveReport.reportVideoLoadFail("当前网络不可用");
                } else {
                    if (lastNetworkType == 4) {
                        Logger.d(TAG, "mobile切换到无效网络");
                        ToastUtils.show(R.string.durec_network_error);
                    } else if (lastNetworkType == 1) {
                        Logger.d(TAG, "wifi切换的无效网络");
                        ToastUtils.show(R.string.durec_network_error);
                    }
                }
                // No network clears needsInitialPlay so onResume does not try to load.
                lastNetworkType = -1;
                needsInitialPlay = false;
            }
        };
        // handleNetworkState delivers the current state right away, which is handled as the null
        // lastNetworkType case.
        networkMonitor.register(this);
        networkMonitor.handleNetworkState(this);
    }

    /**
     * Cancel, including back, pauses or releases the player and stores 0; watch loads or resumes
     * and stores 1 plus the shown flag; the negative button stores the shown flag and cancels,
     * which runs the cancel listener. Cancelling with back stores 0 but not the shown flag, so the
     * prompt can appear again.
     */
    private void showMobileNetworkDialog(Context context) {
        mobileDialogShowing = true;
        final View dialogColorful = LayoutInflater.from(context).inflate(R.layout
                .durec_emoji_dialog_layout, null);
        TextView title = dialogColorful.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView message = dialogColorful.findViewById(R.id.emoji_message);
        ImageView icon = (ImageView) dialogColorful.findViewById(R.id.emoji_icon);
        message.setText(R.string.durec_mobile_network_watch_video_prompt);
        icon.setImageResource(R.drawable.durec_emoji_dialog_warn);
        mobileNetworkDialog = new CustomDialog.DialogBuilder(context).setView(dialogColorful).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (videoLoaded) {
                    pausePlayback();
                }
                releasePlayer();
                AppPreferences.getInstance(getApplicationContext()).setMndCallbackCount(0);
                dialog.dismiss();
                mobileDialogShowing = false;
                needsInitialPlay = false;
            }
        }).setPositiveBtn(appstacks.message.R.string.TextAppearance_MaterialComponents_Tab, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!videoLoaded) {
                    player.setAutoPlay(true);
                    player.prepare();
                    startPlayback();
                    needsInitialPlay = true;
                } else {
                    player.play();
                }
                AppPreferences.getInstance(getApplicationContext()).setMndCallbackCount(1);
                AppPreferences.getInstance(getApplicationContext()).setMndoiyPromptShown(true);
                dialog.dismiss();
                mobileDialogShowing = false;
            }
        }).setNegativeBtn(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.getInstance(getApplicationContext()).setMndoiyPromptShown(true);
                dialog.cancel();
            }
        }).build();
        mobileNetworkDialog.show();
    }

    /**
     * Keyboard detector on the decor view: hides the donate button while the keyboard is up and,
     * when it closes with no send in progress, drops an active reply target.
     */
    private void setupFullscreenWatcher() {
        fullscreenWatcher = new SoftKeyboardDetector(getWindow().getDecorView());
        fullscreenWatcher.setListener(new SoftKeyboardDetector.KeyboardListener() {

            @Override
            public void onKeyboardShown() {
                keyboardShown = true;
                setDonateVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden() {
                keyboardShown = false;
                // cancelReply returning true means a reply target was cleared, so the hint and the
                // draft are reset with it.
                if (playbackCommentView != null && !replying && playbackCommentView.cancelReply()) {
                    resetCommentHint();
                    commentEditText.setText("");
                }
                adjustPanInput();
                setDonateVisibility(View.VISIBLE);
            }
        });

        fullscreenWatcher.start();
    }

    private void startPlayback() {
        if (player != null) {
            player.loadVideo(liveInfo.videoId);
        }
    }

    /**
     * Pauses and records the position for onVideoLoaded to restore after a reload.
     */
    private void pausePlayback() {
        if (player != null) {
            player.pause();
            savedPositionMs = player.getCurrentTimeMs();
        }
    }

    /**
     * videoLoaded is cleared even without a player, so the next play tap goes through prepare and
     * load.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
        }
        videoLoaded = false;
    }

    /**
     * Registered in onCreate and removed in onDestroy, so both broadcasts are handled while the
     * screen is stopped too.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("action_youtube_login");
        filter.addAction("action_subscribe_state_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    /**
     * Reloads from scratch when needsInitialPlay is set and the user has not paused: release,
     * prepare, load; onVideoLoaded then seeks to the position saved in onPause. The first onResume
     * after onCreate is what starts playback on Wi-Fi, because the initial network callback set
     * needsInitialPlay.
     */
    @Override
    protected void onResume() {
        networkMonitor.setActive(true);
        if (player != null) {
            Logger.d(TAG, "Activity resume:" +
                    "\nneedInitial:" + needsInitialPlay
                    + " pausedByUser:" + pausedByUser
                    + " isCompleted:" + player.isCompleted());
            if (needsInitialPlay && !pausedByUser && !player.isCompleted()) {
                player.setAutoPlay(true);
                releasePlayer();
                player.prepare();
                startPlayback();
            }
        }
        super.onResume();
    }

    /**
     * Marks the video unloaded and saves its position unless playback completed; network callbacks
     * are inactive until onResume.
     */
    @Override
    protected void onPause() {
        Logger.d(TAG, "Activity pause");
        networkMonitor.setActive(false);
        videoLoaded = false;
        if (player != null) {
            if (!player.isCompleted()) {
                pausePlayback();
            }
        }
        super.onPause();
    }

    /**
     * The chat listener is attached and the presenter started here and stopped in onStop, so chat
     * updates arrive only while visible; the viewer-count checker follows the same cycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (chatManager != null) {
            chatManager.setListener(chatListener);
            chatManager.start();
        }
        startViewerCount();
        if (isFullscreen) {
            AppConfig.liveFullscreen = true;
            applyScreenFlags();
        } else {
            AppConfig.liveFullscreen = false;
        }
    }

    /**
     * Created once and restarted on each onStart. When it reports the stream is no longer live
     * while the page still treats it as live, chat is replaced by playback comments;
     * liveInfo.isLiving then follows the checker.
     */
    private void startViewerCount() {
        if (liveStatusChecker == null) {
            liveStatusChecker = new LiveStatusChecker(liveInfo.videoId);
            liveStatusChecker.setListener(new LiveStatusChecker.ViewersListener() {
                @Override
                public void onViewersChanged(String count, boolean isLive) {
                    Logger.d(TAG, "count = " + count + "," + isLive);
                    if (isLive) {
                        player.setWatcherNumber(count);
                        String watcher = getString(R.string.durec_number_watcher, count);
                        viewerCountText.setText(watcher);
                    } else {
                        String view = getString(R.string.durec_number_view, count);
                        viewerCountText.setText(view);
                    }

                    if (!isLive && liveInfo.isLiving) {
                        removeChatView();
                    }

                    liveInfo.isLiving = isLive;
                }
            });
        }
        liveStatusChecker.start();
    }

    /**
     * Releases the chat presenter and builds the playback comment view in the same panel, then
     * switches the hint and player focus to video mode.
     */
    private void removeChatView() {
        chatCommentPanel.removeView(chatView);
        chatView = null;
        if (chatManager != null) {
            chatManager.release();
            chatManager = null;
        }
        setupVideoComments();
        resetCommentHint();
        player.makeUnfocusable(false);
    }

    /**
     * Clears the fullscreen flag so other screens are not treated as fullscreen; onStart sets it
     * again if this screen returns still in fullscreen.
     */
    @Override
    protected void onStop() {
        Logger.d(TAG, "Activity stop");
        super.onStop();
        if (chatManager != null) {
            chatManager.stop();
        }
        if (liveStatusChecker != null) {
            liveStatusChecker.stop();
        }
        AppConfig.liveFullscreen = false;
        // Outside this screen the drawing toolbar is shown again unless
        // DuRecorderModules.allReady().
        if (!DuRecorderModules.allReady()) {
            openDrawingToolbar();
        }
    }

    /**
     * With system rotation on, the sensor variants let either direction of the mode be used; with
     * it off, a fixed orientation is forced. orientationOverridden lets the rotation sensor
     * release the lock later.
     */
    private void setOrientationLandscape(boolean landscape) {
        // 强制横竖屏显示；开启了屏幕旋转时使用传感器方向
        if (landscape) {
            if (rotationEnabled) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (rotationEnabled) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        orientationOverridden = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d(TAG, "当前屏幕方向:" + newConfig.orientation
                + " 当前Activity方向:" + getRequestedOrientation());
        // The orientation actually reached decides the mode; portrait also returns focus to the
        // page comment field.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            player.setFullscreen(true);
            if (panelController != null) {
                panelController.onFullscreen();
            }
            applyFullscreen(true);
        } else {
            player.setFullscreen(false);
            if (panelController != null) {
                panelController.onPortrait();
            }
            commentEditText.requestFocus();
            applyFullscreen(false);
        }
    }

    /**
     * Watches the system auto-rotate setting: turning it on starts the gravity-based monitor,
     * turning it off stops it and converts sensor orientations to fixed ones.
     */
    private void setupOrientationSensor() {
        orientationSensor = new RotationObserver(new Handler(), this);
        orientationSensor.setCallback(new RotationObserver.RotationCallback() {
            @Override
            public void onRotationChanged(boolean enabled) {
                rotationEnabled = enabled;
                Logger.d(TAG, "屏幕旋转开关为:" + enabled);
                if (enabled) {
                    startRotationSensor();
                } else {
                    stopRotationSensor();
                    // 需要把方向改回来
                    restoreFixedOrientation();
                }
            }

            /**
             * 调用场景：关闭强制感应的时候
             */
            private void restoreFixedOrientation() {
                Logger.d(TAG, "关闭旋转后，将横竖屏参数还原不依赖重力感应");
                // 6 and 7 are ActivityInfo's sensor landscape and sensor portrait values; other
                // requested orientations are left as they are.
                int currentOrientation = getRequestedOrientation();
                // 代表关闭横竖屏之后，方向跟着重力设置的。
                if (currentOrientation == 6 /**SCREEN_ORIENTATION_SENSOR_LANDSCAPE**/) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (currentOrientation == 7 /**SCREEN_ORIENTATION_SENSOR_PORTRAIT**/) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        orientationSensor.start();
    }

    private void stopOrientationSensor() {
        if (orientationSensor != null) {
            orientationSensor.stop();
        }
    }

    /**
     * Creates a new monitor each time auto-rotate is turned on. After a manual switch, once the
     * reported rotation is 0 or 180 while landscape, or 90 or 270 while portrait, the request goes
     * back to unspecified and the device orientation takes over.
     */
    private void startRotationSensor() {
        rotationSensor = new OrientationMonitor(this);
        rotationSensor.setCallback(new OrientationMonitor.OrientationCallback() {
            @Override
            public void onRotated(int rotation) {
                // 未开启屏幕旋转的时候，不根据重力感应切换屏幕方向
                if (!rotationEnabled) {
                    return;
                }
                // 未手动横竖屏切换
                if (!orientationOverridden) {
                    return;
                }
                resetIfAligned(rotation);
            }

            /**
             * 调用场景：手动横竖屏切换后，设备转到对应方向时，恢复为不指定方向。
             */
            private void resetIfAligned(int rotation) {
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rotation == 0 || rotation == 180) {
                        Logger.d(TAG, "手动横屏后，满足条件，将screenOrientation重新设置为unspecified");
                        orientationOverridden = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                } else if (currentOrientation == Configuration
                        .ORIENTATION_PORTRAIT) {
                    if (rotation == 90 || rotation == 270) {
                        Logger.d(TAG, "手动竖屏后，满足条件，将screenOrientation重新设置为unspecified");
                        orientationOverridden = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }
        });
        rotationSensor.start();
    }

    private void stopRotationSensor() {
        if (rotationSensor != null) {
            rotationSensor.stop();
        }
    }

    /**
     * Reports watched time before releasing anything; reportWatchTime zeroes the total so it is
     * sent once. Also resets SubscribeManager and stops both orientation listeners.
     */
    @Override
    protected void onDestroy() {
        Logger.d(TAG, "Activity destroy");
        dismissSubscribeGuide();
        if (networkMonitor != null) {
            networkMonitor.unregister(this);
        }
        reportWatchTime();
        if (chatManager != null) {
            chatManager.release();
            chatManager = null;
        }
        if (liveStatusChecker != null) {
            liveStatusChecker.release();
        }
        if (fullscreenWatcher != null) {
            fullscreenWatcher.stop();
        }
        SubscribeManager.reset();
        unregisterReceivers();
        stopOrientationSensor();
        stopRotationSensor();
        super.onDestroy();
    }

    /**
     * In fullscreen the first back press requests portrait instead of leaving. applyFullscreen
     * resets the counter when the rotation lands, so the next press leaves; if no rotation
     * happened, the second press leaves anyway.
     */
    @Override
    public void onBackPressed() {
        if (player != null && backPressCount == 0 && isFullscreen) {
            setOrientationLandscape(false);
            backPressCount++;
        } else {
            super.onBackPressed();
            backPressCount = 0;
        }
    }

    /**
     * Only non-zero time is reported. The key joins video id, channel id and live or video with
     * underscores, then appends 0 for a verified identity or 1 otherwise, e.g. v1_c1_live0. The
     * feed report uses whole seconds capped at 86,400: 90,061,000 ms gives 90,061 s, sent as
     * 86,400.
     */
    private void reportWatchTime() {
        if (totalPlayedMs > 0) {
            LiveReport.reportPlayDuration(liveInfo.videoId + "_" + liveInfo.channel.id + "_" + (liveInfo.isLiving ? "live" :
                    "video") + (liveInfo.channel.isVerifiedIdentity() ? "0" : "1"), totalPlayedMs);
            LiveFeedReporter.reportShowDuration(liveInfo.videoId,
                    Math.min(totalPlayedMs / 1000, 86400L));
            ReportEvents.liveDetailVideoPlayDuration(liveInfo.videoId, liveInfo.isLiving, liveInfo.channel.name, totalPlayedMs / 1000);
        }
        totalPlayedMs = 0;
    }

    /**
     * Starts without a source, so 'from' is -1.
     */
    public static void start(Context context, Bundle args) {
        start(context, args, -1);
    }

    /**
     * A null args bundle is not attached, so the new screen finishes at once in parseLaunchIntent.
     */
    public static void start(Context context, Bundle args, int from) {
        Intent intent = new Intent(context, LiveDetailActivity.class);
        if (args != null) {
            intent.putExtra("bundle", args);
        }
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    /**
     * Reports a published comment; the key joins video id, channel id and source with underscores,
     * then 0 or 1 for verified identity.
     */
    public void reportPlayEvent(String from) {
        LiveReport.reportCommentSendSuccess(liveInfo.videoId + "_" + liveInfo.channel.id + "_" + from + "_" + (liveInfo.channel
                .isVerifiedIdentity() ? "0" : "1"));
        ReportEvents.liveDetailPublishCommentSuccess(from, liveInfo.isLiving);
    }

    /**
     * Hides the button, then fetches donate info; only success increments loadCount, so a failed
     * fetch keeps the button hidden.
     */
    private void loadDonateInfo() {
        setDonateVisibility(View.GONE);
        DonateInfoLoader.loadDonateInfo(liveInfo.channel.id, new DonateInfoLoader.DonateInfoCallback() {
            @Override
            public void onSuccess(DonateInfo donateInfo) {
                liveInfo.channel.donateInfo = donateInfo;
                loadCount++;
                updateDonateState();
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * Shows or hides donate on the page and in the player together, based on canShowDonate.
     */
    private void updateDonateState() {
        if (canShowDonate()) {
            setDonateVisibility(View.VISIBLE);
            player.setDonateVisible(true);
        } else {
            setDonateVisibility(View.GONE);
            player.setDonateVisible(false);
        }
    }

    /**
     * 显示时延迟200ms，键盘弹出时不显示打赏按钮
     *
     * @param visibility View.VISIBLE View.GONE
     */
    private void setDonateVisibility(int visibility) {
        // canShowDonate is checked when the call is made; the delayed step rechecks only
        // keyboardShown.
        if (visibility == View.VISIBLE) {
            if (!canShowDonate()) {
                return;
            }
            donateButton.postDelayed(() -> {
                if (keyboardShown) {
                    return;
                }
                donateButton.setVisibility(visibility);
            }, 200);

        } else {
            donateButton.setVisibility(visibility);
        }
    }

    /**
     * Needs both loads finished (loadCount of at least 2), a channel that is not the user's own,
     * and donate info that allows donating and has a URL.
     */
    private boolean canShowDonate() {
        DonateInfo info = liveInfo.channel.donateInfo;
        return loadCount >= 2 && !liveInfo.channel.isSelf && info != null && info.canDonate && !TextUtils
                .isEmpty(info.url);
    }

    /**
     * Runs on the first playback; SubGuideTimer then shows the tooltip, and dismissSubscribeGuide
     * stops this timer.
     */
    private void showSubscribeGuide() {
        if (liveInfo.channel.isSelf || liveInfo.channel.subscribeState) {
            return;
        }
        subscribeGuideTimer = new SubGuideTimer();
        subscribeGuideTimer.start(() -> showSubscribeTooltip());
    }

    private void showSubscribeTooltip() {
        subscribeTooltip = new GuideBubbleWindow(this);
        GuideBubbleWindow.GuideItem item = new GuideBubbleWindow.GuideItem
                .GuideItemBuilder()
                .text(getString(R.string.durec_subscribe_streamer))
                .gravity(Gravity.BOTTOM)
                .build();
        // In fullscreen the tooltip points at the player's subscribe control, so the controller is
        // shown to make that anchor visible and the bubble is made touchable.
        if (isFullscreen) {
            item.setAnchor(player.getSubscribeView());
            player.showController();
            subscribeTooltip.setTouchable(true);
        } else {
            item.setAnchor(subscribeButton);
        }
        subscribeTooltip.addItem(item);
        subscribeTooltip.show();
    }

    private void dismissSubscribeGuide() {
        if (subscribeGuideTimer != null) {
            subscribeGuideTimer.stop();
        }
        if (subscribeTooltip != null) {
            subscribeTooltip.dismiss();
        }
    }

    @Override
    public String getActivityAlias() {
        return "直播详情页";
    }

    /**
     * Shared toast and report handling for chat presenter results; the listener in setupLiveChat
     * adds the chat-disabled and message-update callbacks.
     */
    abstract class ChatActionAdapter implements ChatListener {

        @Override
        public void onDeleteSuccess() {
            ToastUtils.showLong(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup);
        }

        @Override
        public void onDeleteFailure() {
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Light_PopupMenu);
        }

        @Override
        public void onMessageDeleted(String from) {
            // A deleted outgoing message is reported as a send failure for its source.
            ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListPopupWindow);
            LiveReport.reportCommentSendFailDefault(from);
        }

        @Override
        public void onMessageSent(String from) {
            // A sent chat message is reported to the feed and as a published comment.
            LiveFeedReporter.reportClickTypeThree(liveInfo.videoId, liveInfo.channel.id);
            reportPlayEvent(from);
        }
    }
}
