/*
 * Starts a live session on each enabled platform (flag 1 YouTube, 2 Facebook, 4 Twitch) and
 * tallies how each one ends. Once every enabled platform has started, it registers their stream
 * URLs with the multicast service and asks for one address to stream to. fetch resets the counters
 * and launches the per-platform starters. Each outcome goes first to that platform's listener
 * inside FetchCallback, then into recordSuccess or recordFailure, which feed checkCompletion. Full
 * success runs updateStreamUrls and then fetchStreamAddress, ending in onStreamsReady or
 * onFailure, while any failure ends in onComplete; cancel sets a flag that stops the counting and
 * cancels the platform starters.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.fetcher;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.c.a.a.d_2;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.forward.ForwardUrlResponse;
import com.dorvito.capturefree.recorder.api.playlist.Playlist;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.request.multicast.MulticastListRequest;
import com.dorvito.capturefree.recorder.request.multicast.MulticastStartRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbJsonUtil;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.fetcher.FacebookLiveFetcher;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveRequest;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequester;
import com.dorvito.screen.recorder.main.live.platforms.twitch.starter.LiveStarter.StartCallback;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveStarter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestart.LiveStartController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.ViewerFilter;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class MulticastFetcher {
    /**
     * Shared state holding the per-platform session objects, the enabled flags and platformInfo.
     * The fetch methods write titles and other fields into its session objects, and
     * fetchStreamAddress stores the returned address through setName.
     */
    private MulticastState settings;

    /**
     * Items sent to MulticastListRequest. The list is cleared and rebuilt in each updateStreamUrls
     * and handed as the same list object to onStreamsReady, so a later rebuild changes what the
     * receiver holds.
     */
    private ArrayList<MulticastListRequest.ParamItem> streamUrls;
    /**
     * Latest starter for each platform, kept so cancel can reach it; each stays null until its
     * platform has been fetched once.
     */
    private LiveStarter youtubeLive;
    private FacebookLiveRequest facebookLive;
    private LiveRequester twitchLive;
    /**
     * Outcome counters for the current fetch, compared in checkCompletion against
     * settings.getEnabledCount() and reset at the start of every fetch.
     */
    private int successCount = 0;
    private int failureCount = 0;
    /**
     * Set by cancel and cleared by fetch; while it is set, platform outcomes are not counted, so
     * neither completion path runs.
     */
    private boolean cancelled = false;

    public MulticastFetcher(MulticastState settings) {
        streamUrls = new ArrayList<>();
        this.settings = settings;
    }

    /**
     * Starters are launched in the order YouTube, Facebook, Twitch with no waiting between them,
     * and results arrive later through their callbacks. With no platform enabled nothing is
     * started and no FetchCallback method is called.
     */
    public void fetch(final FetchCallback callback) {
        // Resetting here lets one fetcher be reused after a finished or cancelled fetch.
        successCount = 0;
        failureCount = 0;
        cancelled = false;
        // platform flags: 1 YouTube, 2 Facebook, 4 Twitch
        if (settings.isEnabled(1)) {
            fetchYoutube(callback);
        }
        if (settings.isEnabled(2)) {
            fetchFacebook(callback);
        }
        if (settings.isEnabled(4)) {
            fetchTwitch(callback);
        }
    }

    private void fetchYoutube(final FetchCallback callback) {
        // Read once up front; it must be non-null whenever YouTube is enabled, because every
        // outcome below calls into it.
        final LiveStartController.LiveStartListener youtubeCallback = callback.youtubeCallback;
        Context context = DuRecorderApplication.getAppContext();
        LiveBroadcastInfo live = settings.youtubeLive;
        // All three platforms read their text from this same settings.platformInfo object, each
        // through a different getter.
        MulticastState.PlatformInfo youtubePlatformInfo = settings.platformInfo;
        String title = youtubePlatformInfo.getChannelId();
        // A non-empty getChannelId() value is used as the title unchanged. Otherwise a default
        // built from string resources is used, switching to the game-category variant with the
        // item's title when getLiveCredentials() returns an item whose description isOtherViewers
        // does not match.
        if (!TextUtils.isEmpty(title)) {
            live.setTitle(title);
        } else {
            String defaultTitle = context.getString(R.string.durec_live_with_app, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
            Playlist.PlaylistItem playlistItem = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveCredentials();
            if (playlistItem != null && !ViewerFilter.isOtherViewers(playlistItem.description)) {
                defaultTitle = context.getString(R.string.durec_youtube_live_title_with_game_category_default, playlistItem.title, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
            }
            live.setTitle(defaultTitle);
        }
        // The description starts from getAvatarUrl(). When that is empty it falls back to a suffix
        // with the app name and version name. If setup is complete, liverefferinfo is appended
        // after a blank line, so "X" becomes "X\n\n" followed by that string.
        String desc = youtubePlatformInfo.getAvatarUrl();
        boolean isSetupComplete = LiveToolsPrefs.getInstance(context).isSetupComplete();
        String liverefferinfo = context.getString(appstacks.message.R.string.Base_V28_Theme_AppCompat_Light, LiveToolsPrefs.getInstance(context).getRdluValue());
        if (TextUtils.isEmpty(desc)) {
            String versionName = PackageUtils.getVersionName(context);
            String liveTitleSuffix = context.getString(R.string.durec_live_title_suffix, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem), versionName);
            desc = liveTitleSuffix;
        }
        if (isSetupComplete) {
            desc = desc + "\n\n" + liverefferinfo;
        }
        live.setDescription(desc);
        // The starter gets settings.youtubeLive, the object that was just given its title and
        // description.
        youtubeLive = new LiveStarter(this.settings.youtubeLive);
        // Each outcome is forwarded to youtubeCallback first and then counted once: onSuccess as a
        // success, all other methods as failures. Forwarding still happens after cancel, since
        // only the counting checks the flag. The trailing lambda reports each API call to
        // YoutubeReport under the tag "multicast".
        youtubeLive.start(new LiveStarter.LiveStartCallback() {
            @Override
            public void onSuccess() {
                youtubeCallback.onLiveStarted();
                recordSuccess(callback);
            }

            // Outcome names differ from the listener methods they reach: onTimeout reaches
            // onNullBroadcast and onCustomError reaches onTimeout, so a change on either side must
            // keep this mapping in mind.
            @Override
            public void onTimeout() {
                Logger.log("multicastFetcher","onTimeout");
                youtubeCallback.onNullBroadcast();
                recordFailure(callback);
            }

            @Override
            public void onCustomError() {
                youtubeCallback.onTimeout();
                recordFailure(callback);
            }

            @Override
            public void onQuotaExceeded() {
                youtubeCallback.onQuotaExceeded();
                recordFailure(callback);
            }

            @Override
            public void onLiveNotEnabled() {
                youtubeCallback.onNeedEnable();
                recordFailure(callback);
            }

            @Override
            public void onServerError() {
                youtubeCallback.onServerError();
                recordFailure(callback);
            }

            @Override
            public void onInvalidTitle(String message) {
                youtubeCallback.onInvalidTitle(message);
                recordFailure(callback);
            }

            @Override
            public void onInvalidDescription(String message) {
                youtubeCallback.onInvalidDescription(message);
                recordFailure(callback);
            }

            @Override
            public void onEndTimeInvalid(String message) {
                youtubeCallback.onInvalidEndTime(message);
                recordFailure(callback);
            }

            @Override
            public void onRedirect(Intent data) {
                youtubeCallback.onNeedAuth(data);
                recordFailure(callback);
            }

            @Override
            public void onRetryable() {
                youtubeCallback.onAccountEmpty();
                recordFailure(callback);
            }

            @Override
            public void onOtherError(Exception e, String message) {
                youtubeCallback.onOtherError(message);
                recordFailure(callback);
            }
        }, (apiResult, apiTag, message) -> YoutubeReport.reportApiCall(apiResult, apiTag, message, "multicast"));
    }

    private void fetchFacebook(final FetchCallback callback) {
        // Must be non-null whenever Facebook is enabled, because every listener outcome below
        // calls into it.
        final FacebookLiveFetcher.FetcherCallback facebookCallback = callback.facebookCallback;
        FacebookLiveSession live = settings.facebookLive;

        MulticastState.PlatformInfo facebookPlatformInfo = settings.platformInfo;
        String currentReferrer = facebookPlatformInfo.getChannelName();
        // A null title from getChannelName() is stored as "", so the session title is never null.
        if (TextUtils.isEmpty(currentReferrer)) {
            live.setTitle("");

        } else {
            live.setTitle(currentReferrer);
        }

        // The stored live target is parsed into a FacebookPage, a FacebookProfile, a String or
        // something else. A page becomes the group and clears the profile. A profile clears group,
        // profile and live id. Every other result clears group and profile but leaves the live id
        // as it was.
        Object targetInfo =FbJsonUtil.parseTargetJson(FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getLiveTarget());
        if (targetInfo instanceof FacebookPage) {
            live.setGroup((FacebookPage) targetInfo);
            live.setProfile(null);
        } else if (targetInfo instanceof FacebookProfile) {
            live.setGroup(null);
            live.setProfile(null);
            live.setLiveId(null);
        } else if (targetInfo instanceof String) {
            live.setProfile(null);
            live.setGroup(null);
        } else {
            live.setProfile(null);
            live.setGroup(null);
        }
        facebookLive = new FacebookLiveRequest(settings.facebookLive);
        // As with YouTube, each outcome goes to facebookCallback and is then counted once, with
        // onSuccess as a success and the rest as failures.
        facebookLive.setListener(new FacebookLiveRequest.Listener() {
            @Override
            public void onSuccess() {
                facebookCallback.onSuccess();
                recordSuccess(callback);
            }

            @Override
            public void onNeedLogin() {
                facebookCallback.onNeedLogin();
                recordFailure(callback);
            }

            @Override
            public void onTimeout() {
                facebookCallback.onTimeout();
                recordFailure(callback);
            }

            @Override
            public void onLackLivePermission() {
                facebookCallback.onLackLivePermission();
                recordFailure(callback);
            }

            @Override
            public void onError(Exception e) {
                facebookCallback.onError(e);
                recordFailure(callback);
            }
        });
        facebookLive.start();
    }

    private void fetchTwitch(final FetchCallback callback) {
        Logger.log("multicastFetcher", "platform twitch");
        Context context = DuRecorderApplication.getAppContext();
        final StartCallback twitchCallback = callback.twitchCallback;
        LiveParams live = settings.twitchLive;
        MulticastState.PlatformInfo platformInfo = settings.platformInfo;
        // The channel URL is written as the session token, falling back to the default title built
        // from string resources when it is empty. The stream key is then set from the saved Twitch
        // category.
        String coverUrl = platformInfo.getChannelUrl();
        if (TextUtils.isEmpty(coverUrl)) {
            String twitchDefaultTitle = context.getString(R.string.durec_live_with_app, context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem));
            live.setToken(twitchDefaultTitle);

        } else {
            live.setToken(coverUrl);
        }
        live.setStreamKey(TwitchPrefs.getInstance(context).getCategory());
        twitchLive = new LiveRequester(settings.twitchLive);
        // onFailure is forwarded as twitchCallback.onTimeout after the exception is logged, so the
        // caller sees a timeout for any start failure reported there.
        twitchLive.start(new LiveRequester.LiveCallback() {
            @Override
            public void onSuccess() {
                twitchCallback.onSuccess();
                recordSuccess(callback);
            }

            @Override
            public void onNeedLogin() {
                Logger.log("multicastFetcher", " twitch onNeedLogin");
                twitchCallback.onNeedLogin();
                recordFailure(callback);
            }

            @Override
            public void onTimeout() {
                Logger.log("multicastFetcher", " twitch onTimeout");
                twitchCallback.onTimeout();
                recordFailure(callback);
            }

            @Override
            public void onFailure(Exception e) {
                Logger.log("multicastFetcher", " twitch onLiveStartFailed" + e);
                twitchCallback.onTimeout();
                recordFailure(callback);
            }
        });
    }

    /**
     * Ignored after cancel so a late answer cannot trigger completion; otherwise the count rises
     * and checkCompletion decides what happens next.
     */
    private void recordSuccess(FetchCallback callback) {
        if (cancelled) return;
        successCount++;
        checkCompletion(callback);
    }

    private void recordFailure(FetchCallback callback) {
        if (cancelled) return;
        failureCount++;
        checkCompletion(callback);
    }

    // Moves on once every enabled platform started; reports completion once all of them answered.
    private void checkCompletion(FetchCallback callback) {
        if (cancelled) return;
        // Example with two platforms enabled: a success then a failure gives 1 of 2, then 1+1 ==
        // 2, so onComplete runs. Two successes give 2 == 2, so updateStreamUrls runs instead.
        // Because the success test comes first, full success never reaches onComplete.
        int enabledLives = settings.getEnabledCount();
        if (successCount == enabledLives) {
            updateStreamUrls(callback);
        } else if (successCount + failureCount == enabledLives) {
            callback.onComplete();
        }
    }

    /**
     * Stops counting and cancels whichever platform starters were created. The list and start
     * requests are not held in fields, so once they are sent, cancel does not stop them or the
     * FetchCallback calls they make.
     */
    public void cancel() {
        cancelled = true;
        if (youtubeLive != null) {
            youtubeLive.cancel();
        }
        if (facebookLive != null) {
            facebookLive.cancelRequest();
        }
        if (twitchLive != null) {
            twitchLive.cancel();
        }
    }

    private void updateStreamUrls(final FetchCallback callback) {
        Logger.log("multicastFetcher", "updateMulticastInfo");
        // Rebuilt from scratch each time so items from an earlier fetch do not linger.
        streamUrls.clear();
        MulticastState multicastState = settings;
        // An item is added only for a platform that is enabled and whose helper returns non-null,
        // so the list may hold fewer items than there are enabled platforms. Every item gets type
        // 1 and the platform's lowercase name.
        String youtubeUrl = youtubeUrl(multicastState.youtubeLive);
        if (multicastState.isEnabled(1) && youtubeUrl != null) {
            MulticastListRequest.ParamItem item = new MulticastListRequest.ParamItem();
            item.type = 1;
            item.name = "youtube";
            item.value = youtubeUrl;
            streamUrls.add(item);
        }

        String facebookUrl = facebookUrl(multicastState.facebookLive);
        if (multicastState.isEnabled(2) && facebookUrl != null) {
            MulticastListRequest.ParamItem item = new MulticastListRequest.ParamItem();
            item.type = 1;
            item.name = "facebook";
            item.value = facebookUrl;
            streamUrls.add(item);
        }
        String twitchUrl = twitchUrl(multicastState.twitchLive);
        if (multicastState.isEnabled(4) && twitchUrl != null) {
            MulticastListRequest.ParamItem item = new MulticastListRequest.ParamItem();
            item.type = 1;
            item.name = "twitch";
            item.value = twitchUrl;
            streamUrls.add(item);
        }

        for (MulticastListRequest.ParamItem paramItem : streamUrls) {
            Logger.log("multicastFetcher", "update url:" + paramItem.value);
        }
        // On success the flow moves on to fetchStreamAddress. On failure the message goes straight
        // to callback.onFailure and no address is requested.
        MulticastListRequest request = new MulticastListRequest(streamUrls, multicastState, new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                Logger.log("multicastFetcher", "updateMulticastInfo: onResponse");
                fetchStreamAddress(callback);
            }

            @Override
            public void onFailure(String message) {
                Logger.log("multicastFetcher", "updateMulticastInfo  onFailure" + message);
                callback.onFailure(message);
            }
        });
        request.execute();
    }

    private void fetchStreamAddress(final FetchCallback callback) {
        Logger.log("multicastFetcher", "fetchStreamAddress");
        MulticastStartRequest request = new MulticastStartRequest(settings, new BaseRequest.Callback<ForwardUrlResponse>() {
            @Override
            public void onSuccess(ForwardUrlResponse multicast) {
                // A null url is routed through this callback's own onFailure, so the caller gets
                // onFailure with "result is null:" and streamUrls is not delivered.
                String streamUrl = multicast.url;
                if (streamUrl == null) {
                    onFailure("result is null:");
                    return;
                } else {
                    Logger.log("multicastFetcher", "fetchStreamAddress:onResponse");
                    // The returned address is stored on settings through setName before
                    // onStreamsReady runs, so it is already there when the receiver is called.
                    settings.setName(streamUrl);
                    callback.onStreamsReady(streamUrls);
                }

            }

            @Override
            public void onFailure(String message) {
                Logger.log("multicastFetcher", "fetchStreamAddress:onFailure:" + message);
                callback.onFailure(message);
            }
        });
        request.execute();
    }

    /**
     * Each helper returns null for a missing session, which makes updateStreamUrls skip that
     * platform; otherwise it returns d_2.a of two of the session's values. YouTube passes getUrl()
     * and getStreamKey(), while Facebook and Twitch pass getName() and getUrl().
     */
    private String youtubeUrl(LiveBroadcastInfo live) {
        if (live == null) return null;
        return d_2.a(live.getUrl(), live.getStreamKey());
    }

    private String facebookUrl(FacebookLiveSession live) {
        if (live == null) return null;
        return d_2.a(live.getName(), live.getUrl());
    }

    private String twitchUrl(LiveParams live) {
        if (live == null) return null;
        return d_2.a(live.getName(), live.getUrl());
    }

    /**
     * Non-static inner class, so an instance needs an enclosing MulticastFetcher. The three
     * platform listener fields must be set for every enabled platform before fetch. Full success
     * ends in onStreamsReady or onFailure, while a run with any platform failure ends in
     * onComplete.
     */
    public abstract class FetchCallback {
        public LiveStartController.LiveStartListener youtubeCallback;

        public FacebookLiveFetcher.FetcherCallback facebookCallback;

        public StartCallback twitchCallback;

        /**
         * Called once all enabled platforms have answered and at least one failed; it is not
         * called on full success.
         */
        public abstract void onComplete();

        public abstract void onFailure(String message);

        public abstract void onStreamsReady(ArrayList<MulticastListRequest.ParamItem> items);
    }
}
