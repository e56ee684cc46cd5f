/*
 * Drives Twitch login and logout for the app. login records click analytics, keeps the caller's
 * ResultListener and, when the network is available, starts TwitchLoginActivity through a
 * LoginControllerImpl. That controller's listener relays results back into onLoginFailed or
 * onLoginSuccess. Only one ResultListener is pending at a time, and it is cleared after being told
 * of success or of a failure that ends the flow. Login state is whether TwitchPrefs holds a stream
 * key, the slot TwitchTokenHelper writes the access token into. logout clears it along with the
 * account prefs and broadcasts action_twitch_logout.
 */
package com.dorvito.screen.recorder.main.account.twitch;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class TwitchLoginManager {
    private static volatile TwitchLoginManager instance;

    private TwitchLoginController loginController;

    private TwitchLoginManager() {
    }

    /**
     * The caller waiting on the current login. A new login replaces it and cancelLogin drops it.
     */
    private ResultListener pendingCallback;

    public static TwitchLoginManager getInstance() {
        if (instance == null) {
            synchronized (TwitchLoginManager.class) {
                if (instance == null) {
                    instance = new TwitchLoginManager();
                }
            }
        }
        return instance;
    }

    private final class LoginControllerImpl extends TwitchLoginController {

        @Override
        public void start(LoginListener callback) {
            TwitchLoginActivity.start(DuRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void cancel() {
            TwitchLoginActivity.resetView();
        }
    }

    public void login(ResultListener callback) {
        // A fresh controller is made on each call; cancelLogin uses whichever one was made last.
        loginController = new LoginControllerImpl();
        LiveReport.reportLiveLoginClick("Twitch");
        LiveReport.reportLogin("Twitch");
        ReportEvents.accountLoginClick("twitch");
        // Without a network the flow ends at once with error 1, and the callback passed here
        // receives the failure.
        this.pendingCallback = callback;
        if (!NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false)) {
            onLoginFailed(1, "no_network", true);
            ToastUtils.showLong(R.string.durec_network_error);
            return;
        }
        loginController.start(new TwitchLoginController.LoginListener() {
            @Override
            public void onLoginFailed(int error, String errorDesc, boolean userClick) {
                TwitchLoginManager.this.onLoginFailed(error,errorDesc,userClick);
            }

            @Override
            public void onLoginSucceeded() {
                TwitchLoginManager.this.onLoginSuccess();
            }
        });
    }

    public void cancelLogin() {
        // Before any login there is no controller and this does nothing. Otherwise both the
        // activity's static listener and the pending caller are dropped, so later results reach
        // neither.
        if (loginController == null) {
            return;
        }
        loginController.cancel();
        pendingCallback = null;
    }

    private void onLoginSuccess() {
        LiveReport.reportLiveLoginSuccess("Twitch");
        LiveReport.reportLoginSuccess("Twitch");

        // When DuRecorderModules.allReady() is true, the method ends after the reports and leaves
        // the Twitch multicast flag and pendingCallback as they are.
        if (DuRecorderModules.allReady()) {
            return;
        }

        MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).setTwitchChecked(true);
        Logger.log("tbacm", "Twitch --- onLoginSuccess");

        if (pendingCallback != null)
            pendingCallback.onComplete();

        pendingCallback = null;
    }

    private void onLoginFailed(int error, String errorDesc, boolean userClick) {
        Logger.log("tbacm", "Twitch --- onLoginFailed");

        // Code 1001, the plain cancel set in TwitchLoginActivity.onDestroy, is left out of the
        // fail-cause report but still counted by reportLoginFail.
        if (error != 1001) {
            LiveReport.reportLiveLoginFailCause("Twitch", errorDesc);
        }
        LiveReport.reportLoginFail("Twitch", errorDesc);

        // Only failures that end the flow reach the caller: no network (1) and access_denied
        // (1005) pass true, while the other codes from TwitchLoginActivity pass false.
        if (userClick) {
            if (pendingCallback != null)
                pendingCallback.onFailure(error, errorDesc);
            pendingCallback = null;
        }
    }

    public boolean isLoggedIn() {
        // Logged in means a non-empty stream key, which TwitchTokenHelper.saveAccessToken fills
        // with the OAuth token.
        return !TextUtils.isEmpty(TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).getStreamKey());
    }

    public void logout(boolean cookie) {
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setTwitterAccountName(null);
        TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).setStreamTitle(null);
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setTwitterAuthAccount(null);
        TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).setStreamKey(null);
        MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).setTwitchChecked(false);

        // Removing all WebView cookies means the next login in TwitchLoginActivity cannot reuse
        // the earlier Twitch web session.
        if (cookie) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        Intent intent = new Intent("action_twitch_logout");
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }
}
