/*
 * Keeps one process-wide live-streaming session as static state: a platform type plus six objects
 * built for it (stream info, streamer, panel controller, viewer poller, chat poller and account
 * source). selectPlatform builds a fresh set through createPlatform when the type changes, and
 * returns the existing info when it does not. The getters hand out those same shared instances,
 * cast to whatever subtype the caller asks for. stop either asks a running stream to end or, when
 * nothing is live, refreshes the panel, broadcasts a quit for the platform and resets every field
 * to its empty state.
 */
package com.dorvito.screen.recorder.main.live.common;

import android.content.Context;
import android.content.res.Configuration;

import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.facebook.FacebookTokenProvider;
import com.dorvito.screen.recorder.main.account.handler.NoOpLoginHandler;
import com.dorvito.screen.recorder.main.account.tamago.TamagoAvatarLoader;
import com.dorvito.screen.recorder.main.account.twitch.TwitchAvatarManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAvatarProvider;
import com.dorvito.screen.recorder.main.live.common.analytics.account.CallbackSource;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatPollTask;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.ViewerPollTask;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.common.ui.LivePanelController;
import com.dorvito.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.settings.FacebookLiveTab;
import com.dorvito.screen.recorder.main.live.platforms.multicast.share.ShareDispatcher;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.controller.MulticastStatusController;
import com.dorvito.screen.recorder.main.live.platforms.multicast.stream.MultiStreamLive;
import com.dorvito.screen.recorder.main.live.platforms.multicast.stream.MulticastStreamController;
import com.dorvito.screen.recorder.main.live.platforms.multicast.ui.MulticastLiveView;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.chat.RtmpLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.stream.RtmpStreamManager;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfoCopier;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.toolbox.RtmpLiveItem;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.RtmpOptionsDialog;
import com.dorvito.screen.recorder.main.live.platforms.tamago.adapter.TamagoLiveAdapter;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.main.live.platforms.tamago.stream.TamagoLiveController;
import com.dorvito.screen.recorder.main.live.platforms.tamago.ui.TamagoStatItem;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.chat.TwitchChatManager;
import com.dorvito.screen.recorder.main.live.platforms.twitch.panel.TwitchLiveController;
import com.dorvito.screen.recorder.main.live.platforms.twitch.stream.TwitchStreamer;
import com.dorvito.screen.recorder.main.live.platforms.twitch.ui.ViewerCountPresenter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.chat.LiveChatManager;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestream.YoutubeLiveController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.YouTubeViewerPoller;
import com.dorvito.screen.recorder.main.live.platforms.youtube.ui.YoutubeLivePage;

public class LiveController {
    /**
     * UNSELECTED is the resting value; selectPlatform never builds objects for it and stop returns
     * to it.
     */
    public static enum PlatformType {
        UNSELECTED,
        FACEBOOK,
        YOUTUBE,
        TWITCH,
        MULTICAST,
        TAMAGO,
        RTMP,
    }

    /**
     * Compared with == by isSelected and all of its aliases below.
     */
    private static PlatformType selectedPlatform = PlatformType.UNSELECTED;
    /**
     * The six fields from here to accountManager are replaced together in createPlatform and
     * nulled together in stop, so between those calls they all come from the same platform branch.
     */
    private static LivePanelController uiController;
    private static LiveStreamer liveStream;
    /**
     * Despite its name, this holds the viewer poller (a ViewerPollTask); the chat poller is
     * chatPoll.
     */
    private static ViewerPollTask chatManager;
    private static ChatPollTask chatPoll;
    private static StreamInfo currentPlatform;
    private static CallbackSource accountManager;

    /**
     * Returns null for UNSELECTED without touching state. If the type already matches, it returns
     * the existing info and rebuilds nothing, so the running streamer and pollers stay in place;
     * for example, calling selectPlatform(TWITCH) twice yields the same LiveParams both times.
     * Otherwise it records the type first and then builds. The cast is unchecked, so asking for
     * the wrong T fails with ClassCastException where the caller assigns the result.
     */
    public static <T extends StreamInfo> T selectPlatform(PlatformType type) {
        if (type == PlatformType.UNSELECTED) {
            return null;
        }
        if (selectedPlatform == type) {
            return (T) currentPlatform;
        }
        selectedPlatform = type;
        return createPlatform(type);
    }

