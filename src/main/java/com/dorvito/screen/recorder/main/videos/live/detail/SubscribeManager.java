/*
 * Checks, adds and removes YouTube subscriptions to a channel and delivers every result on the
 * main thread through callbacks. checkSubscription first calls isLoggedIn, then fetches the
 * logged-in channel. A match with the target reports the channel as unavailable; otherwise a
 * background task checks the cached subscription and then the network. subscribe and unsubscribe
 * both run checkSubscription first and decide from its answer whether to start a network request.
 * Two static fields are shared by all calls: a cancelled flag that reset sets and each public call
 * clears, and the cached subscription used for the local check and for the unsubscribe id.
 */
package com.dorvito.screen.recorder.main.videos.live.detail;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Comment;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.List;

public class SubscribeManager {

    /**
     * onUnavailable fires only when the target channel is the logged-in user's own channel. Login
     * failures, auth errors and network errors all arrive as onChecked(false).
     */
    public interface CheckCallback {
        void onChecked(boolean hasSubscribed);
        void onUnavailable();
    }

    /**
     * onChannelChanged signals success. On a failed subscribe, onResult's argument is the
     * own-channel flag, not a success flag. On a failed unsubscribe it is always false.
     */
    public interface SubscribeCallback {
        void onResult(boolean success);
        void onChannelChanged(String channelId);
    }

    /**
     * Read only inside the main-thread notifiers, so a reset makes callbacks that run after it
     * return without calling back.
     */
    private static boolean cancelled;
    /**
     * Holds the subscription found by the last network check or created by the last subscribe. Its
     * id is what unsubscribe deletes. Unsubscribe success and reset set it to null.
     */
    private static Comment currentSubscription;

    public static void checkSubscription(final String channelId, final CheckCallback checkCallback) {
        cancelled = false;
        boolean login = isLoggedIn();
        if (!login) {
            Logger.log("SubscribeManager", "检查是否订阅失败，原因:用户未登录");
            // When isLoggedIn returns false, the result is onChecked(false), not onUnavailable.
            notifyCheckResult(checkCallback, false, false);
            return;
        }
        Logger.log("SubscribeManager", "检查是否为登录用户本人频道");
        LiveAuthManager.fetchChannel(new LiveAuthManager.AuthCallback() {
            @Override
            public void onChannel(LiveAuthManager.ChannelInfo channel) {
                String loggedInChannelId = channel.getChannelId();
                if (isOwnChannel(channelId, loggedInChannelId)) {
                    Logger.log("SubscribeManager", "当前用户channelId与订阅channelId一致，为主播本人");
                    notifyCheckResult(checkCallback, false, true);
                } else {
                    // The local and network subscription check runs off the thread the auth
                    // callback arrives on.
                    new Thread(new CheckSubscribeTask(channelId, checkCallback)).start();
                }
            }

            @Override
            public void onAuthRejected() {
                Logger.log("SubscribeManager", "获取用户channelId失败:");
                notifyCheckResult(checkCallback, false, false);
            }

            @Override
            public void onError(Exception e) {
                Logger.log("SubscribeManager", "获取用户channelId失败:", e);
                notifyCheckResult(checkCallback, false, false);
            }
        });
    }

    private static boolean isOwnChannel(String subscribeChannelId, String loggedInChannelId) {
        return TextUtils.equals(subscribeChannelId, loggedInChannelId);
    }

    /**
     * Matches when the cached subscription's snippet.author.profileImageUrl equals channelId. A
     * missing cache, snippet or author returns false, so the caller falls back to the network
     * check.
     */
    private static boolean isSubscribedLocally(String channelId) {
         if (currentSubscription == null) {
             return false;
         }
        Comment.CommentSnippet snippet = currentSubscription.snippet;
        if (snippet == null) {
            return false;
        }
        Comment.CommentSnippet.Author author = snippet.author;
        if (author == null) {
            return false;
        }
        Logger.log("SubscribeManager", "  - Id: " + currentSubscription.id);
        Logger.log("SubscribeManager", "  - ChannelId: " + snippet.publishedAt);
        Logger.log("SubscribeManager", "  - AuthorChannelId: " + author.profileImageUrl);
        Logger.log("SubscribeManager", "\n-------------------------------------------------------------\n");
        return TextUtils.equals(author.profileImageUrl, channelId);
    }

