/*
 * Static helpers for a YouTube live-chat robot. addRobotModerator links the stored robot channel
 * id to the current live chat on a background thread and posts its result to the UI thread.
 * applyRemoteRobotChannel and resetRobotSettings keep the robot id and flags in the LiveToolsPrefs
 * singleton. The remaining methods wrap server requests that update or delete a custom reply and
 * read or write robot settings; each logs the outcome and forwards it to a callback that may be
 * null.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.capturefree.recorder.api.model.live.LiveSettingsResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.request.youtube.IdRequest;
import com.dorvito.capturefree.recorder.request.youtube.SimpleRequest;
import com.dorvito.capturefree.recorder.request.youtube.YouTubeRequest;
import com.dorvito.capturefree.recorder.request.youtube.YouTubeTokenRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.CustomReplyItem;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.RobotSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorWrapper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotHelper {
    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "mdrtrmngr";

    /**
     * Outcome of updateCustomReply.
     */
    public interface UpdateReplyCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * onError carries code 2 when the account must sign up and code 1 when no result came back.
     * onFailure carries the non-empty result string.
     */
    public interface RobotCallback {
        void onError(int error);
        void onFailure(String msg);
    }

    public static void addRobotModerator(RobotCallback callback) {
        // The work may block on network calls, so it runs off the UI thread, and each callback is
        // posted back with runOnUiThread.
        ThreadUtils.runInBackground(() -> {
            String resultMsg = null;

            // The chat id stored in the live settings is used first; the API is asked only when
            // that value is empty.
            String liveChatId = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getLiveVideoChannelId();
            Logger.log(TAG, "local live chat id = " + liveChatId);
            if (TextUtils.isEmpty(liveChatId)) {
                try {
                    YoutubeReport.reportListQuery("liveBroadcasts", "robotGetChatId");
                    liveChatId = YouTubeApi.getLiveChatId();
                } catch (Exception e) {
                    if (e instanceof YouTubeJsonResponseException) {
                        YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
                        if (YoutubeErrorHelper.isSignupRequired(wrapper)) {
                            if (callback != null) {
                                ThreadUtils.runOnUiThread(() -> {
                                    callback.onError(2);
                                });
                            }
                            // Returning here skips the callback at the end, so the caller gets
                            // exactly one result.
                            return;
                        }
                    }
                }
                Logger.log(TAG, "request live chat id = " + liveChatId);
            }

            if (!TextUtils.isEmpty(liveChatId)) {
                String robotChannelId = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getRobotChannelId(true);
                Logger.log(TAG, "robot channel id = " + robotChannelId);
                YoutubeReport.reportListQuery("liveChatModerator", "robotAddModerator");
                // The chat id and the robot channel id go to YouTubeApi.createPlaylist, whose
                // returned string is logged as the moderator id and becomes the result.
                resultMsg = YouTubeApi.createPlaylist(liveChatId, robotChannelId);
                Logger.log(TAG, "request moderatorId = " + resultMsg);
            }

            // An empty result, from either an empty chat id or an empty reply, reaches the caller
            // as onError(1). A non-empty result goes to onFailure with that string.
            if (callback != null) {
                if (TextUtils.isEmpty(resultMsg)) {
                    ThreadUtils.runOnUiThread(() -> {
                        callback.onError(1);
                    });
                } else {
                    // Copied into an effectively final local so the lambda can capture it.
                    String finalResultMsg = resultMsg;
                    ThreadUtils.runOnUiThread(() -> {
                        callback.onFailure(finalResultMsg);
                    });
                }
            }
        });

    }

    /**
     * Reads robotChannelId from the JSON text remoteAuto. Bad JSON, a missing key or an empty
     * value all fall back to the placeholder constant.
     */
    public static void applyRemoteRobotChannel(String remoteAuto) {
        String remoteId;
        try {
            JSONObject jsonObject = new JSONObject(remoteAuto);
            remoteId = jsonObject.getString("robotChannelId");
            Logger.log(TAG, "remote robot channel id = " + remoteId);
            if (TextUtils.isEmpty(remoteId)) {
                remoteId = "YOUR_ROBOT_CHANNEL_ID";
            }
        } catch (JSONException e) {
            remoteId = "YOUR_ROBOT_CHANNEL_ID";
        }

        // The local id must be read before setRobotChannelId below overwrites it, because the
        // comparison needs the old value.
        String localId = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                .getRobotChannelId(false);
        Logger.log(TAG, "local channel id = " + localId);
        // Reauthorization is flagged only when a local id exists and differs. For example, local
        // "A" with remote "B" sets the flag, while an empty local id clears it.
        boolean reauthorize = !TextUtils.isEmpty(localId) && !localId.equals(remoteId);

        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setRobotReauthorize(reauthorize);
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setRobotChannelId(remoteId);
    }

    /**
     * Sends item through YouTubeRequest, and nothing is sent until execute runs. Success or
     * failure is logged and then passed to callback when it is not null.
     */
    public static void updateCustomReply(CustomReplyItem item, UpdateReplyCallback callback) {
        YouTubeRequest request = new YouTubeRequest(item, new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                Logger.log(TAG, "update custom success");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.log(TAG, "update custom content failed, " + msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
        request.execute();
    }

    /**
     * Outcome of deleteReply.
     */
    public interface DeleteReplyCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * Deletes the reply with replyId through IdRequest. replyId is final so both handlers can log
     * it.
     */
    public static void deleteReply(final long replyId, DeleteReplyCallback callback) {
        IdRequest request = new IdRequest(replyId, new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                Logger.log(TAG, "delete reply success, id = " + replyId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.log(TAG, "delete reply failed, id = " + replyId + ", msg = " + msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
        request.execute();
    }

    /**
     * Outcome of updateRobotSettings.
     */
    public interface UpdateSettingsCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * Sends the whole RobotSettings object through YouTubeTokenRequest and forwards the outcome to
     * the optional callback.
     */
    public static void updateRobotSettings(RobotSettings settings, UpdateSettingsCallback callback) {
        YouTubeTokenRequest request = new YouTubeTokenRequest(settings,
                new BaseRequest.Callback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                Logger.log(TAG, "update robot settings");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.log(TAG, "update robot settings failed, " + msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
        request.execute();
    }

    /**
     * Outcome of getRobotSettings. On success it carries only the settings part of the response.
     */
    public interface GetSettingsCallback {
        void onSuccess(LiveSettingsResponse.LiveStatusResponse settings);
        void onFailure(String msg);
    }

    /**
     * Fetches the robot settings with SimpleRequest and hands response.settings to the callback.
     */
    public static void getRobotSettings(GetSettingsCallback callback) {
        SimpleRequest request = new SimpleRequest(
                new BaseRequest.Callback<LiveSettingsResponse>() {
            @Override
            public void onSuccess(LiveSettingsResponse response) {
                Logger.log(TAG, "get robot settings");
                if (callback != null) {
                    callback.onSuccess(response.settings);
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.log(TAG, "get robot settings failed, " + msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
        request.execute();
    }

    /**
     * Turns off the robot and its subscribe, reward and welcome messages in local preferences
     * only. It also sets the welcome duration back to 10 minutes, which is 600000 ms.
     */
    public static void resetRobotSettings() {
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setMessageRobotEnabled(false);
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setRobotSendSubscribeMsg(false);
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setRobotSendRewardMsg(false);
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setRobotSendWelcomeMsg(false);
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setWelcomeDuration(10 * DateUtils.MINUTE_IN_MILLIS);
    }
}
