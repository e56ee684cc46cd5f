package com.dorvito.screen.recorder.main.account.twitch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class TwitchLoginActivity extends QuitReceiverActivity {
    /**
     * OAuth scopes requested at login, joined with "+" in the authorize url.
     **/
    private static String[] SCOPES = new String[]{"openid", "channel_editor", "channel_read", "chat_login", "user_read"};

    /**
     * Set by start before the activity is launched, and read by notifyLoginSucceeded and
     * reportResult. A static field is how the listener reaches the instance created from the
     * Intent. Once resetView clears it, both calls do nothing.
     */
    private static TwitchLoginController.LoginListener sCallback;

    private WebView webView;
    private LinearLayout webViewLayout;
    private View errorPage;
    private View retryButton;
    private ProgressBar progressBar;
    /**
     * currentUrl starts as the authorize url and then holds the last finished page, which the
     * retry button reloads. lastPageUrl is the last started page and, with pageTitle, drives the
     * cancel classification in onDestroy.
     */
    private String currentUrl, lastPageUrl, accessToken, pageTitle;
    /**
     * tokenReceived and accessDenied make sure each localhost outcome is handled at most once; the
     * page flags only feed analytics and the cancel report.
     */
    private boolean tokenReceived, accessDenied = false, onSignupPage, onLoginPage, titleReceived, onSessionPage;

    /**
     * pageStartTime is reset at every page start, so the cost reported in onDestroy covers only the
     * last page.
     */
    private long endTime, pageStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setStatusBarTransparent(this);
        ActivityUtils.setNavBarTransparent(this);
        setContentView(R.layout.durec_twitch_login_activity);
        currentUrl = showSettings();
        webViewLayout = (LinearLayout) findViewById(R.id.durec_twitch_webview_layout);

        webView = new WebView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        webView.setLayoutParams(layoutParams);

        progressBar = (ProgressBar) findViewById(R.id.durec_twitch_pb);
        webViewLayout.addView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.loadUrl(currentUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.log("TwitchLoginActivity", "onPageStarted,load url:" + url);
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                // titleReceived is cleared here and set again by onReceivedTitle, so onDestroy can
                // tell whether the last page got as far as a title.
                pageStartTime = System.currentTimeMillis();
                lastPageUrl = url;
                titleReceived = false;
                progressBar.setVisibility(View.VISIBLE);
                if (url.startsWith("http://localhost")) {
                    if (!tokenReceived && url.contains("access_token=")) {
                        final int start = url.indexOf("access_token=");
                        if (start > 0 && start + "access_token=".length() < url.length()) {
                            final int end = url.indexOf("&", start + "access_token=".length());
                            if (end < 0) {
                                accessToken = url.substring(start + "access_token=".length());
                            } else {
                                accessToken = url.substring(start + "access_token=".length(), end);
                            }
                            // The token is stored before the listener runs, so
                            // TwitchLoginManager.isLoggedIn already sees it when onLoginSucceeded
                            // fires. finish then leads to onDestroy, where the non-empty
                            // accessToken skips the cancel report.
                            TwitchTokenHelper.saveAccessToken(accessToken);
                            tokenReceived = true;
                            notifyLoginSucceeded();
                            Intent intent = new Intent("action_twitch_login");
                            LocalBroadcastManager.getInstance(TwitchLoginActivity.this).sendBroadcast(intent);
                            LiveReport.reportTwitchVerificationSuccess();
                            finish();
                            Logger.log("TwitchLoginActivity", "start = " + (start + "access_token=".length()) + "  end = " + end);
                        } else {
                            Logger.log("TwitchLoginActivity", "onPageStarted, start < 0");
                        }
                    } else if (!accessDenied && url.contains("error=access_denied")) {
                        accessDenied = true;
                        String name = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
                        ToastUtils.show(getString(R.string.durec_obtail_permission_prompt, name, name));
                        LiveReport.reportTwitchVerificationFail("access_denied");
                        reportResult(1005, "access_denied", true);
                    } else if (!accessDenied) {
                        final int descStart = url.indexOf("error_description=");
                        if (descStart >= 0) {
                            String errorDesc = url.substring(descStart);
                            reportResult(1004, errorDesc, false);
                            Logger.log("TwitchLoginActivity", "login error = " + errorDesc);
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentUrl = url;
                Logger.log("TwitchLoginActivity", "onPageFinished url:" + url);
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // These flags record which passport page the user came through, so a later
                // finished authorize page can be counted as a registration or a login success.
                // Reaching sessions/new also clears onSessionPage.
                if (url.contains("https://passport.twitch.tv/signup")) {
                    onSignupPage = true;
                    onLoginPage = false;
                    LiveReport.reportTwitchRegisterPage();
                } else if (url.contains("https://passport.twitch.tv/sessions/new")) {
                    onSessionPage = false;
                    onSignupPage = false;
                    onLoginPage = true;
                } else if (url.contains("https://id.twitch.tv/oauth2/authorize")
                        && url.length() > "https://id.twitch.tv/oauth2/authorize".length()) {
                    // Reached only when the authorize url is longer than its bare form. A sign-up
                    // path reports both registration and overall success; a login path reports
                    // only the latter.
                    if (onSignupPage) {
                        LiveReport.reportTwitchRegisterSuccess();
                        LiveReport.reportTwitchLoginOrRegisterSuccess();
                    } else if (onLoginPage) {
                        LiveReport.reportTwitchLoginOrRegisterSuccess();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log("TwitchLoginActivity", "load url:" + url);
                // Every navigation is loaded in this same WebView and true is returned, so links
                // never leave the activity. The load happens even before the empty check.
                view.loadUrl(url);
                if (TextUtils.isEmpty(url)) {
                    return true;
                }

                // Leaving for the localhost redirect clears onLoginPage, so a later authorize page
                // is not counted as a login success.
                if (onLoginPage && url.contains("http://localhost"))
                    onLoginPage = false;

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error page replaces the WebView unless the token is already in, since the
                // activity is then finishing.
                webView.setVisibility(View.GONE);
                errorPage.setVisibility(tokenReceived ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(failingUrl) && !failingUrl.contains("http://localhost")) {
                    reportResult(1002, description, false);
                }
                Logger.log("TwitchLoginActivity", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden, otherwise it tracks the progress; onPageStarted shows
                // it again for the next page.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleReceived = true;
                pageTitle = title;
                Logger.log("TwitchLoginActivity", "onReceivedTitle, title:" + title);
                // Marks that the sign-in session page got as far as a title. If the user then
                // leaves from that page, onDestroy calls LiveReport.reportTwitchLoadVerCodeFail.
                if (view != null && !TextUtils.isEmpty(view.getUrl())) {
                    if (view.getUrl().contains("https://passport.twitch.tv/sessions/new")) {
                        onSessionPage = true;
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.log("TwitchLoginActivity", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        errorPage = findViewById(R.id.durec_twitch_errorpage_container);
        retryButton = findViewById(R.id.durec_twitch_webview_errorpage_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // about:blank clears the failed content first. Then the last finished url, or the
                // authorize url if no page has finished, is loaded again.
                errorPage.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl("about:blank");
                webView.loadUrl(currentUrl);
            }
        });
    }

    @Override
    public String getActivityAlias() {
        return "Twitch 登录界面";
    }

    @Override
    protected String applyStoredLocale() {
        return "twitch";
    }

    private String showSettings() {

        return BaseUrls.TWITCH_ID + "/oauth2/authorize?response_type=token+id_token&client_id=YOUR_TWITCH_CLIENT_ID&redirect_uri=http://localhost&scope="
                + unregisterQuitReceiver();
    }

    private String unregisterQuitReceiver() {
        // Joins SCOPES with '+', the encoded form of a space. For example, {"openid","user_read"}
        // gives openid+user_read, and an empty array gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < SCOPES.length; ++i) {
            if (i >= 1) {
                builder.append("+");
            }
            builder.append(SCOPES[i]);
        }
        return builder.toString();
    }

    public static void start(Context context, TwitchLoginController.LoginListener callback) {
        sCallback = callback;
        Intent intent = new Intent(context, TwitchLoginActivity.class);
        // NEW_TASK is needed because callers such as LoginControllerImpl pass the application
        // context, not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void resetView() {
        sCallback = null;
    }

    @Override
    protected void onDestroy() {
        Logger.log("TwitchLoginActivity", "onDestroy");
        // The WebView is stopped and detached from its layout before destroy, and the field is
        // nulled so nothing touches it afterwards.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webViewLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Only a flow that ended with no token and no access_denied is reported here as a cancel,
        // with the code chosen from the last page. Example: a titled last page on
        // passport.twitch.tv/sessions/new gives 1002 and "cancel Login". An id.twitch.tv authorize
        // page whose title contains Twitch gives 1003 and "cancel auth", overriding 1002. With no
        // page started, the code stays 1001.
        if (!accessDenied && TextUtils.isEmpty(accessToken)) {
            int Twitch_Login_Analytics = 1001;
            endTime = System.currentTimeMillis();
            String cancel = "cancel ";
            if (!TextUtils.isEmpty(lastPageUrl)) {
                if (titleReceived) {
                    Twitch_Login_Analytics = 1002;
                    if (lastPageUrl.contains("https://passport.twitch.tv/sessions/new")) {
                        cancel = cancel + "Login";
                        if (onSessionPage)
                            LiveReport.reportTwitchLoadVerCodeFail();
                    } else if (lastPageUrl.contains("https://passport.twitch.tv/signup")) {
                        cancel = cancel + "signUp";
                    }
                }
                if (lastPageUrl.contains("https://api.twitch.tv/kraken/oauth2/authorize?action=authenticate")
                        || (lastPageUrl.contains("https://id.twitch.tv/oauth2/authorize") && pageTitle != null && pageTitle.contains("Twitch"))) {
                    Twitch_Login_Analytics = 1003;
                    cancel = cancel + "auth";
                    Logger.log("TwitchLoginActivity", "认证失败");
                }
            }
            // The cost is the time from the last page start to now. finish is false, so
            // TwitchLoginManager does not forward this to its ResultListener.
            reportResult(Twitch_Login_Analytics, cancel + ", cost : " + (endTime - pageStartTime), false);
            Logger.log("TwitchLoginActivity", "onDestroy " + " " + cancel + ", cost : " + (endTime - pageStartTime));
            ToastUtils.show(R.string.durec_need_login_twitch);
        }
        resetView();
        super.onDestroy();
    }

    private void notifyLoginSucceeded() {
        if (sCallback != null) {
            Logger.log("TwitchLoginActivity", "onPageStarted, sCallback != null");
            sCallback.onLoginSucceeded();
        }
    }

    /**
     * finish reaches the listener as its third argument. TwitchLoginManager forwards a failure to
     * its ResultListener only when this is true, and here true also closes the activity.
     */
    private void reportResult(int error, String errorDesc, boolean finish) {
        if (sCallback != null) {
            sCallback.onLoginFailed(error, errorDesc, finish);
        }
        if (finish) {
            finish();
        }
    }
}
