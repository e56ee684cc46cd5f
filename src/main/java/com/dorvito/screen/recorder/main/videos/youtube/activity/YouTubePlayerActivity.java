/*
 * Plays a YouTube video, or one entry of a stored playlist, in a custom player view, with its
 * title, description, an optional app recommendation card and an optional uploader card below it,
 * and logs analytics throughout. onCreate reads the launching intent into fields and opens the URL
 * elsewhere when the YouTube app is absent. Otherwise it wires the player callbacks and views and
 * registers a network listener. Shared flags (videoLoaded, playerReady, pausedByUser,
 * resumeLoadPending, seekPositionMs) tie together the player callbacks, the network handler, the
 * mobile-data dialog and the lifecycle methods. Pausing saves the position, and onResume reopens
 * the video when a load is pending. Watch time builds up between PLAYING and PAUSED/STOP and is
 * reported when the video switches or the activity is destroyed.
 */
package com.dorvito.screen.recorder.main.videos.youtube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoData;
import com.dorvito.screen.recorder.main.videos.feed.ReportUtils;
import com.dorvito.screen.recorder.main.videos.feed.VideoFeed;
import com.dorvito.screen.recorder.main.videos.youtube.PlaylistUtils;
import com.dorvito.screen.recorder.main.videos.youtube.network.NetworkChangeListener;
import com.dorvito.screen.recorder.main.videos.youtube.controller.YouTubeMediaController;
import com.dorvito.screen.recorder.main.videos.youtube.player.BaseYouTubePlayer;
import com.dorvito.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.PackageUtils;

import java.util.List;

public class YouTubePlayerActivity extends BaseYouTubeActivity {

    private static final String TAG = "CustomYouTubePlayer";

    /**
     * Set only when the intent carries a positive playlist_key; while it is null or empty the
     * activity plays the single video described by the intent's data URI and extras.
     */
    private List<VideoFeed> playlist;

    /**
     * Position of the current entry in playlist; the switch listener moves it by one, and
     * loadCurrentVideo ignores values outside the list.
     */
    private int playIndex;
    /**
     * Never reset after the first PLAYING state, so success events fire once per activity
     * instance, and failure labels read "beginning" before that point and "middle" after it.
     */
    private boolean firstPlay = true;

    private String videoUrl;
    private String videoTitle;
    private String videoDescription;
    /**
     * Non-null only when the intent asks for a recommendation and the named package is not
     * installed; bindAppCard shows or hides the card from this.
     */
    private ExtraInfoData appRecommend;

    /**
     * Position to restore on the next onVideoLoaded. It comes from a playlist entry's skipSecond
     * or from pauseAndSaveProgress and is cleared once the seek is applied.
     */
    private int seekPositionMs;

    private LinearLayout playerLayout;
    private DuYouTubePlayer youTubePlayer;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView shareButton;
    private CardView appCard;
    private ScrollView contentScroll;

    /**
     * True after the load callback; false after an error and in onPause. The play button, network
     * handler and dialog use it to choose between resuming in place and reopening the URL.
     */
    private boolean videoLoaded;
    /**
     * Mirrors the last state applied by setFullscreenMode.
     */
    private boolean fullscreen;
    /**
     * Counts back presses spent leaving fullscreen; it is reset whenever fullscreen changes.
     */
    private int backPressCount;
    /**
     * When true, onResume releases the player and reopens the video, unless the user paused it or
     * it has completed.
     */
    private boolean resumeLoadPending;
    /**
     * Set by the play button only; while true, onResume does not auto-reload and a return to wifi
     * does not autoplay.
     */
    private boolean pausedByUser;

    private CardView userCard;
    private ImageView userAvatar;
    private TextView userNameView;
    private TextView userVideoCountView;

    private String userName;
    private String avatarUrl;
    private int userId;
    private int userVideoCount;
    private String source;
    private String feedLabel;

    private NetworkChangeListener networkListener;
    private boolean dialogShowing;
    /**
     * Kept so a switch back to wifi can dismiss the prompt while dialogShowing is true.
     */
    private CustomDialog networkDialog;

    // 1 = wifi, 4 = mobile, -1 = no network, null = not yet known
    private Integer lastNetworkType;

    /**
     * elapsedRealtime at the last PLAYING state; 0 means no segment is being timed. Closed
     * segments are added to watchedMs.
     */
    private long playStartTime = 0;
    private long watchedMs = 0;