    private static class CheckSubscribeTask implements Runnable {

        private String channelId;
        private CheckCallback callback;

        private CheckSubscribeTask(String channelId, CheckCallback callback) {
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A cache hit skips the network request and the list-query report.
            boolean subscribedLocally = isSubscribedLocally(channelId);
            if (subscribedLocally) {
                Logger.log("SubscribeManager", "本地检查已经订阅");
                 notifyCheckResult(callback, true, false);
                 return;
            }

            Logger.log("SubscribeManager", "开始网络检查是否订阅");
            try {
                YoutubeReport.reportListQuery("subscriptions", "subscriptionList");
                List<Comment> subscriptions = YouTubeApi.getSubscriptionsForChannel(channelId);
                // A null or empty list means not subscribed. Only a non-empty list updates the
                // cache.
                if (subscriptions == null || subscriptions.isEmpty()) {
                     Logger.log("SubscribeManager", "检查是否已经订阅成功:" +false);
                     notifyCheckResult(callback, false, false);
                } else {
                    Logger.log("SubscribeManager", "检查是否已经订阅成功:" +true);
                    // Only the first entry is cached, and unsubscribe later deletes that entry's
                    // id.
                    currentSubscription = subscriptions.get(0);
                    notifyCheckResult(callback, true, false);
                }
            } catch (Exception e) {
                Logger.log("SubscribeManager", "检查是否订阅失败:", e);
                notifyCheckResult(callback, false, false);
            }
        }
    }

    private static void notifyCheckResult(CheckCallback callback, boolean hasSubscribe, boolean unavailable) {
        ThreadUtils.runOnMainThread(() -> {
            // The flag is checked when the posted task runs on the main thread, not when the
            // result was produced.
            if (cancelled) return;
            if (unavailable) {
                callback.onUnavailable();
            } else {
                callback.onChecked(hasSubscribe);
            }
        });
    }

    /**
     * If the channel is already subscribed, success is reported without a request. The own-channel
     * case reports onResult(true) without a request.
     */
    public static void subscribe(final String targetChannelId, final SubscribeCallback subscribeCallback) {
        cancelled = false;
        checkSubscription(targetChannelId, new CheckCallback() {
            @Override
            public void onChecked(boolean hasSubscribe) {
                Logger.log("SubscribeManager", "本地检查该频道订阅状态:" + hasSubscribe);
                if (hasSubscribe) {
                    notifySubscribeResult(true, false, targetChannelId, subscribeCallback);
                } else {
                    // Only a confirmed "not subscribed" answer, including login and network
                    // failures, leads to an insert request.
                    new Thread(new SubscribeTask(targetChannelId, subscribeCallback)).start();
                }
            }

            @Override
            public void onUnavailable() {
                notifySubscribeResult(false, true, targetChannelId, subscribeCallback);
            }
        });
    }

