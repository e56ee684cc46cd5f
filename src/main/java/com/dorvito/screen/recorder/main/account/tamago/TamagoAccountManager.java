/*
 * Runs the Tamago login and logout flow as a lazily created singleton. login stores the caller's
 * listener and fails at once when offline. Otherwise it opens TamagoLoginActivity with a private
 * listener that forwards to onLoginSuccess or onLoginFailed, and each of these hands the result to
 * the stored listener and then drops it. Login state is read from TamagoPrefs, and logout wipes
 * those prefs and announces it with a local broadcast.
 */
package com.dorvito.screen.recorder.main.account.tamago;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.common.ui.select.LiveSelectReporter;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

public class TamagoAccountManager {

    /**
     * volatile so the double-checked locking in getInstance does not publish a partly built
     * instance to another thread.
     */
    private volatile static TamagoAccountManager instance;
    /**
     * Listener of the current login call; a later login call replaces it, and it is nulled after
     * its first result or by clearCallback.
     */
    private ResultListener loginCallback;
    private ResultListener platformListener;

    private TamagoAccountManager() {
        // The activity gets this listener rather than the caller's, so success reporting and the
        // hand-off to loginCallback happen in this class.
        platformListener = new ResultListener() {
            @Override
            public void onComplete() {
                LiveSelectReporter.reportLoginSuccess();
                onLoginSuccess();
            }

            @Override
            public void onFailure(int errorId, String errorMsg) {
                onLoginFailed(errorId, errorMsg);
            }
        };
    }

    public static TamagoAccountManager getInstance() {
        if (instance == null) {
            synchronized (TamagoAccountManager.class) {
                if (instance == null) {
                    instance = new TamagoAccountManager();
                }
            }
        }
        return instance;
    }

    public void login(ResultListener resultListener) {
        LiveSelectReporter.reportLoginClick();
        boolean isNetWorkAvailable = NetworkUtils.isNetworkAvailable(
                DuRecorderApplication.getAppContext(), false);
        // resultListener is stored before the network check, so onLoginFailed reaches it on this
        // path too.
        loginCallback = resultListener;
        // Offline fails synchronously with error id 1 and "no_network", before any activity is
        // started.
        if (!isNetWorkAvailable) {
            onLoginFailed(1, "no_network");
            ToastUtils.showLong(R.string.durec_network_error);
            LiveSelectReporter.reportLoginFail("no_network");
            return;
        }
        // The new-task flag set in start is what allows launching from the application context
        // here.
        TamagoLoginActivity.start(DuRecorderApplication.getAppContext(), platformListener);
    }

    /**
     * Nulls both the activity's static listener and this one, so a result arriving later reaches
     * neither this class nor the caller.
     */
    public void clearCallback() {
        TamagoLoginActivity.resetView();
        loginCallback = null;
    }

    public boolean isLoggedIn() {
        String token = TamagoPrefs.getInstance(DuRecorderApplication.getAppContext())
                .getCcsToken();
        // Only checks that a non-empty token is stored; its age is checked separately by
        // isTokenValid.
        return !TextUtils.isEmpty(token);
    }

    /**
     * Returns true while the seconds since issue time stay under the expiry span, minus one day
     * when the span exceeds one day. Example: expire 172800 allows 86400 seconds, so 90000 gives
     * false; expire 7200 allows the full 7200.
     */
    public boolean isTokenValid() {
        long startTime = TamagoPrefs.getInstance(DuRecorderApplication.getAppContext())
                .getTokenIssueTime();
        long expireTime = TamagoPrefs.getInstance(DuRecorderApplication.getAppContext())
                .getTokenExpireTime();
        long nowTime = System.currentTimeMillis() / 1000;
        boolean isExpired;
        if (expireTime > 24 * 60 * 60) {
            isExpired = nowTime - startTime < (expireTime - 24 * 60 * 60);
        } else {
            isExpired = nowTime - startTime < expireTime;
        }
        return isExpired;
    }

    private void onLoginSuccess() {
        // When DuRecorderModules.allReady() is true, this returns without notifying or clearing
        // loginCallback.
        if (DuRecorderModules.allReady()) {
            return;
        }
        Logger.log("taamgo", "Tamago --- onLoginSuccess");
        if (loginCallback != null) {
            loginCallback.onComplete();
        }
        // Nulling after the call means each stored listener receives at most one result.
        loginCallback = null;
    }

    private void onLoginFailed(int errorId, String errorMsg) {
        Logger.log("taamgo", "Tamago --- onLoginFailed");
        if (loginCallback != null) {
            loginCallback.onFailure(errorId, errorMsg);
        }
        loginCallback = null;
    }

    /**
     * With clearCookie true, all WebView cookies are removed as well; the null argument asks for
     * no completion callback.
     */
    public void logout(boolean clearCookie) {
        // First of all, we delete the global account information.
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setTgoAccountName(null);
        // This is the value TamagoAvatarLoader.getCachedAvatar returns while a token is stored.
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setTgoAuthAccount(null);
        TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).setStreamUrl(null);
        TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).clearToken();

        if (clearCookie) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        // send local broadcast to logout.
        Intent intent = new Intent("action_tamago_logout");
        // The login side sends "action_tamago_login" through the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }
}
