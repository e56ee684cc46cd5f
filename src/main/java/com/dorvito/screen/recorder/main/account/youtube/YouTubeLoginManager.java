/*
 * Signs the user in to and out of YouTube, reporting the outcome to a ResultListener, toasts and a
 * local broadcast. login checks the network and asks the server for the login type through
 * UserApi. It then takes the Android path (startSignIn with SignInLoginProvider) or the web path
 * (loginWithAuthCode with WebLoginProvider). Each path checks the stored state first: it signs in
 * fully, logs out and signs in again, refreshes silently, or succeeds at once. Sign-in chains
 * through requestOfflineAccess and possibly requestAuthorization to onLoginSuccess or
 * onLoginFailed, both of which clear loggingIn.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.api.model.donate.AccountResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.RobotHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.BdussHelper;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.live.detail.SubscribeManager;
import com.dorvito.screen.recorder.ui.CustomToast;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import retrofit2.Response;

import java.io.File;

/**
 * Login manager for YouTube.
 * Provides methods to check login status, initiate login process, and perform logout operations.
 * Uses the singleton pattern to ensure only one instance is created.
 */
public class YouTubeLoginManager {

    private static final String TAG = "YTBALM";
    /**
     * Action and boolean extra of the local broadcast sent by notifyLoginChanged; receivers must
     * use these exact strings.
     */
    private static final String ACTION_GOOGLE_LOGIN = "action_youtube_login";
    private static final String EXTRA_GOOGLE_LOGIN = "extra_youtube_login";
    private static YouTubeLoginManager instance;
    /**
     * Application context of the first getInstance caller; both providers pass it to
     * YouTubeSignInActivity.stopSignIn in signOut.
     */
    private Context appContext;
    /**
     * Replaced by a new provider at the start of each Android or web flow, and used by that flow's
     * later callbacks; it stays null until a flow starts, which logout and cancelLogin check.
     */
    private YouTubeAccountApi loginProvider;
    /**
     * Set when login() starts a flow and cleared when it ends in onLoginSuccess or onLoginFailed.
     */
    private boolean loggingIn;

    // 定义登录方式的回调接口
    public interface LoginCallback {
        /**
         * fetchLoginType fills the three arguments, in order, from the response's id, email and
         * avatar URL; login and loginWeb read them as ID token, auth code and login type.
         */
        void onSuccess(String clientId, String authCode, String loginType);
        void onError(int errorCode);
    }

    /**
     * Returns the singleton instance of {@link YouTubeLoginManager}.
     *
     * @param context Context
     * @return YouTubeLoginManager instance
     */
    public static YouTubeLoginManager getInstance(Context context) {
        // Locks on every call; only the first context is kept, as its application context, and
        // later arguments are ignored.
        synchronized (YouTubeLoginManager.class) {
            if (instance == null) {
                instance = new YouTubeLoginManager(context);
            }
        }
        return instance;
    }

    private YouTubeLoginManager(Context context) {
        // Keeping the application context keeps the singleton from holding a caller's Activity
        // alive.
        appContext = context.getApplicationContext();
    }

    /**
     * Checks if login is required.
     *
     * @return true if login is required, false otherwise
     */
    public boolean isLoginRequired() {
        // Any one of three conditions demands a new login: no access token, no ssudb, or account
        // data that differs between the two stores. Expiry is checked separately.
        return TextUtils.isEmpty(YouTubeAccountState.getInstance().getAccessToken())
                || TextUtils.isEmpty(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getSsudb())
                || YouTubeAccountState.getInstance().isAccountChanged();
    }

    /**
     * Checks if the login access token is expired.
     *
     * @return true if the access token is expired, false otherwise
     */
    public boolean isAccessTokenExpired() {
        return YouTubeAccountState.getInstance().isExpired();
    }

    /**
     * Checks if the login session with the Google server is expired.
     *
     * @return true if the session is expired, false otherwise
     */
    public boolean isSessionStale() {
        return YouTubeAccountState.getInstance().isLoginInvalid();
    }

    private boolean isGooglePlayAvailable() {
        return false;
    }

    /**
     * With no network, shows the error as a CustomToast on MIUI and as a long toast elsewhere, and
     * returns false.
     */
    private boolean checkNetworkAvailable() {
        final Context context = DuRecorderApplication.getAppContext();
        if (!NetworkUtils.isNetworkAvailable(context, false)) {
            Logger.info(TAG, "login fail: no network");
            String text = context.getString(R.string.durec_network_error);
            if (DeviceRomUtils.isMiui()) {
                CustomToast.make(text).show();
            } else {
                ToastUtils.showLong(text);
            }
            return false;
        }
        return true;
    }

