/*
 * Process-wide entry point for Facebook login and logout. login reports analytics and fails at
 * once with status 1 when offline. It succeeds at once when a token and a bduss are already
 * present. Otherwise it starts FacebookLoginActivity through LoginFlowImpl and routes the outcome
 * to onLoginSuccess or onLoginFailed. The ResultListener lives in a field that a newer login call
 * replaces, and it is nulled after being called. setLoginEnabled(true) wipes the stored Facebook
 * session and broadcasts the logout.
 */
package com.dorvito.screen.recorder.main.account.facebook;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.facebook.AccessToken;
import com.facebook.Profile;

public class FacebookLoginManager {
    private static volatile FacebookLoginManager instance;

    private FacebookLoginFlow loginFlow;
    /**
     * Listener of the latest login call; it is nulled after it is called or on logout, so a result
     * that arrives afterwards reaches no one.
     */
    private ResultListener callback;

    private FacebookLoginManager() {
    }

    public static FacebookLoginManager getInstance() {
        if (instance == null) {
            synchronized (FacebookLoginManager.class) {
                if (instance == null) {
                    instance = new FacebookLoginManager();
                }
            }
        }
        return instance;
    }

    public void login(ResultListener callback) {
        this.loginFlow = new LoginFlowImpl();
        LiveReport.reportLiveLoginClick("Facebook");
        LiveReport.reportLogin("Facebook");
        ReportEvents.accountLoginClick("facebook");
        // callback is stored before the network check, so with no network the listener passed in
        // receives the failure.
        this.callback = callback;
        if (!NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false)) {
            onLoginFailed(1, "no_network");
            ToastUtils.showLong(R.string.durec_network_error);
            return;
        }
        // Already signed in with a saved bduss, so success is reported without opening the login
        // screen.
        if (isLoggedIn()) {
            onLoginSuccess();
        } else {
            loginFlow.start(new FacebookLoginFlow.LoginCallback() {
                @Override
                public void onLoginSucceeded() {
                    onLoginSuccess();
                }

                @Override
                public void onLoginError(int loginStatus, String errorMessage) {
                    onLoginFailed(loginStatus, errorMessage);
                }
            });
        }
    }

    /**
     * Does nothing if login was never called. Otherwise the flow's cancel runs
     * FacebookLoginActivity.resetView and the pending listener is dropped.
     */
    public void logout() {
        if (loginFlow == null) {
            return;
        }
        loginFlow.cancel();
        callback = null;
    }

    private void onLoginSuccess() {
        LiveReport.reportLiveLoginSuccess("Facebook");
        LiveReport.reportLoginSuccess("Facebook");
        // When DuRecorderModules.allReady() is true, the method stops after the reports: the
        // multicast flag is not set, and the listener is neither called nor cleared.
        if (DuRecorderModules.allReady()) {
            return;
        }
        MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).setFacebookChecked(true);
        Logger.info("fbacm", "Facebook --- onLoginSuccess");
        if (callback != null) {
            callback.onComplete();
        }
        callback = null;
    }

    private void onLoginFailed(int loginStatus, String errorMessage) {
        Logger.info("fbacm", "Facebook --- onLoginFailed");
        // Status 104 is the user cancelling in FacebookLoginActivity; it is left out of the
        // failure-cause report but still counted by reportLoginFail.
        if (loginStatus != 104) {
            LiveReport.reportLiveLoginFailCause("Facebook", errorMessage);
        }
        LiveReport.reportLoginFail("Facebook", errorMessage);
        if (callback != null) {
            callback.onFailure(loginStatus, errorMessage);
        }
        callback = null;
    }

    /**
     * Enabling login again signs the current account out: the token, the backend session and the
     * stored profile are cleared, as the other platforms' log-outs do.
     */
    public void setLoginEnabled(boolean loginEnabled) {
        // The SDK token and profile are cleared first, then the stored bduss, account name and
        // avatar URL, so isLoggedIn already returns false when the logout broadcast goes out.
        if (!loginEnabled) {
            return;
        }
        Context context = DuRecorderApplication.getAppContext();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        FbLivePrefs.getInstance(context).setFacebookDataSource(null);
        AppPreferences.getInstance(context).setFacebookAccountName(null);
        AppPreferences.getInstance(context).setFacebookAuthAccount(null);
        MultiCastSettings.getInstance(context).setFacebookChecked(false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_facebook_logout"));
    }

    /**
     * Signed in to Facebook and holding the backend session that the login asked for.
     */
    public boolean isLoggedIn() {
        // Both parts are needed: a token without a bduss, for example after the bduss request
        // failed, counts as logged out, so login opens the sign-in screen again.
        return AccessToken.getCurrentAccessToken() != null && FacebookBdussLogin.getInstance().isBdussSaved();
    }

    /**
     * Adapts FacebookLoginActivity to FacebookLoginFlow and launches it from the application
     * context.
     */
    private class LoginFlowImpl extends FacebookLoginFlow {
        @Override
        public void start(LoginCallback callback) {
            FacebookLoginActivity.start(DuRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void cancel() {
            FacebookLoginActivity.resetView();
        }
    }
}
