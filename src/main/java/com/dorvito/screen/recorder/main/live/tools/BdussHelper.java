/*
 * Exchanges Google credentials with the app's server for a server account and keeps the shared
 * YouTubeAccountState up to date. requestBduss logs in with an id and a token. refreshAccessToken
 * and refreshTokenSync renew tokens using the open id saved in LiveToolsPrefs. The status methods
 * read YouTubeAccountState to decide whether a refresh may be tried. Asynchronous results reach
 * callers through TokenCallback or AuthCallback, where onAuthRequired signals that the user must
 * grant consent again, and failure reasons carry a BDUSS_ prefix.
 */
package com.dorvito.screen.recorder.main.live.tools;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.model.donate.PaypalAccountResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;

/**
 * 负责从服务器请求googleId和googleToken
 */

public class BdussHelper {
    public interface TokenCallback {
        void onSuccess();
        void onFailure(String reason);
    }
    /**
     * Adds a third outcome for responses that are valid but still need the user's consent.
     */
    public interface AuthCallback extends TokenCallback {
        void onAuthRequired();// need user login offline
    }

    /**
     *  获取google登录
     *  @param googleId  id
     *  @param accessToken  token
     */
    public static void requestBduss(String googleId, String accessToken, AuthCallback callback) {
        doRequestBduss(googleId, accessToken, callback);
    }


    private static void doRequestBduss(String googleId, String accessToken, AuthCallback callback) {

        ApiClient.create(UserApi.class)
                .googleLogin(googleId, accessToken)
                .enqueue(new retrofit2.Callback<PaypalAccountResponse>() {
                    @Override
                    public void onResponse(Call<PaypalAccountResponse> call, Response<PaypalAccountResponse> response) {
                        PaypalAccountResponse r = response.body();
                        // A missing body, an invalid account or an empty nickname all fail before
                        // anything is stored, so YouTubeAccountState only changes for a usable
                        // account.
                        if (r == null || !r.isAccountValid()
                                || TextUtils.isEmpty(r.account.nickname)) {
                            String reason = bdussKey(describeError(r));
                            notifyFailure(callback, reason);
                            return;
                        }
                        // The account is saved before verified is checked, so an unverified login
                        // is still stored even though the caller gets onAuthRequired rather than
                        // onSuccess.
                        saveYouTubeAccount(r.account);
                        // we still need user authorize
                        if(!r.account.verified){
                            notifyNeedAuth(callback);
                            return;
                        }
                        notifySuccess(callback);
                    }

                    @Override
                    public void onFailure(Call<PaypalAccountResponse> call, Throwable t) {
                        notifyFailure(callback, bdussKey(t.getMessage()));
                    }
                });
    }

    // BDUSS_<message>
    private static String bdussKey(final String m) {
        // String concatenation turns a null message into the text null, e.g. a Throwable without a
        // message gives BDUSS_null.
        return "BDUSS_" + m;
    }

    /**
     * For a 200 response, the first empty field among id, email and nickname is named, e.g. an
     * empty id gives access token,is null, and with none empty the text is just is null. Other
     * codes give code_message, e.g. 500_ followed by the server message.
     */
    private static String describeError(final PaypalAccountResponse r) {
        StringBuilder sb = new StringBuilder();
        if (r == null) {
            sb.append("response is null");
        } else if (r.code == 200) {
            if (TextUtils.isEmpty(r.account.id)) {
                sb.append("access token,");
            } else if (TextUtils.isEmpty(r.account.email)) {
                sb.append("bduss,");
            } else if (TextUtils.isEmpty(r.account.nickname)) {
                sb.append("openId");
            }
            sb.append("is null");
        } else {
            sb.append(r.code).append("_").append(r.message);
        }

        return sb.toString();
    }

    public static void refreshAccessToken(AuthCallback callback) {
        ApiClient.create(UserApi.class)
                .refreshGoogleToken(LiveToolsPrefs
                        .getInstance(DuRecorderApplication.getAppContext())
                        .getOpenId())
                .enqueue(new retrofit2.Callback<PaypalAccountResponse>() {
                    @Override
                    public void onResponse(Call<PaypalAccountResponse> call, Response<PaypalAccountResponse> response) {
                        PaypalAccountResponse r = response.body();
                        // The 403 check runs before the validity check, so that specific refusal
                        // is reported as onAuthRequired instead of a failure.
                        if(isUnauthorizedRefresh(r)){
                            //need user authorize
                            notifyNeedAuth(callback);
                            return;
                        }
                        if (r == null || !r.isAccountValid()) {
                            if (callback != null) {
                                notifyFailure(callback, bdussKey("refresh failed_" + describeError(r)));
                            }
                            return;
                        }
                        // if no need user authorize
                        YouTubeAccountState.getInstance().saveTokens(r.account.id,
                                r.account.email, r.account.lastUpdateTime);
                        // By this point the account's id, email and lastUpdateTime have been
                        // handed to saveTokens as the new token values.
                        notifySuccess(callback);
                    }

                    @Override
                    public void onFailure(Call<PaypalAccountResponse> call, Throwable t) {
                        notifyFailure(callback, bdussKey(t.getMessage()));
                    }
                });

    }

    /**
     * Runs the same refresh with Retrofit's blocking execute, so it must be called off the main
     * thread. It returns true only after tokens are saved. An IOException or an invalid body gives
     * false, while other exceptions propagate.
     */
    public static boolean refreshTokenSync() {

        try {
            PaypalAccountResponse r = ApiClient.create(UserApi.class)
                    .refreshGoogleToken(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getOpenId()).execute().body();
            if(r == null || !r.isAccountValid()){
                return false;
            }
            YouTubeAccountState.getInstance().saveTokens(r.account.id, r.account.email, r.account.lastUpdateTime);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void saveYouTubeAccount(PaypalAccountResponse.PaypalAccount account) {
        YouTubeAccountState.getInstance().saveLoginInfo(account);
    }

    private static void notifySuccess(TokenCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static void notifyFailure(TokenCallback callback, String reason) {
        if (callback != null) {
            // Logging happens only when a callback is present, so a failure with a null callback
            // leaves no log line.
            Logger.log("bdussmgr", "request bduss fail:" + reason);
            callback.onFailure(reason);
        }
    }

    private static void notifyNeedAuth(AuthCallback callback) {
        if (callback != null) {
            callback.onAuthRequired();
        }
    }

    public static boolean isLoggedIn() {
        return YouTubeAccountState.getInstance().isAccountChanged();
    }

    /**
     * 可以请求token了
     */
    public static boolean canRefreshToken() {
        // A refresh is allowed only with a non-empty access token, a non-empty saved Ssudb value,
        // an unexpired account, and isLoggedIn returning false.
        if(TextUtils.isEmpty(YouTubeAccountState.getInstance().getAccessToken())
                || TextUtils.isEmpty(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getSsudb())
                || YouTubeAccountState.getInstance().isExpired()
                || isLoggedIn()){
            return false;
        }
        return true;
    }

    private static boolean isUnauthorizedRefresh(final PaypalAccountResponse r){
        // Both the 403 code and the exact message text must match; any other wording falls through
        // to the normal validity check.
        if(r == null
                || r.code != 403
                || !"The user didn't authorize sever to refresh token".equals(r.message)){
            return false;
        }
        return true;
    }
}
