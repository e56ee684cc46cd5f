/*
 * Gets the RTMP push address for a Tamago live stream in up to two network steps and writes the
 * results into the shared TamagoParams. start first requests user info when no user id is known.
 * fetchRtmpUrl then requests an RTMP address only when the helper result built from the params'
 * name and url is empty; otherwise it reports success at once. Both requests carry the tamlrequest
 * tag, so an error or a cancel aborts them together. pendingCount tracks the requests still
 * outstanding and is set to -1 after an error or a cancel.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.request;

import android.text.TextUtils;

import appstacks.message.R;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.UserInfo;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class LiveUrlFetcher {

    private TamagoParams params;
    private Callback callback;
    private TamagoApi.UserInfoListener userInfoListener = new TamagoApi.UserInfoListener() {
        @Override
        public void onError(int errorCode, VolleyError error) {
            onRequestError(errorCode, error);
        }

        @Override
        public void onUserInfo(UserInfo userInfo) {
            if (userInfo != null) {
                params.setUserId(userInfo.id);
                String url = userInfo.url;
                params.setPath(url);
                // The same profile url is written as both the path and the host.
                params.setHost(url);

                pendingCount.decrementAndGet();
            }
            // This runs even when userInfo is null, so the RTMP step goes ahead without updated
            // user fields.
            fetchRtmpUrl();
        }
    };
    private TamagoApi.RtmpAddressListener rtmpListener = new TamagoApi.RtmpAddressListener() {
        @Override
        public void onError(int errorCode, VolleyError error) {
            onRequestError(errorCode, error);
        }

        @Override
        public void onRtmpAddress(String rtmpAddress) {
            // the rtmp address carries the stream key, so it is not logged
            Logger.log("tamlrequest", "get rtmpUrl success");
            // The returned address is kept in the params through setName before success is
            // reported.
            params.setName(rtmpAddress);
            pendingCount.decrementAndGet();
            if (callback != null) {
                callback.onSuccess();
            }
        }
    };
    private AtomicInteger pendingCount = new AtomicInteger();

    public LiveUrlFetcher(TamagoParams params) {
        this.params = params;
    }

    public void start(Callback callback) {
        this.callback = callback;
        // The counter is reset on each start, so a fetcher left at -1 by an earlier error or
        // cancel can be used again.
        pendingCount.set(0);

        if (params.getUserId() == null) {
            Logger.log("tamlrequest", "get tamago user info...");
            pendingCount.incrementAndGet();
            TamagoApi.requestUserInfo("tamlrequest", userInfoListener);
        } else {
            fetchRtmpUrl();
        }

    }

    private void fetchRtmpUrl() {
        String address = com.c.a.a.d_2.a(params.getName(), params.getUrl());
        if (TextUtils.isEmpty(address)) {
            Logger.log("tamlrequest", "get live rtmp url...");
            pendingCount.incrementAndGet();
            TamagoApi.requestRtmpAddress("tamlrequest", params.getToken(), params.getRoomId(), params.getTitle(), rtmpListener);
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    private void onRequestError(int errorCode, VolleyError error) {
        RequestManager.cancelAll("tamlrequest");
        pendingCount.set(-1);
        if (callback != null) {
            // Code 1 is treated as a timeout and 401 as an expired login. Any other code passes
            // the VolleyError on as a failure.
            switch (errorCode) {
                case 1:
                    callback.onTimeout();
                    break;
                case 401:
                    ToastUtils.show(R.string.Widget_MaterialComponents_BottomAppBar);
                    callback.onNeedLogin();
                    break;
                default:
                    callback.onFailure(error);
                    break;
            }
        }
    }


    public void cancel() {
        Logger.log("tamlrequest", "Tamago cancelRequest...");
        RequestManager.cancelAll("tamlrequest");
        pendingCount.set(-1);
        // Clearing the callback means any response that arrives after the cancel is not reported.
        callback = null;
    }


    public interface Callback {
        void onSuccess();

        void onFailure(Exception exception);

        void onNeedLogin();

        void onTimeout();
    }
}