    /**
     * Initiates the login process.
     *
     * @param listener the result listener
     * @param idToken  the ID token for authentication
     */
    private void startSignIn(final ResultListener listener, String idToken) {
        Logger.info(TAG, "login sign in start..");
        if (!isGooglePlayAvailable()) {
            onSignInUnavailable(listener);
            Logger.info(TAG, "login fail: no google play");
            return;
        }

        // 创建登录提供者
        loginProvider = new SignInLoginProvider();

        // A missing or mismatched login goes straight to sign-in. Only a complete login is checked
        // for expiry: a stale server session forces logout and sign-in, and a live one gets a
        // silent token refresh.
        if (isLoginRequired()) {
            // 未登录，重新登录
            signInWithToken(listener, idToken);
        } else if (isAccessTokenExpired()) {
            // Token过期
            if (isSessionStale()) {
                // 服务器登录过期，刷新登录
                logout();
                // logout runs first, so sign-in starts from cleared stored data; its signOut goes
                // to the SignInLoginProvider just installed.
                signInWithToken(listener, idToken);
            } else {
                // 服务器未过期，刷新本地Token
                refreshBduss(listener);
            }
        } else {
            // Token未过期，登录成功
            onLoginSuccess(listener);
        }
    }

    private void onSignInUnavailable(ResultListener listener) {
        loggingIn = false;
    }

    // 处理Web平台的登录逻辑
    private void loginWithAuthCode(String authCode, String idToken, final ResultListener listener) {
        loginWithAuthCode(authCode, idToken, listener, false);
    }

    // authorized为false时先检查登录状态，为true时直接进行授权
    private void loginWithAuthCode(String authCode, String idToken, final ResultListener listener, boolean authorized) {
        // 创建Web登录提供者
        loginProvider = new WebLoginProvider();

        // With authorized false this repeats startSignIn's checks. Each branch that needs a new
        // login calls back with true, which installs another WebLoginProvider and goes on to
        // authorize.
        if (!authorized) {
            if (isLoginRequired()) {
                loginWithAuthCode(authCode, idToken, listener, true);
                return;
            }
            if (isAccessTokenExpired()) {
                if (isSessionStale()) {
                    logout();
                    loginWithAuthCode(authCode, idToken, listener, true);
                } else {
                    refreshBduss(listener);
                }
            } else {
                onLoginSuccess(listener);
            }
            return;
        }

        // onResult passes its first value on as the auth code and its second as the ID token to
        // requestOfflineAccess.
        loginProvider.authorize(authCode, idToken, new YouTubeAccountApi.WebLoginCallback() {
            @Override
            public void onResult(String authCode, String code) {
                // 获取bduss参数，登录
                Logger.info(TAG, "request  bduss.");
                requestOfflineAccess(listener, authCode, code);
            }

            @Override
            public void onError(int errorCode, String msg) {
                onLoginFailed(listener, errorCode, msg);
            }
        });
    }

    /**
     * 启动Web平台的登录流程
     *
     * @param listener 登录监听接口
     */
    public void loginWeb(final ResultListener listener) {
        // 先获取登录方式
        fetchLoginType("WEB_APPLICATION", new LoginCallback() {
            @Override
            public void onSuccess(String idToken, String authCode, String loginType) {
                // Both values are required. A missing one is reported through this callback's own
                // onError with 1014, which ends in onLoginFailed with the web-login message.
                if (!TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(authCode)) {
                    // authorized is true, so the stored-state checks that login's web branch makes
                    // are skipped and authorization always runs.
                    loginWithAuthCode(authCode, idToken, listener, true);
                } else {
                    onError(1014); // LOGIN_TYPE_FAILED
                }
            }

            @Override
            public void onError(int errorCode) {
                onLoginFailed(listener, errorCode, "web login, request login type failed");
            }
        });
    }

