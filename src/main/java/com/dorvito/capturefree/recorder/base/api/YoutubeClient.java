/*
 * Lazily builds one Retrofit-backed YouTubeApi whose OkHttp client adds a Bearer access token to
 * each request and, in debug builds, logs full bodies. On a 401 carrying the message "Invalid
 * Credentials", the interceptor first marks the token expiry as reset. If the login is invalid, it
 * starts a background offline-access refresh and returns the 401. Otherwise it refreshes the token
 * synchronously and retries the request once with the new token. TokenRefresher runs refresh
 * attempts one thread at a time.
 */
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

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class YoutubeClient {

    private static YoutubeClient instance;

    private YouTubeApi api;

    /**
     * Creation happens under the class lock, so threads racing on the first call still build only
     * one instance.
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
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);
        if (FeatureFlags.DEBUG) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Logger.log("YtbClient", message));
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            // The logger is added after AuthInterceptor, so it logs requests that already carry
            // the Authorization header. A retried request also passes through it again.
            builder.addInterceptor(loggingInterceptor);
        }
        api = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(BaseUrls.YOUTUBE)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(YouTubeApi.class);
    }

    public static YouTubeApi getApi() {
        return getInstance().api;
    }

    private class AuthInterceptor implements Interceptor {
        /**
         * True only for a 401 whose body parses as a JSON object with an "error" member whose
         * message equals "Invalid Credentials". A null response, a missing body or any parse
         * failure yields false, so the response is passed on untouched.
         */
        private boolean isInvalidCredentials(Response response) {
            if (response == null) return false;
            if (response.code() != 401) return false;
            if (response.body() == null)
                return false;
            try {
                String resultStr = response.peekBody(Long.MAX_VALUE).string();// peeking leaves the body readable
                JsonParser parser = new JsonParser();
                JsonObject rootObj = parser.parse(resultStr).getAsJsonObject();
                Gson gson = new Gson();
                YouTubeJsonError error = gson.fromJson(rootObj.get("error"), YouTubeJsonError.class);
                return error != null &&
                        TextUtils.equals(error.getMessage(), "Invalid Credentials");
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder reqBuilder = chain.request().newBuilder();

            String token = YouTubeAccountState.getInstance().getAccessToken();
            // With a null or empty token, the request is sent with no Authorization header.
            if (!(TextUtils.isEmpty(token))) {
                reqBuilder.header("Authorization", "Bearer " + token);
            }

            Response response = chain.proceed(reqBuilder.build());
            boolean unauthorized = isInvalidCredentials(response);
            Logger.log("YtbClient", "intercept invalid credentials:" + unauthorized);
            if (unauthorized) {
                YouTubeAccountState.getInstance().resetTokenExpiry();
                // When the login itself is invalid, the request is not retried: a background
                // refresh is started and the 401 response goes back to the caller.
                if(YouTubeAccountState.getInstance().isLoginInvalid()) {
                    LiveStartGuard.ensureStarted();
                } else {
                    boolean isSuccess = TokenRefresher.tryRefreshToken();
                    Logger.log("YtbClient", "refresh token : " + isSuccess);
                    if (isSuccess) {
                        // Rebuilds from the request that was actually sent and swaps its header
                        // for the token now stored in YouTubeLiveSettings. Only this single retry
                        // is made, so a second 401 reaches the caller as is.
                        Request.Builder origRequestBuilder = response.request().newBuilder();
                        origRequestBuilder.removeHeader("Authorization");
                        String newToken = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getGoogleAccessToken();
                        origRequestBuilder.header("Authorization", "Bearer " + newToken);
                        return chain.proceed(origRequestBuilder.build());
                    } else {
                        return response;
                    }
                }
            }
            return response;
        }
    }

    private static class TokenRefresher {
        public static boolean tryRefreshToken() {
            synchronized (TokenRefresher.class) {
                // If another thread refreshed while this one waited for the lock, the token is no
                // longer expired and no further refresh is made. Otherwise up to three synchronous
                // attempts run, stopping at the first success.
                boolean isValid = !YouTubeAccountState.getInstance().isExpired();
                if(isValid) return true;
                for (int i = 0; i < 3; i++) {
                    isValid = BdussHelper.refreshTokenSync();
                    if(isValid) break;
                }
                return isValid;
            }
        }
    }

    private static class LiveStartGuard {
        /**
         * Checked before a new refresh is posted and cleared by either callback, so further
         * invalid-login 401s do not post another refresh while one is outstanding.
         */
        private static final AtomicBoolean started = new AtomicBoolean(false);

        static void ensureStarted() {
            startOnce();
        }

        private static void startOnce() {
            if(started.get()) return;
            started.set(true);
            // Posting through ThreadUtils lets the interceptor return the 401 without waiting for
            // the refresh to finish.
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
