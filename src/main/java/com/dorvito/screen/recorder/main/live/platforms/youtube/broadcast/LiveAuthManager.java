/*
 * Supplies YouTube channel details (id, title, thumbnail) to an AuthCallback, either from values
 * cached in settings or from a background path started when that cache is incomplete. Everything
 * is static, so the receiver, the callback and the main-thread handler are shared by every caller.
 * fetchChannel answers on the caller's own thread when all three cached values exist; otherwise it
 * starts a thread running awaitAuth. A lazily built local receiver for the LIVE_AUTH action
 * carries the outcome of an auth request, then unregisters itself. loadMyChannel asks the API for
 * the user's channel and saves the result to the account state.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.ItemList;
import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Thumbnails;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.utils.Logger;

public class LiveAuthManager {
    private static BroadcastReceiver receiver;
    /**
     * The receiver notifies this callback, and it calls it directly on rejection, so it must be
     * non-null by the time a rejected LIVE_AUTH broadcast arrives.
     */
    private static AuthCallback callback;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The receiver calls this itself after each broadcast, so a registration lasts for one
     * delivery.
     */
    static void release() {
        unregisterReceiver();
    }

    public static void fetchChannel(AuthCallback bc) {
        // With no callback there is nobody to answer, so nothing is read or started.
        if (bc == null) {
            return;
        }
        String channelId = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatId();
        String channelTitle = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveChatToken();
        String thumbnail = AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getGoogleAuthAccount();
        // All three cached values must be non-null for the synchronous path; if any one is
        // missing, the whole channel goes down the background path.
        if (channelId != null && channelTitle != null && thumbnail != null) {
            ChannelInfo info = new ChannelInfo();
            info.setChannelId(channelId);
            info.setTitle(channelTitle);
            info.setThumbnail(thumbnail);
            bc.onChannel(info);
            return;
        }
        // awaitAuth runs on a fresh thread, so fetchChannel returns without waiting.
        new Thread(() -> awaitAuth(bc)).start();
    }

    /**
     * Runs loadMyChannel through ReportingCallable, so a thrown exception goes to the live error
     * report and is rethrown to whoever calls call().
     */
    private static class ChannelFetchTask extends ReportingCallable {

        @Override
        public Object compute() {
            return loadChannel();
        }

        public ChannelInfo loadChannel() {
            return loadMyChannel();
        }
    }

    private static void awaitAuth(final AuthCallback bc) {
    }

    private static void unregisterReceiver() {
        // Nulling the field makes the next registerReceiver build a fresh receiver instead of
        // reusing this one.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).unregisterReceiver(receiver);
        receiver = null;
    }

    private static void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LIVE_AUTH");
        // Built once and reused until unregisterReceiver clears it; each call still registers it
        // again with a new filter.
        if (receiver == null) {
            receiver = createReceiver();
        }
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).registerReceiver(receiver, filter);
    }

    private static BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                // Only LIVE_AUTH broadcasts whose from extra is channel_request are acted on; any
                // other origin is only logged.
                if (TextUtils.equals(intent.getAction(), "LIVE_AUTH")) {
                    String from = intent.getStringExtra("from");
                    Logger.log("mcir", "action_live_auth:" + from);
                    if (TextUtils.equals(from, "channel_request")) {
                        // A missing auth_result extra counts as a rejection.
                        boolean result = intent.getBooleanExtra("auth_result", false);
                        Logger.log("mcir", "request live auth,result:" + result);
                        if (result) {
                            new Thread(() -> awaitAuth(callback)).start();
                        } else {
                            LiveAuthManager.callback.onAuthRejected();
                        }
                    }
                }
                // Runs for every non-null intent, whether it matched or not, so the receiver is
                // one-shot and must be registered again for the next request.
                LiveAuthManager.release();
            }
        };
    }

    public interface AuthCallback {

        void onChannel(ChannelInfo info);

        void onError(Exception e);

        void onAuthRejected();
    }

    /**
     * Plain holder with no validation; loadMyChannel may leave the title or the thumbnail null.
     */
    public static class ChannelInfo {
        private String channelId;
        private String title;
        private String thumbnail;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    /**
     * These helpers call bc on the current thread without a null check, so bc must be non-null.
     */
    final static void notifyFailure(final AuthCallback bc, final Exception e) {
        bc.onError(e);
    }

    final static void notifyChannel(final AuthCallback bc, final ChannelInfo info) {
        bc.onChannel(info);
    }

    final static void notifyRejected(final AuthCallback bc) {
        bc.onAuthRejected();
    }

    // Fetches the user's own channel and caches it in the account state.
    private static ChannelInfo loadMyChannel() {
        YoutubeReport.reportListQuery("channels", "myChannel");
        ItemList.Item channel = YouTubeApi.getMyChannel();
        // A missing channel, snippet or id yields null rather than a partial ChannelInfo, and
        // nothing is saved to the account state.
        if (channel == null) {
            return null;
        }
        ItemList.Item.ItemSnippet snippet = channel.snippet;
        if (snippet == null) {
            return null;
        }
        String channelId = channel.id;
        if (TextUtils.isEmpty(channelId)) {
            return null;
        }
        ChannelInfo info = new ChannelInfo();
        info.setChannelId(channelId);
        info.setTitle(snippet.title);
        Thumbnails thumbnails = snippet.thumbnails;
        // Only the medium thumbnail URL is used; if thumbnails or that size is absent, the
        // thumbnail stays null.
        String thumbnail = null;
        if (thumbnails != null && thumbnails.mediumThumbnail != null) {
            thumbnail = thumbnails.mediumThumbnail.url;
        }

        info.setThumbnail(thumbnail);
        Logger.log("mcir", "channel id:" + channelId + " thumbnail:" + thumbnail);
        // Reached only after the channel, snippet and id checks pass, so this method never saves a
        // channel without an id.
        YouTubeAccountState.getInstance().saveChannelInfo(info);
        return info;
    }
}