    /**
     * 启动登录流程
     *
     * @param listener 登录监听接口
     */
    public void login(final ResultListener listener) {
        // With no network, the listener gets code 1 and "no_network" directly rather than through
        // onLoginFailed. No failure report or toast is made, and loggingIn is left unchanged.
        if (!checkNetworkAvailable()) {
            if (listener != null) {
                listener.onFailure(1, "no_network");
            }
            return;
        }

        // Set before the asynchronous type request; cleared later by onLoginSuccess, onLoginFailed
        // or onSignInUnavailable.
        loggingIn = true;
        // 上报登录点击
        LiveReport.reportLiveLoginClick("YouTube");
        LiveReport.reportLogin("YouTube");
        ReportEvents.accountLoginClick("youtube");

        // 先获取登录方式
        fetchLoginType(null, new LoginCallback() {
            @Override
            public void onSuccess(String idToken, String authCode, String loginType) {
                // An empty type counts as ANDROID. Example: type "" with a non-empty ID token goes
                // to startSignIn, while "WEB_APPLICATION" with an empty auth code falls through to
                // onError(1014).
                if (("ANDROID".equals(loginType) || TextUtils.isEmpty(loginType)) &&
                        !TextUtils.isEmpty(idToken)) {
                    // 使用ANDROID登录方式
                    startSignIn(listener, idToken);
                } else if ("WEB_APPLICATION".equals(loginType) &&
                        !TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(authCode)) {
                    // Web登录方式
                    loginWithAuthCode(authCode, idToken, listener);
                } else {
                    onError(1014); // LOGIN_TYPE_FAILED
                }
            }

            @Override
            public void onError(int errorCode) {
                onLoginFailed(listener, errorCode, "login, get login type failed");
            }
        });
    }

    /**
     * 刷新令牌
     *
     * @param listener 登录监听接口
     */
    private void refreshBduss(final ResultListener listener) {
        // Needs loginProvider set by the calling flow. onAuthRequired reports failure 1013, logs
        // out and starts login again with the same listener, so that listener can get onFailure
        // and then the result of the new attempt.
        loginProvider.loginSilently(new BdussHelper.AuthCallback() {
            @Override
            public void onAuthRequired() {
                onLoginFailed(listener, 1013, "BDUSS_RefreshTokenIsNull");
                logout();
                login(listener);
            }

            @Override
            public void onSuccess() {
                onLoginSuccess(listener);
            }

            @Override
            public void onFailure(String msg) {
                onLoginFailed(listener, 2, msg);
                // Only a message containing "refresh failed_" also drops the stored login, so the
                // next attempt goes through full sign-in; other failures keep it.
                if (msg.contains("refresh failed_")) {
                    logout();
                }
            }
        });
    }

    // 登录后用返回的参数请求bduss
    private void signInWithToken(final ResultListener listener, final String idToken) {
        loginProvider.signIn(idToken, new YouTubeAccountApi.SignInCallback() {
            @Override
            public void onSuccess(String authCode) {
                // The original ID token is passed on with the auth code that sign-in returned.
                requestOfflineAccess(listener, authCode, idToken);
            }

            @Override
            public void onError(int errorCode, String msg) {
                onLoginFailed(listener, errorCode, msg);
            }
        });
    }

    private void requestOfflineAccess(final ResultListener listener, String authCode, final String idToken) {
        // loginWithToken gets authCode and then idToken as its two strings. If authorization is
        // required, requestAuthorization may call back here, so the exchange can repeat until it
        // succeeds, fails or no new code returns.
        loginProvider.loginWithToken(new BdussHelper.AuthCallback() {
            @Override
            public void onAuthRequired() {
                Logger.info(TAG, "request offline access.");
                requestAuthorization(idToken, listener);
            }

            @Override
            public void onSuccess() {
                Logger.info(TAG, "request bduss success.");
                onLoginSuccess(listener);
            }

            @Override
            public void onFailure(String msg) {
                Logger.info(TAG, "request bduss fail.");
                onLoginFailed(listener, 2, msg);
            }
        }, authCode, idToken);
    }