    /**
     * -1 means no feed id, and reportWatchDuration skips the per-video report unless this is
     * positive.
     */
    private int feedVideoId = -1;
    /**
     * True only after a successful player initialization; switchVideo releases and stops the
     * player first while it is false.
     */
    private boolean playerReady = false;

    /**
     * Returns false when there is no intent or no data URI, which makes onCreate finish. In
     * playlist mode the URL and text come from the playlist entry, not from the URI.
     */
    private boolean parseIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        source = intent.getStringExtra("from");

        long playlistKey = intent.getLongExtra("playlist_key", -1);
        if (playlistKey > 0) {
            playlist = PlaylistUtils.getPlaylist(playlistKey);
            PlaylistUtils.markUsed(playlistKey);
        }
        // Defaults to the first entry; an out-of-range index leaves the video fields null, because
        // loadCurrentVideo returns early.
        playIndex = intent.getIntExtra("play_index", 0);

        if (playlist == null || playlist.isEmpty()) {
            Logger.log(TAG, "Host:" + uri.getHost() + " " + uri.getQueryParameter("v"));
            videoUrl = uri.toString();

            Logger.log(TAG, "Video path;" + videoUrl);
            videoTitle = intent.getStringExtra("title");
            videoDescription = intent.getStringExtra("description");
            boolean hasAppRecommend = intent.getBooleanExtra("has_app_recommend", false);
            String pkg = intent.getStringExtra("app_pkg");
            // The card is built only for apps that are not yet installed, so an installed app
            // never gets a recommendation.
            if (hasAppRecommend && !PackageUtils.isInstalled(this, pkg)) {
                appRecommend = new ExtraInfoData();
                appRecommend.action = new ExtraInfoData.ExtraInfoAction();
                appRecommend.action.jump = new ActionIntentFactory.ActionData();
                appRecommend.action.jump.dataUri = intent.getStringExtra("app_url");
                appRecommend.icon = intent.getStringExtra("app_icon");
                appRecommend.title = intent.getStringExtra("app_name");
                appRecommend.shortDesc = intent.getStringExtra("app_desc");
                appRecommend.showAdMark = intent.getBooleanExtra("show_ad_mark", false);
            }
            // Uploader fields are read only for the "userVideo" source; bindUserInfo and
            // initUserCard use the same check.
            if (TextUtils.equals(source, "userVideo")) {
                userId = intent.getIntExtra("userId", 0);
                userName = intent.getStringExtra("userName");
                avatarUrl = intent.getStringExtra("avatarUrl");
                userVideoCount = intent.getIntExtra("videoCount", 0);
            }
        } else {
            loadCurrentVideo();
        }

        // This runs after loadCurrentVideo, so for the "videoFeed" source the intent's video_id
        // replaces the id taken from the playlist entry, and it falls back to -1 when that extra
        // is absent.
        if (TextUtils.equals(source, "videoFeed")) {
            feedLabel = intent.getStringExtra("labelName");
            feedVideoId = intent.getIntExtra("video_id", -1);
        }

