/*
 * Renews the user's login in up to three steps, reporting each attempt's start, success and
 * failure through LiveReport. refreshLogin first asks BdussHelper to refresh the access token.
 * Only when the server answers that consent is required does it fall back to refreshOfflineAccess.
 * That method fetches a server auth code, runs the offline-access flow in
 * YouTubeOfflineAccessActivity, and then requests a new server account with the resulting open id.
 * Each branch shown ends by calling notifyRefreshSuccess or notifyRefreshFailure.
 */
package com.dorvito.screen.recorder.main.live.tools;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.model.donate.AccountResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountApi;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeOfflineAccessActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 刷新登录
 */

public class LoginRefresher {

    /**
     * 刷新登录
     * 刷新token，刷新BDUSS，根据需要刷新在线登录
     *
     */
    public static void refreshLogin(final BdussHelper.TokenCallback callback) {
        // The start is reported before any network call, so the matching success or fail report
        // comes later from the notify helpers.
        LiveReport.reportRefreshToken(false);
        BdussHelper.refreshAccessToken(new BdussHelper.AuthCallback() {
            @Override
            public void onAuthRequired() {
                refreshOfflineAccess(callback);
            }

            @Override
            public void onSuccess() {
                notifyRefreshSuccess(callback);
            }

            @Override
            public void onFailure(String reason) {
                notifyRefreshFailure(callback, reason);
            }
        });
    }

    /**
     * 刷新离线登录
     */
    public static void refreshOfflineAccess(final BdussHelper.TokenCallback callback){
        requestLoginType("ANDROID", new YouTubeLoginManager.LoginCallback() {
            @Override
            public void onSuccess(String serverAuthCode, String email, String avatarUrl) {
                // requestLoginType passes the response id as serverAuthCode. An empty code fails
                // with the same message as a network error.
                if (!TextUtils.isEmpty(serverAuthCode)) {
                    YouTubeOfflineAccessActivity.startRefresh(
                            DuRecorderApplication.getAppContext(),
                            serverAuthCode, new YouTubeAccountApi.SignInCallback() {
                        @Override
                        public void onSuccess(String openId) {
                            refreshBdussToken(openId, callback);
                        }

                        @Override
                        public void onError(int error, String message) {
                            notifyRefreshFailure(callback, message);
                        }
                    });
                } else {
                    notifyRefreshFailure(callback, "refresh token, get login type failed");
                }
            }

            @Override
            public void onError(int stage) {
                notifyRefreshFailure(callback, "refresh token, get login type failed");
            }
        });
    }

    /**
     * 刷新BDUSS
     */
    private static void refreshBdussToken(String openId, final BdussHelper.TokenCallback callback) {
        // The access token is passed as null; only the open id from the offline-access flow is
        // handed on.
        BdussHelper.requestBduss(openId, null, new BdussHelper.AuthCallback() {
            @Override
            public void onAuthRequired() {
                // A second consent request at this point becomes a failure rather than starting
                // another offline-access round, so the chain stops here.
                notifyRefreshFailure(callback, "BDUSS_RefreshNeedAuth");
            }

            @Override
            public void onSuccess() {
                notifyRefreshSuccess(callback);
            }

            @Override
            public void onFailure(String reason) {
                notifyRefreshFailure(callback, reason);
            }
        });
    }


    private static void requestLoginType(final String clientType, final YouTubeLoginManager.LoginCallback callback) {
        ApiClient.create(UserApi.class)
                .getGoogleLoginInfo(clientType)
                .enqueue(new retrofit2.Callback<AccountResponse>() {
                    @Override
                    public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {
                        AccountResponse r = response.body();
                        // A missing or invalid body and a transport failure both report stage
                        // 1014, so callers cannot tell them apart; refreshOfflineAccess ignores
                        // the stage anyway.
                        if (r == null || !r.isValid()) {
                            if (callback != null) {
                                callback.onError(1014);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(r.getId(), r.getEmail(), r.getAvatarUrl());
                        }
                    }

                    @Override
                    public void onFailure(Call<AccountResponse> call, Throwable t) {
                        if (callback != null) {
                            callback.onError(1014);
                        }
                    }
                });
    }

    /**
     * Both notify helpers send their LiveReport event even when callback is null, so reporting
     * does not depend on a listener.
     */
    private static void notifyRefreshSuccess(BdussHelper.TokenCallback callback) {
        LiveReport.reportRefreshTokenSuccess(false);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static void notifyRefreshFailure(BdussHelper.TokenCallback callback, String reason) {
        LiveReport.reportRefreshTokenFail(false, reason);
        if (callback != null) {
            callback.onFailure(reason);
        }
    }
}