    // 授权失败或未返回授权码时按登录成功处理
    private void requestAuthorization(final String idToken, final ResultListener listener) {
        loginProvider.requestAuth(false, idToken, new YouTubeAccountApi.SignInCallback() {
            @Override
            public void onSuccess(String authCode) {
                // A non-empty code sends the exchange round again through requestOfflineAccess
                // with that code.
                if (TextUtils.isEmpty(authCode)) {
                    onLoginSuccess(listener);
                } else {
                    requestOfflineAccess(listener, authCode, idToken);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                onLoginSuccess(listener);
            }
        });
    }

    /**
     * 退出登录
     */
    public void logout() {
        // loginProvider is null only before any flow has run. It is not reset here, so cancelLogin
        // still reaches the last provider.
        if (loginProvider != null) {
            loginProvider.signOut();
        }
        MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).setYoutubeChecked(false);
        // Stored data is cleared before the broadcast, so receivers that read state on the false
        // notice find isLoggedIn false.
        YouTubeAccountState.getInstance().clearLoginInfo();
        deleteThumbnail();
        notifyLoginChanged(false);
        LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).resetAccount();
        SubscribeManager.reset();
        RobotHelper.resetRobotSettings();

    }

    /**
     * 删除主播Logo
     */
    private void deleteThumbnail() {
        // Handed to ThreadUtils.execute rather than run inline. A null path or an absent file is
        // skipped, and the delete result is only logged.
        ThreadUtils.execute(() -> {
            String file = RecordingPaths.RecordMasterPaths.getLiveVideoCoverFile();
            if (file == null) {
                return;
            }
            File masterIcon = new File(file);
            if (masterIcon.exists()) {
                boolean result = masterIcon.delete();
                Logger.info(TAG, "delete thumbnail suc:" + result);
            }
        });
    }

    /**
     * 通知账号登录态变化
     *
     * @param loggedIn {@code true} 登录，{@code false} 注销
     */
    private void notifyLoginChanged(boolean loggedIn) {
        Logger.info(TAG, "Notify YouTube Login:" + loggedIn);
        Intent login = new Intent(ACTION_GOOGLE_LOGIN);
        login.putExtra(EXTRA_GOOGLE_LOGIN, loggedIn);
        // LocalBroadcastManager delivers only within this app's process, to receivers registered
        // for ACTION_GOOGLE_LOGIN.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(login);
    }

    public boolean isLoggedIn() {
        // Needs both a complete stored login and an unexpired token; isSessionStale is not
        // consulted.
        return !isLoginRequired() && !isAccessTokenExpired();
    }

    /**
     * The name most callers use for isLoggedIn(): true while a usable YouTube login is stored.
     */
    public boolean isLoggedOut() {
        return isLoggedIn();
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * True while a YouTube access token is stored, even an expired one; logout clears it.
     */
    public boolean hasAccount() {
        return !TextUtils.isEmpty(YouTubeAccountState.getInstance().getAccessToken());
    }

    public void requestLogin(ResultListener listener) {
        login(listener);
    }

    /**
     * Drops the current account and signs in again, so that another channel can be picked.
     */
    public void selectChannel(ResultListener listener) {
        logout();
        login(listener);
    }

    /**
     * The reports and setting updates always run. When DuRecorderModules.allReady() is true, the
     * method returns before the broadcast, the YouTube multicast check and listener.onComplete.
     */
    private void onLoginSuccess(ResultListener listener) {
        loggingIn = false;
        LiveReport.reportLiveLoginSuccess("YouTube");
        LiveReport.reportLoginSuccess("YouTube");
        YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setAutoEnableInLive(true);
        RobotHelper.resetRobotSettings();

        if (DuRecorderModules.allReady()) {
            return;
        }

        Logger.info(TAG, "Youtube --- onLoginSuccess");

        // 通知账号更新
        notifyLoginChanged(true);

        // 勾选youtube
        MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).setYoutubeChecked(true);
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Code 1009 skips only the fail-cause report. The general report, the toast and
     * listener.onFailure still follow, using the message as FormatUtils.formatMessage returns it.
     */
    private void onLoginFailed(ResultListener listener, int errorCode, String message) {
        loggingIn = false;
        Logger.info(TAG, "Youtube --- onLoginFailed");

        message = FormatUtils.formatMessage(message);

        if (errorCode != 1009) {
            // 上报登录失败原因
            LiveReport.reportLiveLoginFailCause("YouTube", message);
        }
        LiveReport.reportLoginFail("YouTube", message);

        // 显示登录失败原因
        showLoginError(errorCode);
        if (listener != null) {
            // 发送登录失败事件
            listener.onFailure(errorCode, message);
        }
    }

    /**
     * 根据错误码显示不同的错误提示信息。
     *
     * @param errorCode 错误码，用于确定具体的错误类型。
     */
    private void showLoginError(int errorCode) {
        // Unlisted codes such as 1 or 1009 show no toast. 1001, 1005 and 1007 share one message,
        // while 1002 and 2 format a string with another string resource as its argument.
        Context context = DuRecorderApplication.getAppContext();
        // 根据不同的错误码，显示不同的提示信息
        if (errorCode == 1002) {
            String permission = context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
            ToastUtils.show(context.getString(R.string.durec_obtail_permission_prompt, permission, permission));
        } else if (errorCode == 1001) {
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_Spinner_DropDown_ActionBar);
        } else if (errorCode == 1005) {
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_Spinner_DropDown_ActionBar);
        } else if (errorCode == 1007) {
            ToastUtils.show(appstacks.message.R.string.Widget_AppCompat_Light_Spinner_DropDown_ActionBar);
        } else if (errorCode == 2) {
            ToastUtils.show(context.getString(appstacks.message.R.string.Widget_AppCompat_Light_SearchView,
                    context.getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)));
        } else if (errorCode == 1013) {
            ToastUtils.show(context.getString(appstacks.message.R.string.Widget_MaterialComponents_BottomAppBar));
        } else if (errorCode == 1014) {
            ToastUtils.show(R.string.durec_login_type_failed);
        }
    }

    /**
     * 取消用户手动登录流程
     */
    public void cancelLogin() {
        // Delegates to the current provider's checkLogin, which calls resetView on the sign-in or
        // web login activity; loggingIn is left as it is.
        if (loginProvider != null) {
            loginProvider.checkLogin();
        }
    }

    // 获取登录方式信息
    private void fetchLoginType(String pageFrom, final LoginCallback callback) {
        // A new UserApi is built per request; enqueue runs the request asynchronously, and one of
        // the two callbacks below fires later.
        final UserApi loginApi = ApiClient.create(UserApi.class);

        loginApi.getGoogleLoginInfo(pageFrom).enqueue(new retrofit2.Callback<AccountResponse>() {
            @Override
            public void onResponse(retrofit2.Call<AccountResponse> call, Response<AccountResponse> response) {
                // A null body, which Retrofit gives for an unsuccessful HTTP status, and a body
                // failing isValid both map to 1014, as does a transport failure.
                AccountResponse accountResponse = response.body();
                if (accountResponse != null && accountResponse.isValid()) {
                    if (callback != null) {
                        callback.onSuccess(
                                accountResponse.getId(),
                                accountResponse.getEmail(),
                                accountResponse.getAvatarUrl()
                        );
                    }
                } else {
                    if (callback != null) {
                        callback.onError(1014);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<AccountResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onError(1014);
                }
            }
        });
    }

    // 使用ANDROID登录方式
    private class SignInLoginProvider extends YouTubeAccountApi {
        @Override
        public void signIn(String idToken, SignInCallback callback) {
            // Each step opens an activity from the application context and hands it the callback
            // for that step.
            YouTubeSignInActivity.start(DuRecorderApplication.getAppContext(), idToken, callback);
        }

        @Override
        public void requestAuth(boolean end, String idToken, SignInCallback callback) {
            YouTubeOfflineAccessActivity.startAuth(DuRecorderApplication.getAppContext(), idToken, callback);
        }

        @Override
        public void loginWithToken(BdussHelper.AuthCallback callback, String idToken, String expiresIn) {
            BdussLoginActivity.startWithCode(DuRecorderApplication.getAppContext(), idToken, expiresIn, callback);
        }

        @Override
        public void loginSilently(BdussHelper.AuthCallback callback) {
            BdussLoginActivity.startRefresh(DuRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void signOut() {
            // signOut is the same in both providers: it stops the sign-in activity and clears web
            // login cookies, whichever path ran last.
            YouTubeSignInActivity.stopSignIn(appContext);
            YouTubeWebLoginActivity.clearCookies();
        }

        @Override
        public void checkLogin() {
            YouTubeSignInActivity.resetView();
        }
    }

    // 使用WEB_APPLICATION登录方式
    private class WebLoginProvider extends YouTubeAccountApi {
        @Override
        public void authorize(String authCode, String idToken, WebLoginCallback callback) {
            // Passes an empty string with the server-supplied auth code and ID token to the web
            // login activity.
            YouTubeWebLoginActivity.start(DuRecorderApplication.getAppContext(), "", authCode, idToken, callback);
        }

        @Override
        public void loginWithToken(BdussHelper.AuthCallback callback, String idToken, String expiresIn) {
            BdussLoginActivity.startWithCode(DuRecorderApplication.getAppContext(), idToken, expiresIn, callback);
        }

        @Override
        public void loginSilently(BdussHelper.AuthCallback callback) {
            BdussLoginActivity.startRefresh(DuRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void signOut() {
            YouTubeSignInActivity.stopSignIn(appContext);
            YouTubeWebLoginActivity.clearCookies();
        }

        @Override
        public void checkLogin() {
            YouTubeWebLoginActivity.resetView();
        }

        @Override
        public void requestAuth(boolean end, String idToken, SignInCallback callback) {
            // WEB_APPLICATION类型不需要实现这个方法
        }
    }


}