    private static void notifySubscribeResult(boolean success, boolean isOwnChannel, String channelId, SubscribeCallback callback) {
        ThreadUtils.runOnMainThread(() -> {
            if (cancelled) {
                Logger.log("SubscribeManager", "被取消");
                return;
            }
            // On success the callback gets the channel id, and a local broadcast with
            // extra_subscribe_state true tells other listeners.
            if (success) {
                callback.onChannelChanged(channelId);
                Context context = DuRecorderApplication.getAppContext();
                Intent intent = new Intent("action_subscribe_state_change");
                intent.putExtra("extra_subscribe_state", true);
                intent.putExtra("extra_channel_id", channelId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                // A failure passes the own-channel flag, so callers can tell an insert rejected
                // for the user's own channel from other failures.
                callback.onResult(isOwnChannel);
            }
        });
    }

    private static class SubscribeTask implements Runnable {

        private String channelId;
        private SubscribeCallback callback;

        private SubscribeTask(String channelId, SubscribeCallback callback) {
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Logger.log("SubscribeManager", "开始订阅请求 " + channelId);
                YoutubeReport.reportInsert("subscriptions", "subscriptionInsert");
                // A null result counts as a failure. A non-null result replaces the cached
                // subscription so later local checks find it.
                Comment subscription = YouTubeApi.createChannel(channelId);
                if (subscription != null) {
                    Logger.log("SubscribeManager", "订阅成功");
                    currentSubscription = subscription;
                    notifySubscribeResult(true, false, channelId, callback);
                } else {
                    Logger.log("SubscribeManager", "订阅失败");
                    notifySubscribeResult(false, false, channelId, callback);
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                Logger.log("SubscribeManager", "订阅失败:" + errorMessage);
                // A request rejected for subscribing to the user's own channel is reported as unavailable.
                if (errorMessage != null && errorMessage.contains("400") && errorMessage.contains("own channel")) {
                    notifySubscribeResult(false, true, channelId, callback);
                } else {
                    notifySubscribeResult(false, false, channelId, callback);
                }
            }
        }
    }

    /**
     * If the channel is not subscribed, or is the user's own channel, success is reported and no
     * delete request is made.
     */
    public static void unsubscribe(final String targetChannelId, final SubscribeCallback subscribeCallback) {
        cancelled = false;
        checkSubscription(targetChannelId, new CheckCallback() {
            @Override
            public void onChecked(boolean hasSubscribe) {
                Logger.log("SubscribeManager", "检查该频道订阅状态:" + hasSubscribe);
                if (hasSubscribe) {
                    // The cache is read here because a true answer from checkSubscription comes
                    // from either a local cache hit or the network branch that just cached the
                    // first result.
                    new Thread(new UnsubscribeTask(currentSubscription.id, targetChannelId, subscribeCallback)).start();
                } else {
                    notifyUnsubscribeResult(true, targetChannelId, subscribeCallback);
                }
            }

            @Override
            public void onUnavailable() {
                notifyUnsubscribeResult(true, targetChannelId, subscribeCallback);
            }
        });
    }

    /**
     * Despite its name, channelId holds the subscription id to delete, while callbackChannelId is
     * the target channel passed back to the callback and broadcast.
     */
    private static class UnsubscribeTask implements Runnable {

        private String channelId;
        private String callbackChannelId;
        private SubscribeCallback callback;

        private UnsubscribeTask(String channelId, String callbackChannelId, SubscribeCallback callback) {
            this.channelId = channelId;
            this.callbackChannelId = callbackChannelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Logger.log("SubscribeManager", "开始删除订阅 " + channelId);
                YoutubeReport.reportDelete("subscriptions", "subscriptionDelete");
                // Success is assumed when this call returns without throwing, and any exception is
                // reported as onResult(false).
                YouTubeApi.deleteSubscription(channelId);
                Logger.log("SubscribeManager", "删除订阅成功");
                currentSubscription = null;
                notifyUnsubscribeResult(true, callbackChannelId, callback);
            } catch (Exception e) {
                Logger.log("SubscribeManager", "删除订阅失败:" + e.getMessage());
                notifyUnsubscribeResult(false, callbackChannelId, callback);
            }
        }
    }

    private static void notifyUnsubscribeResult(boolean success, String channelId, SubscribeCallback callback) {
        ThreadUtils.runOnMainThread(() -> {
            if (cancelled) {
                Logger.log("SubscribeManager", "被取消");
                return;
            }
            // On success a local broadcast with extra_subscribe_state false announces the removal
            // for this channel.
            if (success) {
                callback.onChannelChanged(channelId);
                Context context = DuRecorderApplication.getAppContext();
                Intent intent = new Intent("action_subscribe_state_change");
                intent.putExtra("extra_subscribe_state", false);
                intent.putExtra("extra_channel_id", channelId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                callback.onResult(false);
            }
        });
    }

    private static boolean isLoggedIn() {
        return YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext()).isLoggedOut();
    }

    /**
     * Drops the cache and makes callbacks still queued or in flight return silently, until the
     * next public call clears the flag.
     */
    public static void reset() {
        cancelled = true;
        currentSubscription = null;
    }
}
