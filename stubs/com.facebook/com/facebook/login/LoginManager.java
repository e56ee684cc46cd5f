/* Stand-in for the Facebook login SDK (a sign-in service, not rebuilt). */
package com.facebook.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.facebook.AccessToken;
import com.facebook.Profile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Stand-in for the Facebook login SDK's LoginManager (Facebook sign-in is not rebuilt): logIn asks
 * the sign-in dialog at BaseUrls.FACEBOOK (GET /dialog/oauth?response_type=token&scope=...) and
 * reads its redirect, whose fragment hands back access_token, user_id and name (or error=...).
 * The token becomes the current AccessToken and the name the current Profile; the callback hears
 * on the main thread.
 */
public class LoginManager {
    static final String REDIRECT_URI = "fbconnect://success";
    private static final LoginManager INSTANCE = new LoginManager();

    public interface Callback {
        void onSuccess(AccessToken accessToken);

        void onCancel();

        void onError(String message);
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike the SDK, no login screen is shown: the dialog URL is fetched directly, its redirect
     * is read, and the activity is ignored.
     */
    public void logIn(Activity activity, Collection<String> permissions, Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Uri redirect = null;
            String error;
            try {
                URL url = new URL(Uri.parse(BaseUrls.FACEBOOK + "/dialog/oauth").buildUpon()
                        .appendQueryParameter("redirect_uri", REDIRECT_URI)
                        .appendQueryParameter("response_type", "token")
                        .appendQueryParameter("scope", TextUtils.join(",", permissions)).build().toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location != null && location.startsWith(REDIRECT_URI)) {
                    redirect = Uri.parse(REDIRECT_URI + "?" + Uri.parse(location).getEncodedFragment());
                }
                error = redirect == null ? "no redirect from the login dialog" : redirect.getQueryParameter("error");
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            final Uri result = redirect;
            final String message = error;
            main.post(() -> {
                if ("access_denied".equals(message)) {
                    callback.onCancel();
                } else if (message != null || TextUtils.isEmpty(result.getQueryParameter("access_token"))) {
                    callback.onError(message == null ? "no access token" : message);
                } else {
                    AccessToken token = new AccessToken(result.getQueryParameter("access_token"),
                            result.getQueryParameter("user_id"));
                    AccessToken.setCurrentAccessToken(token);
                    Profile.setCurrentProfile(new Profile(result.getQueryParameter("name")));
                    // The callback given to logIn hears the result; the SDK instead reports
                    // through a CallbackManager registered beforehand.
                    callback.onSuccess(token);
                }
            });
        }).start();
    }
}
