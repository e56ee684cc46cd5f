/*
 * Prepares and starts a Twitch live stream: it fetches whatever account or server details are
 * missing from LiveParams, then sends the final live-information update. pendingCount counts the
 * lookups still outstanding. Each successful lookup fills in LiveParams, decrements the count and
 * calls startLiveInner, which sends the update only when the count is zero. A failed lookup or a
 * cancel sets the count to -1 and cancels every request under TAG, so later replies cannot bring
 * it to zero. Outcomes go to the LiveCallback given to start.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.TwitchProfile;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class LiveRequester {
    private static final String TAG = "twilrequest";
    private LiveParams params;
    private String title;
    private LiveCallback callback;
    /**
     * Reset to 0 by each start call; -1 marks a failed or cancelled run.
     */
    private AtomicInteger pendingCount = new AtomicInteger();

    public LiveRequester(LiveParams params) {
        this.params = params;
    }

    public void start(LiveCallback callback) {
        this.callback = callback;
        // The update's title comes from the params' token value.
        title = params.getToken();

        Logger.log(TAG, "start live title = " + title);

        pendingCount.set(0);
        // For example, with the channel id null and the RTMP name empty, the count reaches 2 and
        // the update waits for both replies. With nothing missing, the count stays 0 and the
        // update is sent before start returns.
        if (params.getChannelId() == null || TextUtils.isEmpty(params.getUrl())) {
        	pendingCount.incrementAndGet();
        	TwitchApi.getUserInfo(params.getExtra(), TAG, userCallback);
            Logger.log(TAG,"start live StreamKey is null");
        }

        if (TextUtils.isEmpty(params.getName())) {
            pendingCount.incrementAndGet();
            TwitchApi.getRtmpUrl(TAG, rtmpCallback);
            Logger.log(TAG, "start live rtmpServer is null");
        }

        // Called once here so that a run with no lookups still goes ahead. While lookups are
        // pending, it does nothing.
        startLiveInner();
    }

    private void startLiveInner() {
        if (0 == pendingCount.get()) {
            Logger.log(TAG , "startLiveInner, count down = 0");

            TwitchApi.updateLiveInformation(params.getExtra(), params.getChannelId(), title, params.getStreamKey(), TAG, updateCallback);
        }
    }

    public void cancel() {
        Logger.log(TAG, "Twitch cancelRequest...");
        LiveRequestQueue.cancelAll(TAG);
        // Setting -1 keeps a late lookup reply from bringing the count to zero, and clearing
        // callback silences any later outcomes.
        pendingCount.set(-1);
        callback = null;
    }

    private TwitchApi.UserCallback userCallback = new TwitchApi.UserCallback() {
        @Override
        public void onError(int error, VolleyError e) {
           onRequestFailed(error, "getUserInfo", e);
        }

        @Override
        public void onUserInfo(TwitchProfile t) {
			// The profile's stream key is stored through setUrl, which the check in start reads
			// back through getUrl. The display name goes to both path and host.
			params.setChannelId(t.channelId);
			params.setUrl(t.streamKey);
			params.setPath(t.displayName);
			params.setHost(t.displayName);

			pendingCount.decrementAndGet();
            AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setTwitterAccountName(t.userName);
            TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).setStreamTitle(t.displayName);
            startLiveInner();
        }
    };

    private TwitchApi.RtmpUrlCallback rtmpCallback = new TwitchApi.RtmpUrlCallback() {
        @Override
        public void onError(int error, VolleyError e) {
        	onRequestFailed(error, "getRtmpServer", e);
        }

        @Override
        public void onRtmpUrl(String rtmpUrl) {
            params.setName(rtmpUrl);
            pendingCount.decrementAndGet();
            startLiveInner();
        }
    };

    private TwitchApi.UpdateCallback updateCallback = new TwitchApi.UpdateCallback() {
        @Override
        public void onError(int error, VolleyError e) {
        	onRequestFailed(error, "updateLiveInfo", e);
        }

        @Override
        public void onUpdated() {
            Logger.log(TAG, "TwitchLiveRequest, onUpdateLiveInfoSuccess");
            if (callback != null) {
                callback.onSuccess();
            }
        }
    };

    /**
     * Returns the text after the last dot, or empty text for null, empty, dot-free or dot-ending
     * input. For example, a VolleyError whose toString is com.android.volley.ServerError yields
     * ServerError, but a message that contains dots moves the cut into the message.
     */
    private String lastSegment(String s) {
        String result = "";
        if (!TextUtils.isEmpty(s)) {
            int index = s.lastIndexOf('.');
            if (index >= 0 && index < s.length()) {
                result = s.substring(index + 1);
            }
        }
        return result;
    }

    private void onRequestFailed(int error, String name, VolleyError e) {
        // Cancelling everything under TAG drops the other lookup still in flight, so it does not
        // also report.
        LiveRequestQueue.cancelAll(TAG);
        pendingCount.set(-1);
        handleError(error, name, e);
    }

    private void handleError(int error, String name, VolleyError e) {
        // Code 1 goes to onTimeout and code 6 to onNeedLogin. Codes 4 and 5 pass the VolleyError
        // to onFailure, while code 2 and any other code call onFailure(null). Each branch also
        // reports the failing call's name with a short reason.
        if (error == 1) {
            Logger.log(TAG, "twitch request timeout");
            if(callback != null){
                callback.onTimeout();
            }
            LiveReport.reportTwitchApiError(name + " timeout");
        } else if (error == 2) {
            Logger.log(TAG, "twitch request non network");
            if(callback != null){
                callback.onFailure(null);
            }
            LiveReport.reportTwitchApiError(name + " non network");
        } else if (error == 4) {
            Logger.log(TAG, "twitch request server error = " + e);
            if(callback != null){
                callback.onFailure(e);
            }
            if (e != null) {
                LiveReport.reportTwitchApiError(name + " " + lastSegment(e.toString()));
            } else {
                LiveReport.reportTwitchApiError(name + " error is null");
            }
        } else if (error == 5) {
            Logger.log(TAG, "twitch request server error = " + e);
            if(callback != null){
                callback.onFailure(e);
            }
            LiveReport.reportTwitchApiError(name + " apiLimit");
        } else if (error == 6) {
            // With an error present, code 6 only logs it. The null-error report is sent only when
            // there is no error, and the auth report below is sent either way.
            if (e != null) {
                Logger.log(TAG, "twitch request auth failed error = " + lastSegment(e.toString()));
            } else {
                LiveReport.reportTwitchApiError(name + " error is null");
            }
            if(callback != null){
                callback.onNeedLogin();
            }
            LiveReport.reportTwitchApiError(name + " user remove auth");
        } else {
            if(callback != null){
               callback.onFailure(null);
            }
            if (e != null) {
                LiveReport.reportTwitchApiError(name + " fail normal " + lastSegment(e.toString()));
            } else {
                LiveReport.reportTwitchApiError(name + " fail normal error is null");
            }
        }
    }

    public interface LiveCallback {
        public void onSuccess();

        public void onTimeout();

        public void onFailure(Exception e);

        public void onNeedLogin();
    }

}