        return true;
    }

    /**
     * Copies the entry at playIndex into the fields that the views and the player read. For
     * example, skipSecond 15 becomes seekPositionMs 15000, which is applied once the video loads.
     */
    private void loadCurrentVideo() {
        if (playlist == null || playIndex < 0 || playIndex >= playlist.size()) {
            return;
        }
        VideoFeed feed = playlist.get(playIndex);

        videoUrl = feed.videoUrl;
        Logger.log(TAG, "Video path;" + videoUrl);
        videoTitle = feed.name;
        videoDescription = feed.description;

        seekPositionMs = feed.skipSecond * 1000;

        feedVideoId = feed.id;
    }

    private boolean hasPreviousVideo() {
        return playlist != null && !playlist.isEmpty() && playIndex > 0;
    }

    /**
     * With three entries, indexes 0 and 1 have a next video and index 2 does not.
     */
    private boolean hasNextVideo() {
        return playlist != null && !playlist.isEmpty() && playIndex >= 0 && playIndex < playlist.size() - 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On isFlyme devices the fullscreen flag is set here, before the content view exists, and
        // setFullscreenMode never toggles it there.
        if (DeviceRomUtils.isFlyme()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_youtube_player_activity);
        if (!parseIntent(getIntent())) {
            finish();
            return;
        }
        // Without the YouTube app the URL is opened outside this screen and initPlayer never runs.
        if (!PackageUtils.isInstalled(this, "com.google.android.youtube")) {
            PackageUtils.openUrl(this, videoUrl);
            finish();
            return;
        }

        reportEvent("play_youtube");

        // Nothing in onCreate opens the video. The first load comes from onResume once a network
        // callback sets resumeLoadPending, or from the play button or the dialog.
        initPlayer();
        initViews();

        // The listener must exist before it is registered. The first state it reports sees
        // lastNetworkType null and takes the "entered on this network" branch.
        initNetworkListener();
        networkListener.register(this);
        networkListener.handleNetworkState(this);
    }

    private void initPlayer() {
        youTubePlayer = findViewById(R.id.durec_youtube_player);
        youTubePlayer.setOnFullscreenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                youTubePlayer.setFullscreen(!fullscreen);
                reportEvent("play_fullscreen");
            }
        });
        youTubePlayer.setOnInitialResultListener(new BaseYouTubePlayer.InitialResultListener() {
            @Override
            public void onInitialResult(YouTubeInitializationResult result) {
                // A failed initialization clears playerReady, so the next switch releases the
                // player before reopening.
                if (result != YouTubeInitializationResult.SUCCESS) {
                    if (result != null) {
                        String resultString = result.name();
                        reportEventWithLabel("play_youtube_fail", resultString);
                        ToastUtils.show(getString(appstacks.message.R.string.Widget_AppCompat_CompoundButton_RadioButton,
                                resultString));
                    } else {
                        reportEvent("play_youtube_fail");
                    }
                    playerReady = false;
                } else {
                    // Reapplies the fullscreen state that was requested before the player finished
                    // initializing.
                    youTubePlayer.setFullscreen(fullscreen);
                    playerReady = true;
                }
            }
        });

        youTubePlayer.setOnVideoLoadedListener(new BaseYouTubePlayer.VideoLoadedListener() {
            @Override
            public void onVideoLoaded() {
                reportLoadTime();
                videoLoaded = true;

                // The seek applies only inside the video. For example, 15000 on a ten-minute video
                // seeks to 0:15, while on a ten-second video nothing happens and the value stays
                // as it was.
                if (seekPositionMs > 0 && seekPositionMs < youTubePlayer.getDurationMs()) {
                    youTubePlayer.seekTo(seekPositionMs);
                    seekPositionMs = 0;
                    // Seeking could start or stop playback, so the user's last choice is applied
                    // again afterwards.
                    if (!pausedByUser) {
                        youTubePlayer.play();
                    } else {
                        youTubePlayer.pause();
                    }
                }
            }
        });
        youTubePlayer.setOnVideoErrorListener(new BaseYouTubePlayer.VideoErrorListener() {
            @Override
            public void onVideoError(String errorName) {
                // Clearing this makes the next play click reopen the URL instead of calling play.
                videoLoaded = false;
                reportEventWithLabel("play_youtube_fail", errorName);
                if (TextUtils.equals(source, "videoFeed")) {
                    reportEventWithLabel("video_play_fail", (firstPlay ? "beginning" : "middle") + "_" + errorName);
                }
            }
        });
        youTubePlayer.setOnFullscreenChangedListener(new BaseYouTubePlayer.FullscreenChangedListener() {
            @Override
            public void onFullscreenChanged(boolean is) {
                Logger.log(TAG, "Fullscreen changed, fullscreen = " + is);
                // Each entry into fullscreen allows one back press to leave it before back closes
                // the screen.
                backPressCount = 0;
                setFullscreenMode(is);
            }
        });
        youTubePlayer.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In fullscreen the back button goes through onBackPressed, which leaves
                // fullscreen instead of closing the activity.
                if (fullscreen) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });
        youTubePlayer.setOnPlayClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log(TAG, "Play button clicked, isPlaying:" + youTubePlayer.isPlaying() + " videoLoaded:" + videoLoaded);
                // A loaded video just toggles; otherwise the URL is reopened with autoplay, and
                // resumeLoadPending makes onResume retry if the activity is paused meanwhile.
                if (videoLoaded) {
                    if (youTubePlayer.isPlaying()) {
                        pausedByUser = true;
                        pauseAndSaveProgress();
                    } else {
                        pausedByUser = false;
                        youTubePlayer.play();
                    }
                } else {
                    youTubePlayer.setAutoPlay(true);
                    youTubePlayer.stop();
                    startPlayback();
                    resumeLoadPending = true;
                    pausedByUser = false;
                }
            }
        });
        youTubePlayer.setOnPlayStateChangedListener(new BaseYouTubePlayer.PlayStateListener() {
            @Override
            public void onPlayStateChanged(BaseYouTubePlayer.PlayState state) {
                if (state == BaseYouTubePlayer.PlayState.PLAYING && firstPlay) {
                    reportEvent("play_youtube_suc");
                    if (TextUtils.equals(source, "videoFeed")) {
                        reportEvent("video_play_suc");
                    }
                    firstPlay = false;
                }
                // Timing example: PLAYING at 10000 ms and PAUSED at 25000 ms adds 15000 to
                // watchedMs. Repeated pause or stop events add nothing once playStartTime is 0.
                if (state == BaseYouTubePlayer.PlayState.PLAYING) {
                    playStartTime = SystemClock.elapsedRealtime();
                } else if (state == BaseYouTubePlayer.PlayState.PAUSED || state == BaseYouTubePlayer.PlayState.STOP) {
                    if (playStartTime != 0) {
                        watchedMs += SystemClock.elapsedRealtime() - playStartTime;
                        playStartTime = 0;
                    }
                }
            }
        });
        youTubePlayer.setOnControllerVisibilityListener(new DuYouTubePlayer.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
            }
        });
        youTubePlayer.setOnVideoCompletedListener(new BaseYouTubePlayer.VideoCompletedListener() {
            @Override
            public void onVideoCompleted() {
                if (TextUtils.equals(source, "videoFeed")) {
                    reportEventWithLabel("video_end", videoTitle + "_" + feedLabel);
                }
                // When a video finishes and a next entry exists, the player shows that entry's
                // name and image; the switch itself arrives later through the switch listener.
                if (hasNextVideo()) {
                    VideoFeed feed = playlist.get(playIndex + 1);
                    youTubePlayer.setVideoInfo(feed.name, feed.imageUrl);
                    reportEvent("next_auto_show");
                }
            }
        });
        // Previous/next buttons reflect the index parsed from the intent; switchVideo refreshes
        // them after each move.
        youTubePlayer.setControlsVisible(hasPreviousVideo(), hasNextVideo());
        youTubePlayer.setOnVideoSwitchListener(new YouTubeMediaController.VideoSwitchListener() {
            @Override
            public void onVideoSwitch(boolean next, int action) {
                // The index moves first, because switchVideo loads whatever entry playIndex now
                // points to.
                playIndex = next ? playIndex + 1 : playIndex - 1;
                switchVideo();
                // 1 = previous, 2 = next, 3 = auto-next clicked, 4 = auto-next played
                if (action == 1) {
                    reportEvent("video_play_previous");
                } else if (action == 2) {
                    reportEvent("video_play_next");
                } else if (action == 3) {
                    reportEvent("next_auto_click");
                } else if (action == 4) {
                    reportEvent("next_auto_play");
                }
            }
        });
        youTubePlayer.setOnAutoNextCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportEvent("next_auto_cancel");
            }
        });
    }

    /**
     * The order matters. The open timing segment is closed and reported while videoTitle and
     * feedVideoId still describe the old video, and only then does loadCurrentVideo overwrite
     * them.
     */
    private void switchVideo() {
        if (playStartTime != 0) {
            watchedMs += SystemClock.elapsedRealtime() - playStartTime;
            playStartTime = 0;
        }
        reportWatchDuration();
        loadCurrentVideo();
        bindVideoInfo();
        youTubePlayer.setControlsVisible(hasPreviousVideo(), hasNextVideo());
        youTubePlayer.reset();
        youTubePlayer.setAutoPlay(true);
        // After a failed or lost initialization the player is released and stopped, so openVideo
        // starts from a fresh player.
        if (!playerReady) {
            stopPlayback();
            youTubePlayer.stop();
        }
        startPlayback();
    }

    /**
     * Reports only for the "videoFeed" source and only when some time was watched. Seconds use
     * integer division (83500 ms gives 83), and the reset to 0 keeps a second call from reporting
     * again.
     */
    private void reportWatchDuration() {
        if (TextUtils.equals(source, "videoFeed") && watchedMs != 0) {
            Analytics.logTimed("feed_details", "videoplay_duration", videoTitle + "_" + feedLabel, watchedMs);
            if (feedVideoId > 0) {
                ReportUtils.reportPlayTime(feedVideoId, watchedMs / 1000);
            }
            watchedMs = 0;
        }
    }

    /**
     * Start time of the most recent openVideo; reportLoadTime measures from it.
     */
    private long loadStartTime = 0;

    private void startPlayback() {
        loadStartTime = SystemClock.elapsedRealtime();
        youTubePlayer.openVideo(videoUrl);
    }

    /**
     * Marks the player unready along with releasing it, so later code knows it needs a fresh open.
     */
    private void stopPlayback() {
        playerReady = false;
        youTubePlayer.release();
    }

    /**
     * Fullscreen forces landscape and hides the text below the player; leaving it forces portrait
     * and shows the text again. The field is updated last, after the layout change.
     */
    private void setFullscreenMode(boolean is) {
        if (is) {
            if (!DeviceRomUtils.isFlyme()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            contentScroll.setVisibility(View.GONE);
        } else {
            if (!DeviceRomUtils.isFlyme()) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            contentScroll.setVisibility(View.VISIBLE);
        }
        // 2 = fullscreen layout, 1 = normal layout
        applyLayoutMode(is ? 2 : 1);
        fullscreen = is;
    }

    private void bindUserInfo() {
        if (!TextUtils.equals(source, "userVideo")) {
            return;
        }
        // The avatar is rounded with a corner radius read from a dimension resource; the same
        // placeholder covers both loading and failure.
        int cornerRadius = getResources().getDimensionPixelSize(com.calrevel.R.dimen.right_icon);
        ImageLoader.with(this)
                .load(avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_small)
                .error(R.drawable.durec_live_default_icon_small)
                .transform(new RoundedBitmapTransform(this, cornerRadius))
                .into(userAvatar);
        userNameView.setText(userName);
        // The count is turned into a string before it is formatted into the resource text.
        userVideoCountView.setText(getString(R.string.durec_user_publish_total_video, "" + userVideoCount));
    }

    /**
     * Runs on every bindVideoInfo, so the show event is logged again on each playlist switch while
     * a recommendation exists.
     */
    private void bindAppCard() {
        if (appRecommend != null) {
            appCard.setVisibility(View.VISIBLE);
            ImageView icon = findViewById(R.id.icon_view);
            TextView titleView = findViewById(R.id.title_tv);
            TextView descView = findViewById(R.id.desc_tv);
            View adMarkView = findViewById(com.calrevel.R.id.notification_template_custom_big);
            titleView.setText(appRecommend.title);
            descView.setText(appRecommend.shortDesc);
            adMarkView.setVisibility(appRecommend.showAdMark ? View.VISIBLE : View.GONE);

            ImageLoader.with(this)
                    .load(appRecommend.icon)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(icon);

            appCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click opens the recommendation's link and passes this page's name along
                    // with it.
                    appRecommend.action.jump.handleLink("youtubeVideoPlayPage");
                    reportEventWithLabel("play_app_click", appRecommend.title);
                }
            });
            reportEventWithLabel("play_app_show", appRecommend.title);
        } else {
            appCard.setVisibility(View.GONE);
        }
    }

    /**
     * An empty title, or a description that is empty or the literal text "null", leaves the view's
     * previous text in place, so a switch keeps the old description in that case.
     */
    private void bindVideoInfo() {
        if (!TextUtils.isEmpty(videoTitle)) {
            CharSequence title = parseHtml(videoTitle);
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(videoDescription) && !TextUtils.equals(videoDescription, "null")) {
            CharSequence desc = parseHtml(videoDescription);
            descriptionView.setText(desc);
        }
        bindUserInfo();
        bindAppCard();
    }


    /**
     * The card's views are looked up only for the "userVideo" source; bindUserInfo returns early
     * for other sources, so it never touches them while they are null.
     */
    private void initUserCard() {
        if (!TextUtils.equals(source, "userVideo")) {
            return;
        }
        userCard = findViewById(R.id.user_card);
        userCard.setVisibility(View.VISIBLE);
        userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (TextUtils.equals(source, "videoFeed")) {
                    reportEventWithLabel("feed_user_click", "detail_" + userName);
                }

            }
        });
        userAvatar = findViewById(R.id.user_avatar);
        userNameView = findViewById(R.id.user_name);
        userVideoCountView = findViewById(R.id.user_video_count);
    }

    private void initViews() {
        playerLayout = findViewById(R.id.durec_youtube_layout);
        titleView = findViewById(R.id.youtube_video_title);
        // LinkMovementMethod makes links produced by the HTML parsing in bindVideoInfo clickable.
        titleView.setMovementMethod(new LinkMovementMethod());
        descriptionView = findViewById(R.id.youtube_video_desc);
        descriptionView.setMovementMethod(new LinkMovementMethod());
        shareButton = findViewById(R.id.youtube_video_share);
        appCard = findViewById(R.id.app_card);
        contentScroll = findViewById(R.id.durec_youtube_content);

        initUserCard();

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the title followed by a space and the URL, or the URL alone when there is
                // no title.
                String url = TextUtils.isEmpty(videoTitle) ? videoUrl : videoTitle + " " + videoUrl;
                MediaLauncher.shareMedia(YouTubePlayerActivity.this, url, new ShareDialog.ShareCallback() {
                    @Override
                    public void onShared(String pkg, String activity, String text) {
                        if (TextUtils.equals(source, "videoFeed")) {
                            reportEventWithLabel("feed_video_share", "detail_" + videoTitle + "_" + feedLabel + "_" + pkg);
                        } else {
                            reportEventWithLabel("vid_banner_share", "detailpage_" + pkg);
                        }
                    }

                    @Override
                    public String transformPath(String pkg, String activity) {
                        return ShareTextResolver.transformPath(this, pkg, activity);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                if (TextUtils.equals(source, "videoFeed")) {
                    reportEventWithLabel("feed_video_share_click", "detail_" + videoTitle + "_" + feedLabel);
                } else {
                    reportEventWithLabel("vid_banner_shareclick", "detailpage");
                }
            }
        });
        bindVideoInfo();
    }

    /**
     * If Html.fromHtml throws, the raw string is shown unchanged.
     */
    private CharSequence parseHtml(String html) {
        try {
            return Html.fromHtml(html);
        } catch (Exception e) {
            return html;
        }
    }

    private void initNetworkListener() {
        networkListener = new NetworkChangeListener() {
            @Override
            protected void onMobileNetwork() {
                // First callback: if the mobile prompt has never been shown, show it. Otherwise
                // the stored choice (1 = watch, 0 = cancel) decides whether onResume may load an
                // unloaded video.
                if (lastNetworkType == null) {
                    Logger.log(TAG, "在移动网络下，进入该界面");
                    if (!AppPreferences.getInstance(getApplicationContext()).isMndoiyPromptShown()) {
                        Logger.log(TAG, "  之前没有弹出过移动网络对话框");
                        showMobileNetworkDialog(YouTubePlayerActivity.this);
                    } else {
                        Logger.log(TAG, "  之前弹出过移动对话框");
                        if (!videoLoaded) {
                            if (AppPreferences.getInstance(getApplicationContext()).getMndCallbackCount() == 1) {
                                Logger.log(TAG, "  用户之前点击的观看：");
                                resumeLoadPending = true;
                            } else {
                                Logger.log(TAG, "  用户之前点击的取消,不做处理");
                            }
                        }
                    }
                }
                else {
                    // Moving onto mobile from wifi or from no network stops data use until the
                    // user has agreed to it.
                    if (lastNetworkType == ConnectivityManager.TYPE_WIFI || lastNetworkType == -1) {
                        Logger.log(TAG, "wifi 切换到 mobile / 无效网络切换到mobile");
                        if (!AppPreferences.getInstance(getApplicationContext()).isMndoiyPromptShown()) {
                            Logger.log(TAG, "未展示过移动网络对话框");
                            if (videoLoaded) {
                                Logger.log(TAG, "视频已经加载,暂停");
                                // A loaded video pauses and keeps its position; an unloaded one is
                                // released before the prompt.
                                pauseAndSaveProgress();
                            } else {
                                stopPlayback();
                            }
                            Logger.log(TAG, "展示移动网络对话框");
                            showMobileNetworkDialog(YouTubePlayerActivity.this);
                            resumeLoadPending = false;
                        } else {
                            Logger.log(TAG, "展示过移动网络对话框");
                            int count = AppPreferences.getInstance(getApplicationContext()).getMndCallbackCount();
                            // The last choice was cancel, so playback stops with a toast and no
                            // new prompt; if it was watch, playback continues.
                            if (count == 0) {
                                Logger.log(TAG, "  上次点击的是cancel");
                                ToastUtils.show(R.string.durec_use_mobile_network_prompt);
                                if (!videoLoaded) {
                                    Logger.log(TAG, "  视频未加载成功,释放");
                                    stopPlayback();
                                } else {
                                    Logger.log(TAG, "  视频已加载,暂停player");
                                    pauseAndSaveProgress();
                                }
                                resumeLoadPending = false;
                            } else {
                                if (count == 1) {
                                    Logger.log(TAG, "  上次点击的是观看");
                                }
                            }
                        }
                    }
                    else if (lastNetworkType == 4) {
                        Logger.log(TAG, "之前的网络和现在的都是移动网络");
                    }
                }
                // Recorded for every mobile callback, so the next callback can tell where it came
                // from.
                lastNetworkType = 4;
            }

            @Override
            protected void onWifiNetwork() {
                if (lastNetworkType == null) {
                    Logger.log(TAG, "第一次进入网络是wifi");
                } else {
                    // Back on wifi after mobile or no network: any open prompt is dismissed,
                    // autoplay follows pausedByUser, and the video is reopened or simply played.
                    if (lastNetworkType == 4 || lastNetworkType == -1) {
                        Logger.log(TAG, "mobile切wifi / 无效网络切换到wifi");
                        if (dialogShowing) {
                            networkDialog.dismiss();
                        }
                        if (pausedByUser) {
                            youTubePlayer.setAutoPlay(false);
                        } else {
                            youTubePlayer.setAutoPlay(true);
                        }
                        if (!videoLoaded) {
                            stopPlayback();
                            youTubePlayer.stop();
                            startPlayback();
                        } else {
                            youTubePlayer.play();
                        }
                    } else if (lastNetworkType == ConnectivityManager.TYPE_WIFI) {
                        Logger.log(TAG, "之前和当前的网络是wifi");
                    }
                }
                // On wifi a load is always allowed, so onResume may reload an interrupted video.
                resumeLoadPending = true;
                lastNetworkType = ConnectivityManager.TYPE_WIFI;
            }

            @Override
            protected void onNetworkUnavailable() {
                if (lastNetworkType == null) {
                    Logger.log(TAG, "无效网络进入该界面");
                    ToastUtils.show(R.string.durec_network_error);
                    reportEventWithLabel("play_youtube_fail", "当前网络不可用");
                } else if (lastNetworkType == 4) {
                    Logger.log(TAG, "mobile切换到无效网络");
                    ToastUtils.show(R.string.durec_network_error);
                } else if (lastNetworkType == ConnectivityManager.TYPE_WIFI) {
                    Logger.log(TAG, "wifi切换的无效网络");
                    ToastUtils.show(R.string.durec_network_error);
                }
                // Losing the network cancels any pending reload until a usable network is reported
                // again.
                lastNetworkType = -1;
                resumeLoadPending = false;
            }
        };
    }

    /**
     * The choice is stored in preferences (1 = watch, 0 = cancel) and later network callbacks read
     * it.
     */
    private void showMobileNetworkDialog(final Context context) {
        dialogShowing = true;
        View content = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.emoji_message)).setText(R.string.durec_mobile_network_watch_video_prompt);
        ((ImageView) content.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_dialog_warn);

        networkDialog = new CustomDialog.DialogBuilder(context)
                .setView(content)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling by back or outside touch stores 0 but does not mark the
                        // prompt as shown, so the next mobile entry prompts again.
                        AppPreferences.getInstance(context).setMndCallbackCount(0);
                        dialog.dismiss();
                        dialogShowing = false;
                        resumeLoadPending = false;
                    }
                })
                .setPositiveButton(appstacks.message.R.string.TextAppearance_MaterialComponents_Tab, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Watch reopens an unloaded video with autoplay, or plays a loaded one in
                        // place, and then stores the choice.
                        if (!videoLoaded) {
                            youTubePlayer.setAutoPlay(true);
                            youTubePlayer.stop();
                            startPlayback();
                            resumeLoadPending = true;
                        } else {
                            youTubePlayer.play();
                        }
                        AppPreferences.getInstance(context).setMndCallbackCount(1);
                        AppPreferences.getInstance(context).setMndoiyPromptShown(true);
                        dialog.dismiss();
                        dialogShowing = false;
                        reportEvent("network_dialog_confirm");
                    }
                })
                .setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button stores cancel and marks the prompt as shown, so
                        // later switches to mobile only show a toast.
                        resumeLoadPending = false;
                        AppPreferences.getInstance(context).setMndCallbackCount(0);
                        AppPreferences.getInstance(context).setMndoiyPromptShown(true);
                        dialog.dismiss();
                        dialogShowing = false;
                        reportEvent("network_dialog_cancel");
                    }
                })
                .create();
        networkDialog.show();

        reportEvent("network_dialog");
    }

    /**
     * The saved position is replayed by onVideoLoaded after the next open, so a reload continues
     * from where playback stopped.
     */
    private void pauseAndSaveProgress() {
        if (youTubePlayer != null) {
            youTubePlayer.pause();
            seekPositionMs = youTubePlayer.getCurrentTimeMs();
        }
    }

    @Override
    protected void onStart() {
        Logger.log(TAG, "Activity start");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Logger.log(TAG, "Activity resume:"
                + "\nneedInitial:" + resumeLoadPending
                + " pausedByUser:" + pausedByUser
                + " isCompleted:" + youTubePlayer.isCompleted());
        networkListener.setActive(true);
        // A full release, stop and reopen gives a fresh load, and the saved seekPositionMs is
        // applied again when it arrives.
        if (youTubePlayer != null && resumeLoadPending && !pausedByUser
                && !youTubePlayer.isCompleted()) {
            youTubePlayer.setAutoPlay(true);
            stopPlayback();
            youTubePlayer.stop();
            startPlayback();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.log(TAG, "Activity pause");
        // Network callbacks are switched off while the activity is not in the foreground.
        networkListener.setActive(false);
        // The player is treated as unloaded and unready after any pause, so play clicks and
        // network changes reopen the URL after returning.
        videoLoaded = false;
        playerReady = false;
        // A completed video keeps its position, and onResume then skips the reload because
        // isCompleted is true.
        if (!youTubePlayer.isCompleted()) {
            pauseAndSaveProgress();
        }

        if (fullscreen) {
            youTubePlayer.setFullscreen(false);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.log(TAG, "Activity stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "Activity destroy");
        if (networkListener != null) {
            networkListener.unregister(this);
        }
        // Reports the time accumulated so far for a feed video.
        reportWatchDuration();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In fullscreen the first back press only leaves fullscreen; the next one, or any press
        // outside fullscreen, goes to the default back handling.
        if (backPressCount == 0 && fullscreen) {
            youTubePlayer.setFullscreen(false);
            backPressCount++;
        } else {
            super.onBackPressed();
            backPressCount = 0;
        }
    }

    // mode 2 = fullscreen, mode 1 = normal
    private void applyLayoutMode(int mode) {
        // The outer layout, the player and the scroll view have their layout params edited in
        // place; the casts assume the parent types declared in the layout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerLayout.getLayoutParams();
        LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) youTubePlayer.getLayoutParams();
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) contentScroll.getLayoutParams();

        // Mode 2 stretches the player and its container to the whole screen; mode 1 makes them
        // wrap their content under normal width.
        if (mode == 2) {
            playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (mode == 1) {
            playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            scrollParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(TAG, "Configuration changed,orientation = " + newConfig.orientation);
    }

    private void reportEvent(String event) {
        reportEventWithLabel(event, null);
    }

    /**
     * Every event goes to the "video_details" group; a null label means the event carries no
     * label.
     */
    private void reportEventWithLabel(String event, String label) {
        Analytics.logKeyValue("video_details", event, label);
    }

    /**
     * For the "videoFeed" source, logs the time from the last openVideo call to the loaded
     * callback.
     */
    private void reportLoadTime() {
        if (TextUtils.equals(source, "videoFeed")) {
            Analytics.logTimed("feed_details", "video_load_time", null, SystemClock.elapsedRealtime() - loadStartTime);
        }
    }

    @Override
    public String getActivityAlias() {
        return "YouTube视频播放页";
    }
}
