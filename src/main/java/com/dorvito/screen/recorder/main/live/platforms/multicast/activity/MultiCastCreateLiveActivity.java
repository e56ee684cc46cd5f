/*
 * Builds the screen where the user picks YouTube, Facebook and Twitch targets, links accounts,
 * edits each platform's title and starts one combined stream. Checkbox changes go into
 * MultiCastViewModel flags. Observers on those flags enable or disable platform ids 1, 2 and 4
 * (YouTube, Facebook, Twitch) in the shared MulticastState and recompute the start button, which
 * needs at least two platforms. Login data from LoginInfoViewModel switches each row between an
 * add-channel button and an avatar row. MultiStreamLive callbacks publish per-platform status
 * codes through the view model: 0 hidden, 1 loading, 2 ready, 3 failed, 4 cancelled. Callbacks are
 * registered at the end of onCreate and removed in onDestroy, and guide bubbles go through an
 * inner queue so only one shows at a time.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.playlist.Playlist;
import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.AccountLoginManager;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchTokenHelper;
import com.dorvito.screen.recorder.main.account.viewmodel.LoginInfoViewModel;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.guide.GuideBubbleWindow;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveStateHolder;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.common.ui.dialog.AppDownloadDialog;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbJsonUtil;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.stream.MultiStreamLive;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.multicast.ui.InterceptClickEventLinearLayout;
import com.dorvito.screen.recorder.main.live.platforms.multicast.viewmodel.MultiCastViewModel;
import com.dorvito.screen.recorder.main.live.platforms.twitch.stream.TwitchStreamer;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeAuthorizationActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeDialogs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestream.YoutubeLiveController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.ViewerFilter;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.recorder.floatingwindow.WindowGeometry;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from the start, settings and close buttons through onClick; each platform row
 * has its own click listener defined below.
 */
public class MultiCastCreateLiveActivity extends QuitReceiverActivity implements View.OnClickListener {

    // =============== Youtube View ===============
    // 自定义 check box
    private CheckBox youtubeCheckBox;
    // 平台 icon
    private ImageView youtubeIcon;

    // 头像和名称容器 v
    private ViewGroup youtubeAvatarContainer;
    // 头像
    private ImageView youtubeAvatar;
    // 用户名称
    private TextView youtubeNickName;
    // 添加账号提示
    private TextView youtubeAddChannelBtn;

    // 直播标题和状态容器 v
    private ViewGroup youtubeTitleContainer;
    // 直播标题
    private TextView youtubeLiveTitle;
    // 状态容器 v
    private ViewGroup youtubeLoadingContainer;
    // 状态信息
    private TextView youtubeStateText;
    // 加载动画
    private ImageView youtubeLoadingIcon;
    // 直播标题容器
    private View youtubeTitleLayout;

    // =============== Facebook View ===============
    // 自定义 check box
    private CheckBox facebookCheckBox;
    // 平台 icon
    private ImageView facebookIcon;

    // 头像和名称容器 v
    private ViewGroup facebookAvatarContainer;
    // 头像
    private ImageView facebookAvatar;
    // 用户名称
    private TextView facebookNickName;
    // 添加账号提示
    private TextView facebookAddChannelBtn;

    // 直播标题和状态容器 v
    private ViewGroup facebookTitleContainer;
    // 直播标题
    private TextView facebookLiveTitle;
    // 状态容器 v
    private ViewGroup facebookLoadingContainer;
    // 状态信息
    private TextView facebookStateText;
    // 加载动画
    private ImageView facebookLoadingIcon;
    // 直播标题容器
    private View facebookTitleLayout;


    // =============== Twitch View ===============
    // 自定义 check box
    private CheckBox twitchCheckBox;
    // 平台 icon
    private ImageView twitchIcon;

    // 头像和名称容器 v
    private ViewGroup twitchAvatarContainer;
    // 头像
    private ImageView twitchAvatar;
    // 用户名称
    private TextView twitchNickName;
    // 添加账号提示
    private TextView twitchAddChannelBtn;

    // 直播标题和状态容器 v
    private ViewGroup twitchTitleContainer;
    // 直播标题
    private TextView twitchLiveTitle;
    // 状态容器 v
    private ViewGroup twitchLoadingContainer;
    // 状态信息
    private TextView twitchStateText;
    // 加载动画
    private ImageView twitchLoadingIcon;
    // 直播标题容器
    private View twitchTitleLayout;


    // =============== 公用控件 ===============
    // 底部直播按钮
    private TextView liveStartButton;
    // 设置按钮
    private ImageView liveSettingsButton;
    // 关闭按钮
    private ImageView liveCloseButton;

    // 直播平台多选框
    private InterceptClickEventLinearLayout multiPlatformContainer;
    // 流状态显示
    private TextView liveStreamStatus;
    // 流状态同步
    private TextView liveStreamSyncTip;


    /**
     * Supplies the signed-in account of each platform through observeFirst, observeSecond and
     * observeThird; it is created in initLoginObservers with a factory that wraps
     * AccountLoginManager.
     */
    private LoginInfoViewModel loginViewModel;
    /**
     * Holds the per-platform state under the names used here: audio, camera and danmaku enabled
     * are the YouTube, Facebook and Twitch checkbox flags, videoResolution, frameRate and bitrate
     * are their status codes, and streamUrl, streamKey and title are their displayed titles.
     */
    private MultiCastViewModel viewModel;
    /**
     * Multicast configuration returned by LiveController.selectPlatform; its flags 1, 2 and 4
     * decide which platforms are started, reported and marked during close, and it is passed to
     * the editor and settings screens.
     */
    private MulticastState liveConfig;
    /**
     * Stream taken from LiveController right after the multicast platform is selected, which is
     * why the cast holds; only onCloseClicked tolerates it being null.
     */
    private MultiStreamLive streamManager;
    /**
     * Created lazily by getLoadingAnimation and shared by all three loading icons.
     */
    private RotateAnimation loadingAnimation;
    // facebook 页面展示
    private boolean facebookAvailable = true;
    /**
     * Keeps the sync-tip show report to at most once per activity instance; updateSyncTip and the
     * YouTube selection observer both test and set it.
     */
    private boolean syncTipShown = false;

    /**
     * Serializes the guide bubbles; created before resetView because resetView already enqueues
     * tips.
     */
    private DialogQueue dialogQueue;

    /**
     * Wall-clock milliseconds taken when a start request is sent; encodeCallback.onStart turns the
     * elapsed time into whole seconds for the checking-time report.
     */
    private long requestStartTime;

    /**
     * Each flag is set when the user taps that row's add-channel button; the next login emission
     * for that platform then stores the platform as checked, so a newly linked account starts
     * selected.
     */
    private boolean youtubeAddRequested;
    private boolean facebookAddRequested;
    private boolean twitchAddRequested;

