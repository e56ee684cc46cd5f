package com.dorvito.capturefree.recorder.base.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvito.capturefree.recorder.donate.api.YouTubeApi;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonError;
import com.dorvito.screen.recorder.main.live.tools.BdussHelper;
import com.dorvito.screen.recorder.main.live.tools.LoginRefresher;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import d.aa;
import d.ac;
import d.u;
import d.x;

import f.m;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client for the YouTube Data API v3. It attaches the account's access token and handles "Invalid
 * Credentials" 401 responses.
 */
public class YoutubeClient {

    private static YoutubeClient instance;

    private YouTubeApi api;

    /**
     * Creation is synchronized on the class, so concurrent first callers share one instance.
     */
    private static YoutubeClient getInstance() {
        synchronized (YoutubeClient.class) {
            if(instance == null) {
                instance = new YoutubeClient();
            }
        }
        return instance;
    }

    private YoutubeClient() {
        x.a_2 builder = new x.a_2()
                .a(new AuthInterceptor())
                .c(15, TimeUnit.SECONDS)
                .a(15, TimeUnit.SECONDS)
                .b(15, TimeUnit.SECONDS);
        // Full request and response logging is added only when FeatureFlags.DEBUG is set.
        if (FeatureFlags.DEBUG) {
            d.b.a_2 loggingInterceptor = new d.b.a_2(message -> Logger.log("YtbClient", message));
            loggingInterceptor.a(d.b.a_2.a_3.BODY);
            builder.a(loggingInterceptor);
        }
        api = new m.a_2()
                .a(builder.a())
                .a("https://www.googleapis.com/youtube/v3/")
                .a(f.a.a.a_2.a())
                .a()
                .a(YouTubeApi.class);
    }

    public static YouTubeApi getApi() {
        return getInstance().api;
    }

    private class AuthInterceptor implements u {
        /**
         * True only for a 401 whose JSON error message is exactly "Invalid Credentials". Any other
         * status, a missing body or unparsable JSON gives false.
         */
        private boolean isInvalidCredentials(ac response) {
            if (response == null) return false;
            if (response.b() != 401) return false;
            if (response.g() == null)
                return false;
            try {
                String resultStr = response.g().string();// reading the body consumes it
                JsonParser parser = new JsonParser();
                JsonObject rootObj = parser.a(resultStr).k();
                Gson gson = new Gson();
                YouTubeJsonError error = gson.a(rootObj.a("error"), YouTubeJsonError.class);
                return error != null &&
                        TextUtils.equals(error.getMessage(), "Invalid Credentials");
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public ac intercept(u.a_2 chain) {
            // An empty token sends the request with no Authorization header.
            aa.a_2 reqBuilder = chain.a().e();

            String token = YouTubeAccountState.getInstance().getAccessToken();
            if (!(TextUtils.isEmpty(token))) {
                reqBuilder.b("Authorization", "Bearer " + token);
            }

            ac response = chain.a(reqBuilder.a());
            boolean unauthorized = isInvalidCredentials(response);
            Logger.log("YtbClient", "intercept invalid credentials:" + unauthorized);
            // If the login itself is invalid, a one-time background re-login starts and the 401 is
            // returned. Otherwise the token is refreshed, and the request is retried once if the
            // refresh succeeds.
            if (unauthorized) {
                YouTubeAccountState.getInstance().resetTokenExpiry();
                if(YouTubeAccountState.getInstance().isLoginInvalid()) {
                    LiveStartGuard.ensureStarted();
                } else {
                    boolean isSuccess = TokenRefresher.tryRefreshToken();
                    Logger.log("YtbClient", "refresh token : " + isSuccess);
                    if (isSuccess) {
                        // There is only one retry. Its response is returned without being checked
                        // for invalid credentials again.
                        aa.a_2 origRequestBuilder = response.a().e();
                        origRequestBuilder.b("Authorization");
                        // The new token is read from YouTubeLiveSettings, not from
                        // YouTubeAccountState as above.
                        String newToken = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getGoogleAccessToken();
                        origRequestBuilder.b("Authorization", "Bearer " + newToken);
                        return chain.a(origRequestBuilder.a());
                    } else {
                        return response;
                    }
                }
            }
            return response;
        }
    }

    /**
     * Serialized on the class, so concurrent 401s trigger one refresh. Later callers find the
     * token unexpired and return true without refreshing.
     */
    private static class TokenRefresher {
        public static boolean tryRefreshToken() {
            synchronized (TokenRefresher.class) {
                boolean isValid = !YouTubeAccountState.getInstance().isExpired();
                if(isValid) return true;
                // Up to 3 synchronous attempts are made. The result is false only if all three
                // fail.
                for (int i = 0; i < 3; i++) {
                    isValid = BdussHelper.refreshTokenSync();
                    if(isValid) break;
                }
                return isValid;
            }
        }
    }

    /**
     * Keeps at most one offline-access refresh running. The flag clears on both success and
     * failure, so a later 401 can start another.
     */
    private static class LiveStartGuard {
        private static final AtomicBoolean started = new AtomicBoolean(false);

        static void ensureStarted() {
            startOnce();
        }

        private static void startOnce() {
            if(started.get()) return;
            started.set(true);
            ThreadUtils.post(() -> {
                LiveReport.reportRefreshToken(true);
                LoginRefresher.refreshOfflineAccess(new BdussHelper.TokenCallback() {
                    @Override
                    public void onSuccess() {
                        started.set(false);
                        LiveReport.reportRefreshTokenSuccess(true);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        started.set(false);
                        LiveReport.reportRefreshTokenFail(true, errorMsg);
                    }
                });
            });
        }
    }
}
