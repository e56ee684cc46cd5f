/*
 * Fetches the backend session token (bduss) for the signed-in Facebook user and fans one result
 * out to every waiting caller. addCallback queues a callback and, if no request is running, sends
 * the user id and access token to the login API; later callers only join the queue. The Retrofit
 * response is checked layer by layer, and a missing body, login info, bduss or user id ends as a
 * failure. Success saves the recorder user id before notifying, and both outcomes run the queued
 * callbacks and reset the queue.
 */
package com.dorvito.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.api.model.donate.LoginResponse;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

public class FacebookBdussRequest {
    /**
     * True from the moment a request is sent until its result has been delivered; while it is set,
     * addCallback only queues.
     */
    private static boolean requesting;
    private static List<Callback> pendingCallbacks = new ArrayList<>();

    private static void sendRequest(String appId, String accessToken) {
        ApiClient.create(UserApi.class).login(1, null, null, appId, accessToken).enqueue(new retrofit2.Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse result = response.body();
                if (result == null) {
                    notifyFailure(new NullPointerException("body is null"));
                    return;
                }
                LoginResponse.LoginInfo loginResult = result.login;
                if (loginResult == null) {
                    notifyFailure(new NullPointerException("result is null"));
                    return;
                }
                // All three must be present: userInfo non-null, bduss non-empty and userId
                // non-empty. For example, a response with a bduss but an empty userId is reported
                // as a failure.
                if (loginResult.userInfo != null && !TextUtils.isEmpty(loginResult.bduss) && !TextUtils.isEmpty(loginResult.userInfo.userId)) {
                    FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).setRecorderUid(loginResult.userInfo.userId);
                    Logger.info("fbdrequest", "request fb bduss,result:" + loginResult);
                    notifySuccess(loginResult.bduss);
                } else {
                    notifyFailure(new NullPointerException("request fb bdusss failed."));
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Logger.error("fbdrequest", "request bduss failure:" + t);
                notifyFailure((Exception) t);
            }
        });
    }

    private static void notifySuccessAll(String bduss) {
        for (Callback callback : pendingCallbacks) {
            callback.onSuccess(bduss);
        }
        // Clearing the list and the flag after the loop lets the next addCallback send a fresh
        // request.
        pendingCallbacks.clear();
        requesting = false;
    }

    private static void notifyFailureAll(Exception e) {
        for (Callback callback : pendingCallbacks) {
            callback.onFailure(e);
        }
        pendingCallbacks.clear();
        requesting = false;
    }

    static void notifySuccess(String bduss) {
        notifySuccessAll(bduss);
    }

    static void notifyFailure(Exception e) {
        notifyFailureAll(e);
    }

    /**
     * Queues the callback; the first one starts the request with the signed-in Facebook user id
     * and token, later ones wait for the same result.
     */
    public static void addCallback(Callback callback) {
        pendingCallbacks.add(callback);
        if (requesting) {
            return;
        }
        requesting = true;
        sendRequest(FacebookUtils.getCurrentUserId(), FacebookUtils.getAccessToken());
    }

    public interface Callback {
        void onSuccess(String bduss);

        void onFailure(Exception e);
    }
}