    /**
     * Shared by the YouTube add-channel button and title text and told apart by view id: the first
     * starts a login and marks the add request, the second opens the YouTube editor with request
     * code 1, whose result is read in onActivityResult.
     */
    private View.OnClickListener youtubeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.platform_add_channel_btn) {
                youtubeAddRequested = true;
                YouTubeLoginManager.getInstance(MultiCastCreateLiveActivity.this).login(null);

                MulticastReport.reportLinkChannel("youtube");
                ReportEvents.clickLinkChannel("youtube");
            } else if (id == R.id.platform_live_title_tv) {
                MultiCastYoutubeEditorActivity.launch(MultiCastCreateLiveActivity.this,
                        1,
                        liveConfig);

                MulticastReport.reportInfoEdit("youtube");
            }
        }
    };

    /**
     * Same pattern for the Facebook row; the editor is opened with request code 2.
     */
    private View.OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.platform_add_channel_btn) {
                facebookAddRequested = true;
                FacebookLoginManager.getInstance().login(null);

                MulticastReport.reportLinkChannel("facebook");
                ReportEvents.clickLinkChannel("facebook");
            } else if (id == R.id.platform_live_title_tv) {
                MultiCastFacebookEditorActivity.start(MultiCastCreateLiveActivity.this,
                        2,
                        liveConfig);

                MulticastReport.reportInfoEdit("facebook");
            }
        }
    };

    /**
     * Same pattern for the Twitch row; the editor is opened with request code 3.
     */
    private View.OnClickListener twitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.platform_add_channel_btn) {
                twitchAddRequested = true;
                TwitchLoginManager.getInstance().login(null);

                MulticastReport.reportLinkChannel("twitch");
                ReportEvents.clickLinkChannel("twitch");
            } else if (id == R.id.platform_live_title_tv) {
                MultiCastTwitchEditorActivity.launch(MultiCastCreateLiveActivity.this,
                        3,
                        liveConfig);

                MulticastReport.reportInfoEdit("twitch");
            }
        }
    };

    /**
     * Mirrors the global live state into the view model's streaming flag: null or STOPPED clears
     * it, FETCHING sets it, and any other state leaves it unchanged.
     */
    private Observer<LiveStreamer.State> statusObserver = state -> {
        if (state == null || state == LiveStreamer.State.STOPPED) {
            viewModel.setStreaming(false);
        } else if (state == LiveStreamer.State.FETCHING) {
            viewModel.setStreaming(true);
        }
    };

    /**
     * The one prepare listener set on streamManager. Once the stream is prepared, every platform
     * enabled in liveConfig gets status 1, which updateLoadingState shows as a spinning icon.
     */
    private LiveStreamer.PrepareListener streamCallback = new LiveStreamer.PrepareListener() {
        @Override
        public void onPrepared() {
            if (liveConfig.isEnabled(1)) {
                updatePlatformStatus(1, 1);
            }
            if (liveConfig.isEnabled(2)) {
                updatePlatformStatus(2, 1);
            }
            if (liveConfig.isEnabled(4)) {
                updatePlatformStatus(4, 1);
            }
        }

        @Override
        public void onCanceled() {
            // A cancelled prepare is shown as a missing-permission tip under the platforms and
            // reported as an RTMP failure.
            liveStreamStatus.setVisibility(View.VISIBLE);
            liveStreamStatus.setText(R.string.durec_no_permission_tip);

            // Report
            MulticastReport.reportLiveFailByRtmp("onNeedMobilePermission");
            ReportEvents.multicastLiveFail("rtmp", "onNeedMobilePermission");
        }
    };

    /**
     * Encoder callbacks: success closes this screen, and errors or a lost server connection are
     * shown in liveStreamStatus.
     */
    private LiveStreamer.LiveCallback encodeCallback = new LiveStreamer.LiveCallback() {
        @Override
        public void onStart() {
            // Example: a request sent at 10,000 ms and started at 12,700 ms gives 2,700 / 1,000 =
            // 2 seconds, because the long division truncates before the cast to int.
            int liveDuration = (int) ((System.currentTimeMillis() - requestStartTime) / 1000);
            MulticastReport.reportCheckingTime(liveDuration);
            ReportEvents.multicastCheckingTime(liveDuration);

            // The setup screen closes once encoding has started; onDestroy then unregisters all
            // stream callbacks.
            finish();
        }

        @Override
        public void onEncodeError(Exception e) {
            // A null exception or an empty message falls back to the generic encode-error text.
            String error = e == null ? "" : e.getMessage();
            liveStreamStatus.setVisibility(View.VISIBLE);
            liveStreamStatus.setText(TextUtils.isEmpty(error) ?
                    getString(R.string.durec_live_stream_encode_error) : error);
        }

        @Override
        public void onFinish(String streamUrl) {
            liveStreamStatus.setVisibility(View.VISIBLE);
            // The stream URL argument is not used; every finish is shown as a lost server
            // connection.
            liveStreamStatus.setText(R.string.durec_stream_server_connection_lost);

            // Report
            MulticastReport.reportLiveFailByRtmp("onConnectServerFailed");
            ReportEvents.multicastLiveFail("rtmp", "onConnectServerFailed");
        }
    };

    /**
     * YouTube preparation results. Only onLiveReady marks success (status 2). Every other method
     * publishes status 3, writes its own message into youtubeStateText and reports a failure
     * reason. When the status observer runs at once, this specific text replaces the generic
     * failure text that updateLoadingState writes for status 3.
     */
    private YoutubeLiveController.LiveListener youtubeAuthCallback = new YoutubeLiveController.LiveListener() {
        @Override
        public void onLiveReady() {
            updatePlatformStatus(1, 2);
        }

        @Override
        public void onLiveResumed() {
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);
            // Also shows a repair dialog. The tra flag in LiveToolsPrefs lets the create-fail
            // dialog report fire once, after which the flag is cleared.
            YoutubeDialogs.showConnectFailedRepair(MultiCastCreateLiveActivity.this);
            LiveToolsReporter.reportRepairStartLiveFail();
            if (LiveToolsPrefs.getInstance(MultiCastCreateLiveActivity.this).isTra()) {
                LiveToolsPrefs.getInstance(MultiCastCreateLiveActivity.this).setTra(false);
                LiveToolsReporter.reportCreateFailDialogShow();
            }

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onUserEnabledFailed");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onUserEnabledFailed");
        }

        @Override
        public void onLivePaused() {
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onTimeout");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onTimeout");
        }

        @Override
        public void onLiveStopped() {
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(R.string.durec_live_enabled__by_youtube_reason);

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onQuotaExceeded");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onQuotaExceeded");
        }

        @Override
        public void onLiveEnded() {
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(appstacks.message.R.string.Widget_AppCompat_Light_DropDownItem_Spinner);
            // This case also opens a dialog asking the user to verify the account.
            YoutubeDialogs.showNeedVerifiedDialog(MultiCastCreateLiveActivity.this);

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onNeedUserEnabled");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onNeedUserEnabled");
        }

        @Override
        public void onLiveFailed() {
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(R.string.durec_live_enabled__by_youtube_reason);

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onServerError");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onServerError");
        }

        @Override
        public void onLiveUrl(String title) {
            // An empty or null title falls back to a generic text.
            if (TextUtils.isEmpty(title)) {
                title = getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);
            }
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(title);

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onInvalidTitle");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onInvalidTitle");
        }

        @Override
        public void onLiveTitle(String desc) {
            // Same empty-or-null fallback as onLiveUrl.
            if (TextUtils.isEmpty(desc)) {
                desc = getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);
            }
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(desc);

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onInvalidDesc");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onInvalidDesc");
        }

        @Override
        public void onLiveStatus(String startTime) {
            // The guide dialog is shown and reported before the status changes; the start-time
            // string becomes the state text as given.
            MulticastReport.reportFixConfusionTimeDialogShow();

            YoutubeDialogs.showLiveGuideDialog(MultiCastCreateLiveActivity.this);
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(startTime);

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onInvalidEndTime");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onInvalidEndTime");
        }

        @Override
        public void onLiveIntent(Intent intent) {
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(appstacks.message.R.string.Widget_AppCompat_Light_DropDownItem_Spinner);
            // Hands the received intent to the authorization screen so the user can grant access,
            // tagged with the create-stream source.
            YoutubeAuthorizationActivity.start(MultiCastCreateLiveActivity.this,
                    intent,
                    "live_stream_create");

            // report
            MulticastReport.reportFetchPlatformInfoFail("youtube", "onNeedUserAuth");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onNeedUserAuth");
        }

        @Override
        public void onLiveCleared() {
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(appstacks.message.R.string.Base_Widget_AppCompat_ActionButton_CloseMode);

            MulticastReport.reportFetchPlatformInfoFail("youtube", "onAccountEmpty");
            ReportEvents.multicastFetchPlatformInfoFail("youtube", "onAccountEmpty");
        }

        @Override
        public void onLiveMessage(String msg) {
            // Only null is replaced here, not an empty string. Example: msg "" leaves the state
            // text empty and reports "onOtherException:".
            if (msg == null) {
                msg = getString(appstacks.message.R.string.Widget_AppCompat_TextView_SpinnerItem);
            }
            viewModel.setVideoResolution(3);
            youtubeStateText.setText(msg);

            // report
            msg = "onOtherException:" + msg;
            MulticastReport.reportFetchPlatformInfoFail("youtube", msg);
            ReportEvents.multicastFetchPlatformInfoFail("youtube", msg);
        }
    };

    /**
     * Facebook preparation results. onPaused is the success path (status 2); every other method
     * publishes status 3 with its own text and reason.
     */
    private FacebookLiveStreamer.StreamListener facebookAuthCallback = new FacebookLiveStreamer.StreamListener() {
        @Override
        public void onPaused() {
            updatePlatformStatus(2, 2);
        }

        @Override
        public void onPrepared() {
            // Login is switched off on the Facebook manager before the need-login text is shown.
            FacebookLoginManager.getInstance().setLoginEnabled(false);

            viewModel.setFrameRate(3);
            facebookStateText.setText(appstacks.message.R.string.Base_Widget_AppCompat_ActionButton_CloseMode);

            // report
            MulticastReport.reportFetchPlatformInfoFail("facebook", "onNeedLogin");
            ReportEvents.multicastFetchPlatformInfoFail("facebook", "onNeedLogin");
        }

        @Override
        public void onStarted() {
            viewModel.setFrameRate(3);
            facebookStateText.setText(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar);

            // report
            MulticastReport.reportFetchPlatformInfoFail("facebook", "onTimeout");
            ReportEvents.multicastFetchPlatformInfoFail("facebook", "onTimeout");
        }

        @Override
        public void onStopped() {
            viewModel.setFrameRate(3);
            facebookStateText.setText(R.string.durec_no_publish_permission_in_page);

            // Resets the saved Facebook target and clears group, profile and live id in
            // liveConfig, so the next attempt starts from the default audience.
            C();

            // Report
            MulticastReport.reportFetchPlatformInfoFail("facebook", "onLackLivePermission");
            ReportEvents.multicastFetchPlatformInfoFail("facebook", "onLackLivePermission");
        }

        @Override
        public void onError(Exception e) {
            viewModel.setFrameRate(3);
            facebookStateText.setText(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar);

            // report
            String msg = e == null? "" : e.getMessage();
            msg = "onOtherException:" + msg;

            MulticastReport.reportFetchPlatformInfoFail("facebook", msg);
            ReportEvents.multicastFetchPlatformInfoFail("facebook", msg);

        }
    };

    /**
     * Twitch preparation results: onReady marks success (status 2), and the other methods publish
     * status 3 with their own text and reason.
     */
    private TwitchStreamer.StreamListener twitchAuthCallback = new TwitchStreamer.StreamListener() {
        @Override
        public void onReady() {
            updatePlatformStatus(4, 2);
        }

        @Override
        public void onCancelled() {
            // The Twitch account is logged out before the need-login text is shown.
            TwitchLoginManager.getInstance().logout(false);
            viewModel.setBitrate(3);
            twitchStateText.setText(R.string.durec_twitch_live_need_login);

            // report
            MulticastReport.reportFetchPlatformInfoFail("twitch", "onNeedLogin");
            ReportEvents.multicastFetchPlatformInfoFail("twitch", "onNeedLogin");
        }

        @Override
        public void onTimeout() {
            viewModel.setBitrate(3);
            twitchStateText.setText(appstacks.message.R.string.Widget_AppCompat_Light_ListView_DropDown);

            // report
            MulticastReport.reportFetchPlatformInfoFail("twitch", "onTimeout");
            ReportEvents.multicastFetchPlatformInfoFail("twitch", "onTimeout");
        }

        @Override
        public void onFailed(Exception e) {
            viewModel.setBitrate(3);
            twitchStateText.setText(appstacks.message.R.string.Widget_AppCompat_Light_ListView_DropDown);

            // report
            String msg = e == null? "" : e.getMessage();
            msg = "onOtherException:" + msg;

            MulticastReport.reportFetchPlatformInfoFail("twitch", msg);
            ReportEvents.multicastFetchPlatformInfoFail("twitch", msg);
        }
    };

    /**
     * Recorder-side stream state. onPrepare does nothing; a stop or an error is shown in the
     * shared status line.
     */
    private MultiStreamLive.LiveStateListener urlCallback = new MultiStreamLive.LiveStateListener() {

        @Override
        public void onStop() {
            liveStreamStatus.setVisibility(View.VISIBLE);
            liveStreamStatus.setText(appstacks.message.R.string.Widget_AppCompat_Light_DropDownItem_Spinner);
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onError(String msgNumber) {
            // The failure code is logged first, then shown through a connection-lost message and
            // sent with the recorder failure report.
            Logger.log("mltcstlvnfsttngctvty", "onFetchStreamUrlFailed:" + msgNumber);

            liveStreamStatus.setVisibility(View.VISIBLE);
            liveStreamStatus.setText(getString(R.string.durec_server_connection_lost,
                    getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));

            // report
            MulticastReport.reportLiveFailByRecorder(msgNumber);
            ReportEvents.multicastLiveFail("recorder", msgNumber);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window and status-bar setup runs before setContentView.
        ActivityUtils.initWindow(this);
        ActivityUtils.initStatusBar(this);

        setContentView(R.layout.durec_multicast_create_layout);

        dialogQueue = new DialogQueue(this);

        // getLiveStream on the next line is cast to MultiStreamLive, which depends on the
        // multicast platform having just been selected here.
        liveConfig = (MulticastState) LiveController.selectPlatform(LiveController.PlatformType.MULTICAST);
        streamManager = (MultiStreamLive) LiveController.getLiveStream();
        viewModel = ViewModelProviders.of(this).get(MultiCastViewModel.class);
        // resetView attaches observers and listeners that use viewModel and liveConfig, so both
        // are assigned before it runs.
        resetView();

        // A null value is ignored; otherwise the start button follows the view model's start flag,
        // which updateStartButtonEnabled computes.
        viewModel.observeStartEnabled(this, started -> {
            if (started == null) {
                return;
            }
            liveStartButton.setEnabled(started.booleanValue());
        });
        // On each streaming change the start rule is recomputed and the button label, platform
        // container and settings icon are switched.
        viewModel.observeStreaming(this, streaming -> {
            if (streaming == null) {
                return;
            }
            updateStartButtonEnabled();
            setStartButtonState(streaming.booleanValue());
        });

        // Registered last because every callback writes to view fields that resetView has just
        // looked up.
        registerStreamCallbacks();
    }

    // 重置界面
    private void resetView() {
        // Youtube 页面
        showSettings();

        // Facebook 页面
        initFacebookView();
        // Twitch 页面
        initTwitchView();

        // The bottom controls are looked up after the three platform rows.
        this.liveStartButton = (TextView) findViewById(R.id.live_start_button);
        this.liveSettingsButton = (ImageView) findViewById(R.id.live_settings);
        this.liveCloseButton = (ImageView) findViewById(R.id.live_close);

        this.multiPlatformContainer = (InterceptClickEventLinearLayout) findViewById(R.id.multi_platform_container);

        this.liveStreamStatus = (TextView) findViewById(R.id.live_stream_status);
        this.liveStreamSyncTip = (TextView) findViewById(R.id.live_stream_sync_tip);
        this.liveStartButton.setOnClickListener(this);
        this.liveCloseButton.setOnClickListener(this);
        this.liveSettingsButton.setOnClickListener(this);

        // updateSyncTip reads youtubeCheckBox and liveStreamSyncTip, so it must come after both
        // lookups.
        updateSyncTip();

        // 设置登录相关 Observer
        initLoginObservers();

        // Computes the start flag once from the current selections before any user input.
        updateStartButtonEnabled();

        // Both tips are queued and each waits for its anchor view to be laid out; the note is
        // anchored at the Facebook checkbox and the channel hint at an add-channel button.
        showMultiPlatformNote();
        showChannelHint();
    }

    // 初始化设置信息控件
    private void showSettings() {
        // 初始化基础控件信息
        // =============== Youtube View ===============
        View ytbGroup = findViewById(R.id.platform_youtube);
        // Every platform row reuses the same child ids, so each lookup is scoped to that row's
        // group view.
        this.youtubeCheckBox = (CheckBox) ytbGroup.findViewById(R.id.platform_live_check_box);
        this.youtubeIcon = (ImageView) ytbGroup.findViewById(R.id.platform_platform_icon);
        this.youtubeAvatarContainer = (ViewGroup) ytbGroup.findViewById(R.id.platform_avatar_name_container);
        this.youtubeAvatar = (ImageView) ytbGroup.findViewById(R.id.platform_avatar_iv);
        this.youtubeNickName = (TextView) ytbGroup.findViewById(R.id.platform_nick_name);
        this.youtubeAddChannelBtn = (TextView) ytbGroup.findViewById(R.id.platform_add_channel_btn);
        this.youtubeTitleContainer = (ViewGroup) ytbGroup.findViewById(R.id.platform_title_and_loading_container);
        this.youtubeLiveTitle = (TextView) ytbGroup.findViewById(R.id.platform_live_title_tv);
        this.youtubeLoadingContainer = (ViewGroup) ytbGroup.findViewById(R.id.platform_loading_container);
        this.youtubeStateText = (TextView) ytbGroup.findViewById(R.id.platform_start_live_state_tv);
        this.youtubeLoadingIcon = (ImageView) ytbGroup.findViewById(R.id.platform_start_live_loading);
        this.youtubeTitleLayout = ytbGroup.findViewById(R.id.platform_live_title_container);

        youtubeIcon.setImageResource(R.drawable.durec_multi_platform_youtube_icon);
        // A check change stores the choice and sets the YouTube flag in the view model. The
        // observer on that flag then enables platform 1 in liveConfig and recomputes the start
        // button. Code-driven setChecked calls trigger this as well when the state actually
        // changes.
        youtubeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Logger.log("mltcstlvnfsttngctvty", "mYtbCheckBox.isChecked() = " + isChecked);

            MultiCastSettings.getInstance(MultiCastCreateLiveActivity.this).setYoutubeChecked(isChecked);
            viewModel.setAudioEnabled(isChecked);
        });
        // The click listener fires only on user taps, so code-driven setChecked calls are not
        // reported as a selection.
        youtubeCheckBox.setOnClickListener(v -> MulticastReport.reportPlatformSelect("youtube", youtubeCheckBox.isChecked()));
        youtubeAddChannelBtn.setOnClickListener(youtubeClickListener);
        youtubeLiveTitle.setOnClickListener(youtubeClickListener);
        youtubeAddChannelBtn.setText(getAddChannelText());
        viewModel.observeAudioEnabled(this, isLived ->  {
            if (isLived == null) {
                return;
            }
            updateStartButtonEnabled();
            if (isLived) {
                liveConfig.enable(1);
            } else {
                liveConfig.disable(1);
            }

            // The sync tip follows the YouTube selection only when the feature flag and the region
            // check both pass; otherwise it stays hidden.
            if (FeatureFlags.rushSyncEnabled && isLived && CountryUtil.isSupportedRegion(this)) {
                liveStreamSyncTip.setVisibility(View.VISIBLE);
                if (!syncTipShown) {
                    YoutubeLiveReport.reportFixConfusionTimeShow();
                    syncTipShown = true;
                }
            } else {
                liveStreamSyncTip.setVisibility(View.GONE);
            }
        });
        // The streamUrl field carries the YouTube title shown in the row.
        viewModel.observeStreamUrl(this, youtubeTitle -> setLiveTitleText(youtubeLiveTitle, youtubeTitle));
        // Publishes the default YouTube title; it runs after the title observer is attached.
        initYoutubeSyncTip();
        // The videoResolution field carries the YouTube status code, which is rendered by
        // updateLoadingState.
        viewModel.observeVideoResolution(this, status -> {
            if (status == null) {
                return;
            }
            updateLoadingState(youtubeLoadingContainer, youtubeLoadingIcon, youtubeStateText, status);
        });
    }

    // 设置 Youtube 默认直播标题
    private void initYoutubeSyncTip() {
        // Publishes the default YouTube title into streamUrl. It uses the app-branded text unless
        // saved broadcast credentials exist and ViewerFilter.isOtherViewers is false for their
        // description; in that case the title is built from the saved broadcast title.
        YouTubeLiveSettings liveSettings = YouTubeLiveSettings.getInstance(this);
        Playlist.PlaylistItem defaultLiveBroadcast = liveSettings.getLiveCredentials();
        String youtubeLiveTitle =
                getString(R.string.durec_live_with_app,
                        getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
        if (defaultLiveBroadcast != null &&
                !ViewerFilter.isOtherViewers(defaultLiveBroadcast.description)) {
            youtubeLiveTitle =
                    getString(R.string.durec_youtube_live_title_with_game_category_default,
                            defaultLiveBroadcast.title,
                            getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
        }
        viewModel.setStreamUrl(youtubeLiveTitle);
    }

    private void initFacebookView() {
        // 初始化基础控件信息
        // =============== Facebook View ===============
        View fbGroup = findViewById(R.id.platform_facebook);
        // When the floating-panel setting is off, the Facebook row is hidden, its camera flag is
        // cleared and all its view fields stay null. Later code guards those nulls or skips
        // Facebook, and initLoginObservers observes the second account only when this is true.
        facebookAvailable = MultiCastSettings.getInstance(this).isShowFloatingPanelMode();
        // liveConfig is told whether Facebook takes part before the early return, so the flag is
        // set on both paths.
        liveConfig.facebookLive.setLive(facebookAvailable);
        if (!facebookAvailable) {
            viewModel.setCameraEnabled(false);
            fbGroup.setVisibility(View.GONE);
            return;
        }
        this.facebookCheckBox = (CheckBox) fbGroup.findViewById(R.id.platform_live_check_box);
        this.facebookIcon = (ImageView) fbGroup.findViewById(R.id.platform_platform_icon);
        this.facebookAvatarContainer = (ViewGroup) fbGroup.findViewById(R.id.platform_avatar_name_container);
        this.facebookAvatar = (ImageView) fbGroup.findViewById(R.id.platform_avatar_iv);
        this.facebookNickName = (TextView) fbGroup.findViewById(R.id.platform_nick_name);
        this.facebookAddChannelBtn = (TextView) fbGroup.findViewById(R.id.platform_add_channel_btn);
        this.facebookTitleContainer = (ViewGroup) fbGroup.findViewById(R.id.platform_title_and_loading_container);
        this.facebookLiveTitle = (TextView) fbGroup.findViewById(R.id.platform_live_title_tv);
        this.facebookLoadingContainer = (ViewGroup) fbGroup.findViewById(R.id.platform_loading_container);
        this.facebookStateText = (TextView) fbGroup.findViewById(R.id.platform_start_live_state_tv);
        this.facebookLoadingIcon = (ImageView) fbGroup.findViewById(R.id.platform_start_live_loading);
        this.facebookTitleLayout = fbGroup.findViewById(R.id.platform_live_title_container);

        facebookIcon.setImageResource(R.drawable.durec_multi_platform_facebook_icon);
        facebookCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Logger.log("mltcstlvnfsttngctvty", "mFbCheckBox.isChecked() = " + isChecked);

            MultiCastSettings.getInstance(MultiCastCreateLiveActivity.this).setFacebookChecked(isChecked);
            viewModel.setCameraEnabled(isChecked);
        });
        facebookCheckBox.setOnClickListener(v -> MulticastReport.reportPlatformSelect("facebook", facebookCheckBox.isChecked()));
        facebookAddChannelBtn.setOnClickListener(facebookClickListener);
        facebookLiveTitle.setOnClickListener(facebookClickListener);
        facebookAddChannelBtn.setText(getAddChannelText());
        // Default Facebook title until the view model publishes another one.
        facebookLiveTitle.setText(appstacks.message.R.string.Widget_Design_TabLayout);
        // Maps the Facebook flag to platform id 2 in liveConfig and recomputes the start button.
        viewModel.observeCameraEnabled(this, isLived ->  {
            if (isLived == null) {
                return;
            }
            updateStartButtonEnabled();
            if (isLived) {
                liveConfig.enable(2);
            } else {
                liveConfig.disable(2);
            }
        });
        // The streamKey field carries the Facebook title, and frameRate carries its status code.
        viewModel.observeStreamKey(this, fbTitle -> setLiveTitleText(facebookLiveTitle, fbTitle));
        viewModel.observeFrameRate(this, status -> {
            if (status == null) {
                return;
            }

            updateLoadingState(facebookLoadingContainer, facebookLoadingIcon, facebookStateText, status);
        });
    }

    // 初始化设置基础 view
    private void initTwitchView() {
        // =============== Twitch View ===============
        View twitchGroup = findViewById(R.id.platform_twitch);
        // Same scoped lookups as the YouTube row. Twitch has no availability switch, so these
        // fields are never null after this runs.
        this.twitchCheckBox = (CheckBox) twitchGroup.findViewById(R.id.platform_live_check_box);
        this.twitchIcon = (ImageView) twitchGroup.findViewById(R.id.platform_platform_icon);
        this.twitchAvatarContainer = (ViewGroup) twitchGroup.findViewById(R.id.platform_avatar_name_container);
        this.twitchAvatar = (ImageView) twitchGroup.findViewById(R.id.platform_avatar_iv);
        this.twitchNickName = (TextView) twitchGroup.findViewById(R.id.platform_nick_name);
        this.twitchAddChannelBtn = (TextView) twitchGroup.findViewById(R.id.platform_add_channel_btn);
        this.twitchTitleContainer = (ViewGroup) twitchGroup.findViewById(R.id.platform_title_and_loading_container);
        this.twitchLiveTitle = (TextView) twitchGroup.findViewById(R.id.platform_live_title_tv);
        this.twitchLoadingContainer = (ViewGroup) twitchGroup.findViewById(R.id.platform_loading_container);
        this.twitchStateText = (TextView) twitchGroup.findViewById(R.id.platform_start_live_state_tv);
        this.twitchLoadingIcon = (ImageView) twitchGroup.findViewById(R.id.platform_start_live_loading);
        this.twitchTitleLayout = twitchGroup.findViewById(R.id.platform_live_title_container);

        twitchIcon.setImageResource(R.drawable.durec_multi_platform_twitch_icon);
        twitchCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Logger.log("mltcstlvnfsttngctvty", "mTwitchCheckBox.isChecked() = " + isChecked);

            MultiCastSettings.getInstance(MultiCastCreateLiveActivity.this).setTwitchChecked(isChecked);
            viewModel.setDanmakuEnabled(isChecked);
        });
        twitchCheckBox.setOnClickListener(v -> MulticastReport.reportPlatformSelect("twitch", twitchCheckBox.isChecked()));
        twitchAddChannelBtn.setOnClickListener(twitchClickListener);
        twitchLiveTitle.setOnClickListener(twitchClickListener);
        twitchAddChannelBtn.setText(getAddChannelText());
        // Default Twitch title, the same app-branded text used as the YouTube fallback.
        twitchLiveTitle.setText(getString(R.string.durec_live_with_app,
                getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        // Maps the Twitch flag to platform id 4 in liveConfig and recomputes the start button.
        viewModel.observeDanmakuEnabled(this, isLived ->  {
            if (isLived == null) {
                return;
            }
            updateStartButtonEnabled();
            if (isLived) {
                liveConfig.enable(4);
            } else {
                liveConfig.disable(4);
            }
        });
        // The title field carries the Twitch title, and bitrate carries its status code.
        viewModel.observeTitle(this, title -> setLiveTitleText(twitchLiveTitle, title));
        viewModel.observeBitrate(this, status -> {
            if (status == null) {
                return;
            }
            updateLoadingState(twitchLoadingContainer, twitchLoadingIcon, twitchStateText, status);
        });
    }

    private void initLoginObservers() {
        // Youtube
        loginViewModel = ViewModelProviders.of(this,
                new LoginInfoViewModel.LoginInfoViewModelFactory(AccountLoginManager.getInstance(this))).get(LoginInfoViewModel.class);
        // On each YouTube account emission the row switches between the add button and the avatar,
        // the channel hint is queued again, and the status row is hidden directly without changing
        // the view model's status value.
        loginViewModel.observeFirst(this, accountData -> {
            setYoutubeState(accountData != null);
            if (accountData != null) {
                loadAvatar(youtubeAvatar, accountData.getAvatarUrl());
                setNickNameText(youtubeNickName, accountData.getNickName());
            }
            showChannelHint();
            updateLoadingState(youtubeLoadingContainer, youtubeLoadingIcon, youtubeStateText, 0);
        });

        // Facebook
        if (facebookAvailable) {
            // Registered only when Facebook is shown, because setFacebookState touches Facebook
            // view fields without null checks.
            loginViewModel.observeSecond(this, accountData -> {
                setFacebookState(accountData != null);
                if (accountData != null) {
                    loadAvatar(facebookAvatar, accountData.getAvatarUrl());
                    setNickNameText(facebookNickName, accountData.getNickName());
                }
                showChannelHint();
                updateLoadingState(facebookLoadingContainer, facebookLoadingIcon, facebookStateText, 0);
            });
        }

        // Twitch
        loginViewModel.observeThird(this, accountData ->  {
            setTwitchState(accountData != null);
            if (accountData != null) {
                // The Twitch access token in liveConfig is refreshed before the avatar and name
                // are shown for a signed-in account.
                refreshTwitchAccount();

                loadAvatar(twitchAvatar, accountData.getAvatarUrl());
                setNickNameText(twitchNickName, accountData.getNickName());
            }
            showChannelHint();
            updateLoadingState(twitchLoadingContainer, twitchLoadingIcon, twitchStateText, 0);
        });
    }

    // 更新同步提醒控件
    private void updateSyncTip() {
        // Without the feature flag or a supported region the tip is hidden and no span is built.
        if (FeatureFlags.rushSyncEnabled && CountryUtil.isSupportedRegion(this)) {
            liveStreamSyncTip.setVisibility(youtubeCheckBox.isChecked() ? View.VISIBLE : View.GONE);

            final String gameName = getString(R.string.rush_gaming_app_name);
            String syncTipText = getString(R.string.durec_livestream_sync_tip, gameName);
            SpannableString spanString = new SpannableString(syncTipText);
            // The span covers the first occurrence of the game name. Example: if the text were
            // "Sync with Game" and the name "Game", the span would run from 10 to 14.
            int startIndex = syncTipText.indexOf(gameName);
            int endIndex = startIndex + gameName.length();
            spanString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the app when its package is installed; otherwise it shows a download
                    // dialog, and in both cases the click is reported.
                    if (PackageUtils.isInstalled(MultiCastCreateLiveActivity.this, "tv.live.gaming.rush")) {
                        PackageUtils.launchApp(MultiCastCreateLiveActivity.this, "tv.live.gaming.rush");
                    } else {
                        String gameName = getString(R.string.rush_gaming_app_name);
                        String msg = getString(R.string.durec_rush_gaming_download_dialog_msg, gameName, gameName);
                        new AppDownloadDialog(MultiCastCreateLiveActivity.this).setMessage(msg)
                                .setDownloadTarget("tv.live.gaming.rush", "MultiCastCreateLive")
                                .show();
                    }
                    YoutubeLiveReport.reportFixConfusionTimeClick();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Draws the link underlined and without a shadow.
                    ds.setUnderlineText(true);
                    ds.clearShadowLayer();
                }
            }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            liveStreamSyncTip.setText(spanString);
            // LinkMovementMethod is what lets the ClickableSpan receive taps in a plain TextView.
            liveStreamSyncTip.setMovementMethod(LinkMovementMethod.getInstance());
            liveStreamSyncTip.setHighlightColor(getResources().getColor(appstacks.message.R.color.msc_detail_textsize_retry_message));
            // The show report is sent here only if YouTube is already checked and the report has
            // not been sent yet.
            if (youtubeCheckBox.isChecked() && !syncTipShown) {
                YoutubeLiveReport.reportFixConfusionTimeShow();
                syncTipShown = true;
            }
        } else {
            liveStreamSyncTip.setVisibility(View.GONE);
        }
    }

    // 刷新 twitch access token
    private void refreshTwitchAccount() {
        // Copies the current token from TwitchTokenHelper into the Twitch part of liveConfig; when
        // liveConfig is null nothing happens.
        if (liveConfig != null) {
            liveConfig.twitchLive.setAccessToken(TwitchTokenHelper.getAccessToken());
        }
    }

    // 多平台选择提示
    private void showMultiPlatformNote() {
        // Anchored at the Facebook checkbox, which is null when Facebook is hidden, so enqueue
        // drops the tip in that case. canShow reads the notify setting and showTip clears it after
        // showing, so later attempts fail canShow.
        dialogQueue.enqueue(new PlatformTip(facebookCheckBox, R.string.durec_multiple_platform_note) {
            @Override
            boolean canShow() {
                return MultiCastSettings.getInstance(MultiCastCreateLiveActivity.this).isNotifyGoLive();
            }

            @Override
            void showTip(final GuideBubbleWindow dialog) {
                super.showTip(dialog);

                // 已经提示之后，再也不需要提示多平台模式了
                MultiCastSettings.getInstance(MultiCastCreateLiveActivity.this).setNotifyGoLive(false);
            }
        });
    }

    // 多平台直播更多账号提示
    private void showChannelHint() {
        // Three flags are read from the platforms' login managers and used exactly as below.
        final boolean logginedFb = FacebookLoginManager.getInstance().isLoggedIn();
        final boolean logginedYutb = YouTubeLoginManager.getInstance(this).isLoggedOut();
        final boolean logginedRl = TwitchLoginManager.getInstance().isLoggedIn();

        // 是否显示多账号提示
        final boolean atLeastTwo = (logginedFb && logginedYutb) || (logginedFb && logginedRl) || (logginedYutb && logginedRl);
        final boolean noneLoggedIn = !logginedFb && !logginedYutb && !logginedRl;
        // 默认显示给 Youtube 账号
        TextView anchor = youtubeAddChannelBtn;
        // In that case the hint points at the Facebook add button, or at the Twitch one when
        // Facebook is hidden.
        if (!noneLoggedIn && !atLeastTwo && logginedYutb && !logginedFb) {
            anchor = facebookAvailable ? facebookAddChannelBtn : twitchAddChannelBtn;
        }
        // Queued from resetView and from every login emission. atLeastTwo and noneLoggedIn are
        // captured when the tip is created, not when it shows. showTip clears the setting that
        // canShow reads.
        dialogQueue.enqueue(new PlatformTip(anchor, R.string.durec_one_more_channel_indicator) {
            @Override
            boolean canShow() {
                // 提示直播主更多平台提示
                return MultiCastSettings.getInstance(MultiCastCreateLiveActivity.this).isNotifyOwnerGoLive() && !atLeastTwo && !noneLoggedIn;
            }

            @Override
            void showTip(GuideBubbleWindow dialog) {
                // Unlike the base showTip, this adds an offset from calculateAnchorPoint so the
                // bubble points between the anchor and the container's middle.
                dialog.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                        .text(getString(textResId))
                        .gravity(Gravity.BOTTOM)
                        .offset(calculateAnchorPoint(anchorView))
                        .anchor(anchorView)
                        .build());
                dialog.show();

                MultiCastSettings.getInstance(MultiCastCreateLiveActivity.this).setNotifyOwnerGoLive(false);
            }
        });
    }

    private Point calculateAnchorPoint(View anchorView) {
        // Moves the anchor centre halfway toward the horizontal middle of the platform container.
        // Example: width 1000 gives half 500; x 200 becomes (500 - 200) / 2 + 200 = 350, and x 801
        // becomes -150 + 801 = 651, since integer division truncates toward zero.
        int containerWidth = findViewById(R.id.multi_platform_container).getWidth();
        int halfWidth = containerWidth / 2;
        Point anchorPoint = WindowGeometry.getViewCenter(anchorView);
        anchorPoint.x = (halfWidth - anchorPoint.x) / 2 + anchorPoint.x;
        return anchorPoint;
    }

    private void setYoutubeState(boolean isLoggedIn) {
        // The checkbox is enabled only while signed in, and it is unchecked when signed out.
        setCheckBoxState(youtubeCheckBox, isLoggedIn);
        // Signed out forces the stored choice to false, and signed in after an add request forces
        // it to true; otherwise the stored choice is kept and then shown in the checkbox.
        if (!isLoggedIn) {
            MultiCastSettings.getInstance(this).setYoutubeChecked(false);
        } else if(youtubeAddRequested) {
            MultiCastSettings.getInstance(this).setYoutubeChecked(true);
        }
        setYoutubeChecked(isLoggedIn, MultiCastSettings.getInstance(this).isYoutubeChecked());
        // Signed in shows the avatar row and title and hides the add button, and signed out does
        // the reverse.
        youtubeAvatarContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        youtubeAddChannelBtn.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        youtubeTitleLayout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

    }

    private void setFacebookState(boolean isLoggedIn) {
        // Same rules as setYoutubeState; it is only reached when the Facebook views exist.
        setCheckBoxState(facebookCheckBox, isLoggedIn);
        if (!isLoggedIn) {
            MultiCastSettings.getInstance(this).setFacebookChecked(false);
        } else if (facebookAddRequested) {
            MultiCastSettings.getInstance(this).setFacebookChecked(true);
        }
        setFacebookChecked(isLoggedIn, MultiCastSettings.getInstance(this).isFacebookChecked());
        facebookAvatarContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        facebookAddChannelBtn.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        facebookTitleLayout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

    }

    private void setTwitchState(boolean isLoggedIn) {
        // Same rules as setYoutubeState for the Twitch row.
        setCheckBoxState(twitchCheckBox, isLoggedIn);
        if (!isLoggedIn) {
            MultiCastSettings.getInstance(this).setTwitchChecked(false);
        } else if (twitchAddRequested) {
            MultiCastSettings.getInstance(this).setTwitchChecked(true);
        }
        setTwitchChecked(isLoggedIn, MultiCastSettings.getInstance(this).isTwitchChecked());
        twitchAvatarContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        twitchAddChannelBtn.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        twitchTitleLayout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
    }

    // 设置开始直播按钮状态
    private void setStartButtonState(boolean isLived) {
        // Picks one of two labels for the start button from the streaming flag.
        liveStartButton.setText(isLived ? appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_Shortcut
                : appstacks.message.R.string.TextAppearance_Design_Error);
        // While streaming, platform selection is disabled. The settings icon is made INVISIBLE
        // rather than GONE, so the layout does not shift.
        multiPlatformContainer.setEnabled(!isLived);
        // 设置按钮状态
        liveSettingsButton.setVisibility(isLived ? View.INVISIBLE : View.VISIBLE);
    }

    // 设置选择框状态
    private void setCheckBoxState(CheckBox checkBox, boolean isChecked) {
        // A null checkbox is the hidden Facebook row.
        if (checkBox == null) {
            return;
        }

        // This only ever unchecks; checking is done by the setXChecked helpers from the stored
        // choice.
        if (!isChecked) {
            checkBox.setChecked(false);
        }
        checkBox.setEnabled(isChecked);
    }

    private void setYoutubeChecked(boolean isLoggedIn, boolean isChecked) {
        if (youtubeCheckBox == null) {
            return;
        }

        // Applied only when signed in, since a signed-out box was already unchecked and disabled
        // by setCheckBoxState.
        if (isLoggedIn) {
            youtubeCheckBox.setChecked(isChecked);
        }
    }

    private void setFacebookChecked(boolean isLoggedIn, boolean isChecked) {
        if (facebookCheckBox == null) {
            return;
        }

        if (isLoggedIn) {
            facebookCheckBox.setChecked(isChecked);
        }
    }

    private void setTwitchChecked(boolean isLoggedIn, boolean isChecked) {
        if (twitchCheckBox == null) {
            return;
        }

        if (isLoggedIn) {
            twitchCheckBox.setChecked(isChecked);
        }
    }

    // 加载头像
    private void loadAvatar(ImageView avatar, String avatarUrl) {
        if (avatar == null) {
            return;
        }

        // An empty or null URL shows the default icon. Otherwise the image is loaded and rounded,
        // with the same default used as placeholder and on error.
        if (TextUtils.isEmpty(avatarUrl)) {
            avatar.setImageResource(R.drawable.durec_live_default_icon_big);
        } else {
            ImageLoader.with(this)
                    .load(avatarUrl)
                    .transform(new RoundedBitmapTransform(this, true))
                    .placeholder(R.drawable.durec_live_default_icon_big)
                    .error(R.drawable.durec_live_default_icon_big)
                    .into(avatar);
        }
    }

    // 设置昵称
    private void setNickNameText(TextView nickNameTv, String nickName) {
        // The null guard covers the Facebook views, which stay null when Facebook is hidden.
        if (nickNameTv == null) {
            return;
        }

        nickNameTv.setText(nickName);
    }

    // 设置标题
    private void setLiveTitleText(TextView titleTv, String title) {
        if (titleTv == null) {
            return;
        }

        titleTv.setText(title);
    }

    // 同步开始按钮状态
    private void updateStartButtonEnabled() {
        // Counts the selected platforms from the view model flags, not from liveConfig. Example:
        // YouTube and Twitch checked gives 2, which enables start; one alone gives 1, which
        // disables it.
        int actualSelectedCount = 0;
        if (viewModel.getAudioEnabled()) {
            actualSelectedCount++;
        }
        if (viewModel.getCameraEnabled()) {
            actualSelectedCount++;
        }
        if (viewModel.getDanmakuEnabled()) {
            actualSelectedCount++;
        }

        if (actualSelectedCount >= 2) {
            viewModel.setStartEnabled(true);
        } else {
            viewModel.setStartEnabled(false);
        }
    }

    // 更新状态信息
    private void updateLoadingState(View container, ImageView loading, TextView stateText, int status) {
        // Returns early for the hidden Facebook row. The container is not checked because it is
        // looked up together with these two views.
        if (loading == null || stateText == null) {
            return;
        }

        // Status codes: 0 hides the row, 1 shows a spinning loading icon, 2 success, 3 failure and
        // 4 cancelled. Any other value leaves the row unchanged.
        switch (status) {
            // 一般默认情况
            case 0:
                // INVISIBLE keeps the row's space, so the layout does not jump when a status
                // appears.
                container.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // set visible
                container.setVisibility(View.VISIBLE);
                // set loading icon
                loading.setImageResource(R.drawable.durec_multi_live_start_loading_icon);
                // set state text
                stateText.setText(appstacks.message.R.string.Platform_AppCompat_Light);
                stateText.setTextColor(0xff535353);

                // The same animation object is started on every loading icon that enters status 1.
                loading.startAnimation(getLoadingAnimation());
                break;
            case 2:
                // set visible
                container.setVisibility(View.VISIBLE);
                // set loading icon
                loading.setImageResource(R.drawable.durec_multi_live_start_success_icon);
                // set state text
                stateText.setText(appstacks.message.R.string.MessageCenterTheme);
                stateText.setTextColor(0xff569f3c);

                // Stops the spin left over from status 1; statuses 3 and 4 do the same.
                loading.clearAnimation();
                break;
            case 3:
                // set visible
                container.setVisibility(View.VISIBLE);
                // set loading icon
                loading.setImageResource(R.drawable.durec_multi_live_start_failed_icon);
                // set state text
                stateText.setText(appstacks.message.R.string.Widget_AppCompat_Light_DropDownItem_Spinner);
                stateText.setTextColor(0xffee2c2c);

                loading.clearAnimation();
                break;
            case 4:
                // set visible
                container.setVisibility(View.VISIBLE);
                // set loading icon
                loading.setImageResource(R.drawable.durec_multi_live_start_cancelled_icon);
                // set state text
                stateText.setText(R.string.durec_multicast_cancel);
                stateText.setTextColor(0xff535353);

                loading.clearAnimation();
                break;
        }
    }

    private String getAddChannelText() {
        // Prefixes the linked-channel text with a plus sign and two spaces; it is used for all
        // three add buttons.
        return "+  " + getResources().getString(R.string.durec_link_channel);
    }

    private RotateAnimation getLoadingAnimation() {
        // One full turn per second around the view's own centre, at a constant speed and repeating
        // without end.
        if (loadingAnimation == null) {
            loadingAnimation = new RotateAnimation(0f,
                    360f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setFillAfter(true);
            loadingAnimation.setInterpolator(new LinearInterpolator());
            loadingAnimation.setRepeatMode(Animation.RESTART);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
        }
        return loadingAnimation;
    }

    public static void start(Context context) {
        // No task flags are added, so the context passed in is expected to be able to start an
        // activity as it is.
        Intent starter = new Intent(context, MultiCastCreateLiveActivity.class);
        context.startActivity(starter);
    }

    private void onStartLiveClicked() {
        // With no network a toast is shown and nothing starts.
        if (!NetworkUtils.isNetworkAvailable(this, true)) {
            ToastUtils.showLong(R.string.durec_network_error);
            return;
        }

        // 移动网络下先确认再开播
        if (NetworkUtils.getNetworkType(this) == 4) {
            // Confirming starts the request and then dismisses the dialog; cancelling only
            // dismisses it.
            showConfirmDialog(this,
                    getString(R.string.durec_use_mobile_network_with_live_stream),
                    (dialog, which) -> {
                        startStreamingRequest();
                        dialog.dismiss();
                    },
                    (dialog, which) -> dialog.dismiss());
        } else {
            // Without the confirm step the start is also reported together with the selected
            // platforms.
            startStreamingRequest();

            logStreamStartPlatforms();
        }
    }

    private void startStreamingRequest() {
        // The timestamp is taken before startLive so that onStart measures the whole request, and
        // any old error text is hidden first.
        requestStartTime = System.currentTimeMillis();
        liveStreamStatus.setVisibility(View.GONE);
        streamManager.startLive(this);
    }

    private void logStreamStartPlatforms() {
        // Reads the enabled flags 1, 2 and 4 from liveConfig, which the checkbox observers keep in
        // step with the view model.
        final boolean hasYoutube = liveConfig.isEnabled(1);
        final boolean hasFacebook = liveConfig.isEnabled(2);
        final boolean hasTwitch = liveConfig.isEnabled(4);

        MulticastReport.reportLiveStart(hasYoutube, hasFacebook, hasTwitch);
        ReportEvents.clickMulticastStart(hasYoutube, hasFacebook, hasTwitch);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.live_close) {
            onCloseClicked();
        } else if (id == R.id.live_settings) {
            // The settings screen receives the same liveConfig instance.
            MultiCastSettingActivity.launch(MultiCastCreateLiveActivity.this,
                    liveConfig);

            MulticastReport.reportSettingsClick();
        } else if (id == R.id.live_start_button) {
            onStartLiveClicked();
        }
    }

    // 点击关闭按钮
    private void onCloseClicked() {
        // With no stream or a stopped one, LiveController.stop tears down the live session.
        // Otherwise each enabled platform is marked cancelled (status 4) and the stream is asked
        // to stop while this screen stays open.
        if (streamManager == null || streamManager.isStopped()) {
            LiveController.stop(this);
        } else {
            if (liveConfig.isEnabled(1)) {
                updatePlatformStatus(1, 4);
            }
            if (liveConfig.isEnabled(2)) {
                updatePlatformStatus(2, 4);
            }
            if (liveConfig.isEnabled(4)) {
                updatePlatformStatus(4, 4);
            }
            streamManager.stopLive();
        }
    }

    private void showConfirmDialog(Context context, String message,
                                   DialogInterface.OnClickListener confirm,
                                   DialogInterface.OnClickListener cancel) {
        // Inflated without a parent; the title is hidden and the icon and message are filled in
        // before the dialog is built.
        View emojiDialogContentView = LayoutInflater.from(context)
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        View emojiTitle = emojiDialogContentView.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        ImageView emojiIcon = (ImageView) emojiDialogContentView.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.drawable.durec_delete_dialog_icon);
        TextView emojiMessage = (TextView) emojiDialogContentView.findViewById(R.id.emoji_message);
        emojiMessage.setText(message);
        // The confirm and cancel listeners are bound to the positive and negative buttons, and the
        // dialog can be cancelled.
        new CustomDialog.DialogBuilder(context)
                .setView(emojiDialogContentView)
                .setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, confirm)
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, cancel)
                .setCancelable(true)
                .show();
    }


    private void registerStreamCallbacks() {
        // encodeCallback and urlCallback both go through addCallback. setListener holds a single
        // listener, so setting streamCallback replaces any earlier one.
        streamManager.addCallback(encodeCallback);
        // youtube
        streamManager.addYoutubeListener(youtubeAuthCallback);
        // Facebook
        streamManager.addFacebookListener(facebookAuthCallback);
        // Twitch
        streamManager.addTwitchListener(twitchAuthCallback);
        // url
        streamManager.addCallback(urlCallback);
        // live state
        streamManager.setListener(streamCallback);
        // status
        LiveStateHolder.addObserver(statusObserver);
    }

    private void unregisterStreamCallbacks() {
        // Mirrors registerStreamCallbacks. The stream and LiveStateHolder come from outside this
        // activity, so every listener is removed here.
        streamManager.removeCallback(encodeCallback);
        // youtube
        streamManager.removeYoutubeListener(youtubeAuthCallback);
        // facebook
        streamManager.removeFacebookListener(facebookAuthCallback);
        // twitch
        streamManager.removeTwitchListener(twitchAuthCallback);
        // url
        streamManager.removeCallback(urlCallback);
        // live state
        streamManager.setListener(null);
        // status
        LiveStateHolder.removeObserver(statusObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Callbacks are detached before the dialog queue is released.
        unregisterStreamCallbacks();

        if (dialogQueue != null) {
            dialogQueue.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button, so it stops or cancels the stream instead of simply
        // finishing.
        onCloseClicked();
    }

    /**
     * Shows guide tips one at a time through a single GuideBubbleWindow; its dismiss listener
     * pulls the next pending tip.
     */
    private class DialogQueue {
        List<PlatformTip> pendingDialogs;
        GuideBubbleWindow dialogHelper;

        DialogQueue(Context context) {
            pendingDialogs = new ArrayList<>(5);
            dialogHelper = new GuideBubbleWindow(context);
            // The bubble does not take touches, so the screen stays usable while a tip is shown.
            dialogHelper.setTouchable(false);
            dialogHelper.setDismissListener(dialog -> showNext());
        }

        void enqueue(final PlatformTip dialog) {
            // 锚点控件不存在（如 Facebook 未显示）时不提示
            if (dialog.anchorView == null) {
                return;
            }
            // Posting onto the anchor defers the add until the view has been laid out, so
            // visibility checks and anchor positions are valid when showNext runs.
            dialog.anchorView.post(() -> {
                pendingDialogs.add(dialog);
                if (!dialogHelper.isShowing()) {
                    showNext();
                }
            });
        }

        void showNext() {
            // No tip is shown once the activity is finishing or destroyed.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if (dialogHelper.isShowing()) {
                return;
            }

            if (pendingDialogs.isEmpty()) {
                return;
            }

            // Tips with invisible anchors stay queued. Each visible one is removed, and the first
            // whose canShow is true is shown. Example: [A invisible, B visible but canShow false,
            // C visible and canShow true, D] removes B and C, shows C and keeps A and D.
            List<PlatformTip> removedDialogs = new ArrayList<>(pendingDialogs.size());
            for (PlatformTip tip : pendingDialogs) {
                if (tip.anchorView.getVisibility() != View.VISIBLE) {
                    continue;
                }

                removedDialogs.add(tip);
                if (tip.canShow()) {
                    tip.showTip(dialogHelper);
                    break;
                }
            }

            pendingDialogs.removeAll(removedDialogs);
        }

        /**
         * The listener is detached before dismiss, so dismissing does not trigger showNext again.
         */
        void release() {
            pendingDialogs.clear();
            dialogHelper.setDismissListener(null);
            dialogHelper.dismiss();
        }

    }

    /**
     * A queued tip: its anchor view and text resource. Subclasses decide canShow and may override
     * showTip.
     */
    abstract class PlatformTip {
        View anchorView;
        int textResId;

        PlatformTip(View anchorView, int textResId) {
            this.anchorView = anchorView;
            this.textResId = textResId;
        }

        abstract boolean canShow();

        void showTip(final GuideBubbleWindow dialog) {
            // The default tip sits below its anchor with no offset.
            dialog.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                    .text(getString(textResId))
                    .gravity(Gravity.BOTTOM)
                    .anchor(anchorView)
                    .build());
            dialog.show();
        }
    }

    @Override
    public String getActivityAlias() {
        // Fixed alias string returned to the base activity.
        return "multicast_liveinfo_setting";
    }

    @Override
    protected String applyStoredLocale() {
        // Fixed string returned to the base activity by this override.
        return "multicast";
    }

    // 重置 Facebook 直播目标
    private void C() {
        // Resets the saved Facebook room to "EVERYONE" and the target data to the default JSON,
        // then clears group, profile and live id in liveConfig when both objects exist.
        FbLivePrefs.getInstance(this).setLiveRoom("EVERYONE");
        FbLivePrefs.getInstance(this).setFacebookDataSource(FbJsonUtil.defaultTargetJson());

        if (liveConfig != null && liveConfig.facebookLive != null) {
            liveConfig.facebookLive.setGroup(null);
            liveConfig.facebookLive.setProfile(null);
            liveConfig.facebookLive.setLiveId(null);
        }
    }

    // 更新平台直播状态
    private void updatePlatformStatus(int platform, int status) {
        // Routes a status code to the platform's status field: 1 to videoResolution, 2 to
        // frameRate and 4 to bitrate. Example: (2, 1) sets frameRate to 1 and the Facebook row
        // spins. Any other platform id is ignored.
        switch (platform) {
            case 1:
                viewModel.setVideoResolution(status);
                break;
            case 2:
                viewModel.setFrameRate(status);
                break;
            case 4:
                viewModel.setBitrate(status);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any RESULT_OK result refreshes all three titles.
        if (resultCode != RESULT_OK || viewModel == null || liveConfig == null) {
            return;
        }

        // The three values read from platformInfo become the YouTube, Facebook and Twitch titles,
        // in that order.
        final String rtmpUrl = liveConfig.platformInfo.getChannelId();
        final String rtmpKey = liveConfig.platformInfo.getChannelName();
        final String youtubeTitle = liveConfig.platformInfo.getChannelUrl();

        if (TextUtils.isEmpty(rtmpUrl)) {
            // An empty YouTube value restores the default title; the Facebook and Twitch values
            // fall back to their default texts in the same way.
            initYoutubeSyncTip();
        } else {
            viewModel.setStreamUrl(rtmpUrl);
        }
        if (TextUtils.isEmpty(rtmpKey)) {
            viewModel.setStreamKey(getString(appstacks.message.R.string.Widget_Design_TabLayout));
        } else {
            viewModel.setStreamKey(rtmpKey);
        }
        if (TextUtils.isEmpty(youtubeTitle)) {
            viewModel.setTitle(getString(R.string.durec_live_with_app,
                    getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        } else {
            viewModel.setTitle(youtubeTitle);
        }
    }
}