    /**
     * Each branch creates one info object and hands it to the streamer and both pollers so they
     * share it; only the MULTICAST panel receives it too. Most account sources are obtained
     * through getInstance, but MULTICAST gets a new ShareDispatcher. The objects of the previous
     * choice are only overwritten here and are not stopped.
     */
    private static <T extends StreamInfo> T createPlatform(PlatformType type) {
        if (type == PlatformType.YOUTUBE) {
            LiveBroadcastInfo platform = new LiveBroadcastInfo();
            currentPlatform = platform;
            liveStream = new YoutubeLiveController(platform);
            uiController = new YoutubeLivePage();
            chatManager = new YouTubeViewerPoller(platform);
            ((YouTubeViewerPoller) chatManager).setListener(authProvider);
            chatPoll = new LiveChatManager(platform);
            ((LiveChatManager) chatPoll).setListener(authProvider);
            accountManager = YouTubeAvatarProvider.getInstance();
        } else if (type == PlatformType.FACEBOOK) {
            FacebookLiveSession platform = new FacebookLiveSession();
            currentPlatform = platform;
            liveStream = new FacebookLiveStreamer(platform);
            uiController = new FacebookLiveTab();
            // Fully qualified because this platform class has the same simple name as the imported
            // common ViewerPollTask.
            chatManager = new com.dorvito.screen.recorder.main.live.platforms.facebook.target.ViewerPollTask(platform);
            chatPoll = new FacebookChatPoller(platform);
            accountManager = FacebookTokenProvider.getInstance();
        } else if (type == PlatformType.TWITCH) {
            LiveParams platform = new LiveParams();
            currentPlatform = platform;
            liveStream = new TwitchStreamer(platform);
            uiController = new TwitchLiveController();
            chatManager = new ViewerCountPresenter(platform);
            chatPoll = new TwitchChatManager(platform);
            accountManager = TwitchAvatarManager.getInstance();
        } else if (type == PlatformType.MULTICAST) {
            MulticastState platform = new MulticastState();
            currentPlatform = platform;
            liveStream = new MultiStreamLive(platform);
            uiController = new MulticastLiveView(platform);
            chatManager = new MulticastStatusController(platform);
            chatPoll = new MulticastStreamController(platform);
            accountManager = new ShareDispatcher();
        } else if (type == PlatformType.TAMAGO) {
            TamagoParams platform = new TamagoParams();
            currentPlatform = platform;
            liveStream = new TamagoLiveController(platform);
            // Fully qualified because its simple name is the same as this class.
            uiController = new com.dorvito.screen.recorder.main.live.platforms.tamago.view.LiveController();
            chatManager = new TamagoStatItem(platform);
            chatPoll = new TamagoLiveAdapter(platform);
            accountManager = TamagoAvatarLoader.getInstance();
        } else if (type == PlatformType.RTMP) {
            RtmpServerInfoCopier platform = new RtmpServerInfoCopier();
            currentPlatform = platform;
            liveStream = new RtmpStreamManager(platform);
            uiController = new RtmpOptionsDialog();
            chatManager = new RtmpLiveItem(platform);
            chatPoll = new RtmpLiveSession(platform);
            accountManager = NoOpLoginHandler.getInstance();
        }
        return (T) currentPlatform;
    }

    /**
     * 判断直播平台是否已经选中
     */
    public static boolean isSelected(PlatformType type) {
        return selectedPlatform == type;
    }

    /**
     * Only records the type; used to clear the choice (UNSELECTED) after a login or start fails.
     * The platform objects of the earlier choice stay until the next selectPlatform.
     */
    public static void setSelectedPlatform(PlatformType type) {
        selectedPlatform = type;
    }

    // Other names the screens use for isSelected.
    public static boolean isPlatform(PlatformType type) {
        return isSelected(type);
    }

    public static boolean isPlatformSelected(PlatformType type) {
        return isSelected(type);
    }

    public static boolean isCurrentPlatform(PlatformType type) {
        return isSelected(type);
    }

    public static boolean isPlatformEnabled(PlatformType type) {
        return isSelected(type);
    }

    /**
     * False when nothing is selected or after stop has cleared the streamer.
     */
    public static boolean isRunning() {
        return (liveStream != null) && liveStream.isLive();
    }

    public static <T extends LiveStreamer> T getLiveStream() {
        return (T) liveStream;
    }

    public static <T extends ViewerPollTask> T getChatManager() {
        return (T) chatManager;
    }

    public static <T extends ChatPollTask> T getChatPoll() {
        return (T) chatPoll;
    }

    public static <T extends CallbackSource> T getAccountManager() {
        return (T) accountManager;
    }

    public static LivePanelController getUiController() {
        return uiController;
    }

    /**
     * Works in two phases. While live, it only calls stopLive and leaves every field as it is. A
     * later call, once isLive is false, does the teardown. Example: stop while streaming calls
     * stopLive; stop again afterwards sends the quit broadcast and resets everything. If nothing
     * was ever selected, no branch matches and it only resets the already-empty fields.
     */
    public static void stop(Context context) {
        if (liveStream != null && liveStream.isLive()) {
            liveStream.stopLive();
        } else {
            if (uiController != null) {
                uiController.refresh();
            }
            // The branch chain reads selectedPlatform, so that field is reset only at the end.
            // Facebook additionally clears its stored live title.
            if (selectedPlatform == PlatformType.YOUTUBE) {
                QuitReceiverActivity.sendQuitInclude(context, "youtube");
            } else if (selectedPlatform == PlatformType.FACEBOOK) {
                QuitReceiverActivity.sendQuitInclude(context, "facebook");
                FbLivePrefs.getInstance(context).setLiveTitle(null);
            } else if (selectedPlatform == PlatformType.TWITCH) {
                QuitReceiverActivity.sendQuitInclude(context, "twitch");
            } else if (selectedPlatform == PlatformType.MULTICAST) {
                QuitReceiverActivity.sendQuitInclude(context, "multicast");
            } else if (selectedPlatform == PlatformType.TAMAGO) {
                QuitReceiverActivity.sendQuitInclude(context, "tamago");
            } else if (selectedPlatform == PlatformType.RTMP) {
                QuitReceiverActivity.sendQuitInclude(context, "rtmp");
            }
            currentPlatform = null;
            liveStream = null;
            uiController = null;
            chatManager = null;
            chatPoll = null;
            accountManager = null;
            selectedPlatform = PlatformType.UNSELECTED;
        }
    }

    /**
     * Panels are shown only in portrait; any other orientation value hides them. Nothing happens
     * when no panel controller exists.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (uiController != null) {
            boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
            uiController.setPanelsVisible(portrait);
        }
    }

    public static <T extends StreamInfo> T getCurrent() {
        return (T) currentPlatform;
    }

    /**
     * Forwards each call to YoutubeReport.reportApiCall tagged "YouTube". As a static field, it is
     * set during class initialization, before any createPlatform call can read it.
     */
    private static YoutubeReport.ReportListener authProvider = (reqType, errCode, msg) -> YoutubeReport.reportApiCall(reqType, errCode, msg, "YouTube");
}
