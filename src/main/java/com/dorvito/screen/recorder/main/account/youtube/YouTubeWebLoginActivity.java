/*
 * Runs a Google OAuth authorization-code flow in a WebView and returns the code with the web
 * client id to a WebLoginCallback held statically. onCreate reads the extras, builds the
 * authorization URL, layers a loading overlay over the WebView and loads the URL. The
 * WebViewClient checks each page start for the redirect URL carrying a code or an error, and arms
 * a 30-second timeout per page. A code ends the flow in onAuthCode. Failures go to showError,
 * which either reports and finishes, or loads a bundled error page whose script calls JsObject to
 * retry based on the stored errorCode.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BackKeyMonitor;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class YouTubeWebLoginActivity extends BaseActivity {
    private static final String TAG = "ytbwla";
    /**
     * Static because start sets it before the instance exists; onDestroy clears it through
     * resetView.
     */
    private static YouTubeAccountApi.WebLoginCallback callback;
    private String loginHint;
    private String redirectUrl;
    private String loginUrl;
    private String webClientId;

    /**
     * Set once a code is delivered; after that showError returns early and onPageFinished leaves
     * the overlay showing for the redirect page.
     */
    private boolean redirected = false;
    /**
     * Last code passed to showError; handleReload reads it to decide whether to retry the last
     * page, restart the login, or close.
     */
    private int errorCode;
    /**
     * Captured at timeout so a reload after 1011 retries that page instead of starting over.
     */
    private String lastUrl;

    private WebView webView;
    private FrameLayout webContainer;
    private View loadingView;

    public static void start(Context context, String loginHint,
                             String redirectUrl, String webClientId, YouTubeAccountApi.WebLoginCallback cb) {
        callback = cb;
        Intent intent = new Intent(context, YouTubeWebLoginActivity.class);
        intent.putExtra("login_hint", loginHint);
        intent.putExtra("redirectUrl", redirectUrl);
        intent.putExtra("webClientId", webClientId);
        // setFlags replaces any flags the Intent already had.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Must run before buildLoginUrl, which appends the redirect URL and client id read here.
     */
    private void showSettings() {
        Intent intent = getIntent();
        redirectUrl = intent.getStringExtra("redirectUrl");
        webClientId = intent.getStringExtra("webClientId");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dorvito.capturefree.recorder.R.layout.durec_ytb_login_layout);
        showSettings();
        buildLoginUrl();
        webContainer = (FrameLayout) findViewById(com.dorvito.capturefree.recorder.R.id.durec_webview_layout);
        // Children get focus before the container itself
        webContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        webView = new WebView(getApplicationContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        loadingView = unregisterQuitReceiver();
        // Order matters: the overlay, added second, is drawn above the WebView in the FrameLayout.
        webContainer.addView(webView);
        webContainer.addView(loadingView);

        WebSettings settings = webView.getSettings();
        // Needed both by the sign-in pages and by the error page, whose script calls the JsObject
        // bridge registered below.
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(webViewClient);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Exposes JsObject to page script as js; only its @JavascriptInterface methods can be
        // called.
        webView.addJavascriptInterface(new JsObject(), "js");

        // Replaces the WebView's default user agent with a generic Chrome-style string.
        settings.setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome Safari/537.36");
        webView.loadUrl(loginUrl);

        // The home key counts as a cancel: showError with quit set reports 1009 UserCancel to the
        // callback and finishes.
        BackKeyMonitor.start(this, TAG, new BackKeyMonitor.HomeKeyListener() {

            @Override
            public boolean onHomeKeyClicked() {
                Logger.log(TAG, "home key clicked");
                showError(1009, "UserCancel", true);
                return true;
            }
        });
    }

    /**
     * Builds the full-screen loading overlay, a background-filled FrameLayout with a centred
     * indeterminate spinner, whose visibility showLoading toggles.
     */
    private View unregisterQuitReceiver() {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundResource(R.drawable.msc_item_textsize_cta);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);
        progressBar.setProgressDrawable(getDrawable(com.dorvito.capturefree.recorder.R.drawable.durec_create_live_avatar_loading));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);
        frameLayout.addView(progressBar);
        return frameLayout;
    }

    /**
     * The URL asks for a code response with offline access and forced consent. It names the client
     * id, the redirect, and the space-separated openid, email, profile and two YouTube scopes.
     * login_hint is added only when the extra is present.
     */
    private void buildLoginUrl() {
        Intent intent = getIntent();
        if (intent != null) {
            loginHint = intent.getStringExtra("login_hint");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(BaseUrls.GOOGLE_ACCOUNTS).append("/o/oauth2/auth");
        sb.append("?redirect_uri=").append(redirectUrl);
        sb.append("&response_type=code");
        sb.append("&access_type=offline");
        sb.append("&client_id=").append(webClientId);
        sb.append("&scope=").append("openid email profile ")
                .append("https://www.googleapis.com/auth/youtube")
                .append(" ")
                .append("https://www.googleapis.com/auth/youtube.force-ssl");
        sb.append("&prompt=consent");
        if (loginHint != null) {
            sb.append("&login_hint=").append(loginHint);
        }
        loginUrl = sb.toString();
        Logger.log(TAG, "login url=" + loginUrl);
    }

    /**
     * True only when url starts with redirectUrl and contains parKey anywhere; any empty argument
     * gives false. With redirectUrl R, the URL R + "?state=a&code=b" matches "&code=" but not
     * "?code=".
     */
    private boolean matchesRedirect(String url, String parKey) {
        if (TextUtils.isEmpty(redirectUrl)) {
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (TextUtils.isEmpty(parKey)) {
            return false;
        }
        return url.startsWith(redirectUrl) && url.contains(parKey);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only shows the overlay; returning the superclass result leaves the navigation to the
            // WebView.
            showLoading(true);
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap
                favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start shows the overlay, restarts the timeout and checks for the redirect,
            // so the code is caught before the redirect page finishes loading.
            showLoading(true);
            startTimeout();
            handleUrl(url);
        }

        // Non-null only while a timeout is armed; timeoutRunnable checks it, so a run after
        // cancellation does nothing.
        private Handler timeoutHandler;

        private void startTimeout() {
            // Cancelling first keeps at most one timer pending, so each page start begins a fresh
            // 30-second window.
            cancelTimeout();
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, 30 * 1000L);
        }

        private void cancelTimeout() {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            // Nulling marks the timer as disarmed for the check in timeoutRunnable.
            timeoutHandler = null;
        }

        private Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "timeout execute:" + String.valueOf(timeoutHandler));
                if (timeoutHandler == null) {
                    return;
                }
                if (webView == null) {
                    return;
                }
                // Saved before stopLoading so handleReload for 1011 can load it again.
                lastUrl = webView.getUrl();
                webView.stopLoading();
                showError(1011, "timeout", false);
            }
        };

        private void handleUrl(String url) {
            // Both prefixes are checked because code may be the first or a later query parameter;
            // if a URL holds both code and error, the code branch wins.
            if (matchesRedirect(url, "?code=") || matchesRedirect(url, "&code=")) {
                cancelTimeout();
                Uri uri = Uri.parse(url);
                final String code = uri.getQueryParameter("code");
                // Logs only whether a code arrived, never its value.
                Logger.log(TAG, "oauth code:" + (code != null ? "<received>" : null));
                // A redirect match without a code value ends as 1008 no_code on the reloadable
                // error page, not as a quit.
                if (code != null) {
                    onAuthCode(code);
                } else {
                    // we run into some error
                    Logger.log(TAG, "Failed to login...");
                    ToastUtils.show(R.string.Widget_AppCompat_Light_Spinner_DropDown_ActionBar);
                    showError(1008, "no_code", false);
                }
            } else if (matchesRedirect(url, "?error=") || matchesRedirect(url, "&error=")) {
                cancelTimeout();
                Uri uri = Uri.parse(url);
                final String error = uri.getQueryParameter("error");
                Logger.log(TAG, "error:" + error);
                Logger.log(TAG, "Failed to login...");
                ToastUtils.show(R.string.Widget_AppCompat_Light_Spinner_DropDown_ActionBar);
                // access_denied quits and reports 1010 to the callback; any other error shows the
                // error page, where the user can retry.
                if ("access_denied".equals(error)) {
                    // user denied to login
                    showError(1010, error, true);
                } else {
                    showError(1010, error, false);
                }

            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log(TAG, "error code:" + errorCode +
                    ",description:" + description + ",failingUrl:" + failingUrl);
            // Load failures are treated as 1010, with the description as the message, and show the
            // error page.
            showError(1010, description, false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            cancelTimeout();
            // Once a code has been delivered, the overlay stays up for the redirect page because
            // the activity is already finishing.
            boolean handled = redirected && url.contains(redirectUrl);
            if (handled) {
                Logger.log(TAG, "finish load redirect url : " + url);
                return;
            }
            showLoading(false);
        }
    };

    /**
     * Set before the callback runs, so any later error from the still-running WebView is ignored
     * by showError.
     */
    private void onAuthCode(String authCode) {
        redirected = true;
        if (callback != null) {
            callback.onResult(authCode, webClientId);
        }
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log(TAG, "onNewIntent:" + intent);
    }

    @Override
    public void onBackPressed() {
        Logger.log(TAG, "onBackPressed,currentURL :" + loginUrl);
        // Back cancels the whole login, reporting 1009 and finishing, rather than stepping back in
        // the WebView history.
        showError(1009, "UserCancel", true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // The client is detached and loading stopped before destroy, so no more WebViewClient
        // callbacks reach this activity; exceptions during teardown are swallowed.
        if (webView != null) {
            try {
                webView.setWebViewClient(null);
                webView.stopLoading();
                webContainer.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
            }

            webView = null;
        }
        BackKeyMonitor.stop(this, TAG);
        // Clears the static callback so it does not outlive this activity.
        resetView();
        super.onDestroy();
    }

    /**
     * With quit set, the error and message go to the callback and the activity finishes; otherwise
     * it stays and loads the error page. For example, a timeout stores 1011 and shows the error
     * page, while back stores 1009 and closes.
     */
    private void showError(int error, String message, boolean quit) {
        // already redirect, it's not needed to handle error
        if (redirected) {
            return;
        }
        showLoading(false);
        // Stored even when quitting; only handleReload, reached from the error page, reads it.
        errorCode = error;
        // Checked before the error page loads, so a failure while the error page itself is showing
        // is not reported to analytics again.
        if (isShowingPage()) {
            LiveReport.reportLiveLoginWebFail(message);
        }
        if (quit) {
            if (callback != null) {
                callback.onError(error, message);
            }
            finish();
        } else {
            if (webView != null) {
                webView.loadUrl("file:///android_asset/ytb_wlogin/error_page.html");
            }

        }
    }

    /**
     * Whether the web view shows a page other than the error page
     */
    private boolean isShowingPage() {
        return webView != null && !"file:///android_asset/ytb_wlogin/error_page.html".equals(webView.getUrl());
    }

    /**
     * 1011 reloads the page saved at timeout; 1008 and 1010 restart from the authorization URL;
     * any other code, such as 1009, closes the activity. redirected is reset so a new code can be
     * accepted.
     */
    private void handleReload() {
        Logger.log(TAG, "handle reload:" + errorCode);
        switch (errorCode) {
            case 1011:
                showLoading(true);
                if (webView != null) {
                    redirected = false;
                    webView.loadUrl(lastUrl);
                }
                break;
            case 1008:
            case 1010:
                showLoading(true);
                if (webView != null) {
                    redirected = false;
                    webView.loadUrl(loginUrl);
                }
                break;
            default:
                finish();
                break;
        }

    }

    @Keep
    public class JsObject {
        JsObject() {
        }

        @android.webkit.JavascriptInterface
        public String getNoNetText() {
            Logger.log(TAG, "getNoNetText");
            return getResources().getString(com.dorvito.capturefree.recorder.R.string.durec_youtube_login_error);
        }

        @JavascriptInterface
        public void reload() {
            Logger.log(TAG, "reload start");
            // Bridge calls arrive off the main thread, so the reload is posted to the main thread,
            // where the WebView may be used.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Without a connection the user gets only a toast and stays on the error page.
                    if (NetworkUtils.isNetworkAvailable(YouTubeWebLoginActivity.this)) {
                        handleReload();
                    } else {
                        ToastUtils.show(YouTubeWebLoginActivity.this,
                                com.dorvito.capturefree.recorder.R.string.durec_no_internet_connection);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.log(TAG, "getReloadText");
            return getResources().getString(com.dorvito.capturefree.recorder.R.string.durec_reload);
        }
    }

    /**
     * Hiding the overlay also hands focus to the WebView, including from touch mode, so page
     * inputs can take keyboard input.
     */
    private void showLoading(boolean loading) {
        Logger.log(TAG, "show loading:" + loading);
        if (loading) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            if (webView != null) {
                webView.requestFocus();
                webView.requestFocusFromTouch();
                webView.requestFocus(View.FOCUS_DOWN);
            }
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every cookie in the app's WebView cookie store, so the next login starts with no
     * signed-in session.
     */
    public static void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void resetView() {
        callback = null;
    }

    @Override
    public String getActivityAlias() {
        return TAG;
    }

}
