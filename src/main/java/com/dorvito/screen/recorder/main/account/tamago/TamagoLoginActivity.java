/*
 * Hosts the Tamago OAuth login page in a WebView and turns its redirect into a token exchange.
 * onCreate builds the authorization URL, loads it and intercepts every navigation. A redirect to
 * the registered URI has its code parsed from the fragment and sent to
 * TamagoApi.requestAccessToken; any other URL is loaded in place. The static loginCallback set by
 * start receives the result and is cleared on finish. loginHandled lets onDestroy tell a
 * back-press cancel from a failure already reported.
 */
package com.dorvito.screen.recorder.main.account.tamago;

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

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.common.ui.select.LiveSelectReporter;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.ActivityUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class TamagoLoginActivity extends QuitReceiverActivity {
    private static final String TAG = "TaamgoLoginActivity";
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout webViewLayout;
    private View errorPage;

    /**
     * Static so start can hand over the listener before the activity exists; only one listener is
     * held at a time, and resetView or finish clears it.
     */
    private static ResultListener loginCallback;

    // It is used for collecting statistics of login failure.
    private boolean loginHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupWindowFlags(this);
        ActivityUtils.setupStatusBar(this);
        setContentView(R.layout.durec_tamago_login_activity);
        webViewLayout = (LinearLayout) findViewById(R.id.durec_tamago_webview_layout);
        // Created here rather than inflated; onDestroy detaches it from webViewLayout before
        // destroying it.
        webView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        webView.setLayoutParams(params);
        progressBar = (ProgressBar) findViewById(R.id.durec_tamago_pb);
        webViewLayout.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // unregisterQuitReceiver returns the authorization URL, built from BaseUrls.TAMAGO, the
        // client id, the redirect URI and the state.
        String url = unregisterQuitReceiver();
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Logger.log(TAG, "onPageStarted,load url:" + url);
                // An empty URL leaves the progress bar hidden.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Logger.log(TAG, "onPageFinished,load url:" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Logger.log(TAG, "shouldOverrideUrlLoading,load url:" + url);
                // Returning true for every URL keeps navigation in this WebView: the redirect URI
                // is handled in code and never loaded, and other URLs are loaded here by hand.
                if (url.startsWith("https://www.app.example/login")) {
                    handleRedirectUrl(url);
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log(TAG, "onReceivedError, error code:"
                        + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                // errorPage is assigned later in onCreate; WebView callbacks run on the main
                // thread after onCreate returns, so it is set by then.
                webView.setVisibility(View.GONE);
                errorPage.setVisibility(View.VISIBLE);
                reportLoginFailure(description);
                loginHandled = true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // Hidden at 100; onPageStarted shows it again on the next load.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public boolean onJsAlert(WebView webView, String pageUrl, String message, JsResult jsResult) {
                Logger.log(TAG, "alert，message:" + message);
                return super.onJsAlert(webView, pageUrl, message, jsResult);
            }
        });
        errorPage = findViewById(R.id.durec_tamago_errorpage_container);
        findViewById(R.id.durec_tamago_webview_errorpage_retry).setOnClickListener(v -> {
            errorPage.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // Loading about:blank first replaces the failed page before the login URL is requested
            // again.
            webView.loadUrl("about:blank");
            String retryUrl = unregisterQuitReceiver();
            webView.loadUrl(retryUrl);
        });
    }

    private void handleRedirectUrl(String url) {
        String code = parseAuthCode(url);
        // A redirect with no fragment or an empty code counts as the user refusing: it shows the
        // permission prompt and closes the page.
        if (url.contains("code") && !TextUtils.isEmpty(code)) {
            Logger.log(TAG, "get code success");
            // get code, exchange for access_token
            exchangeAccessToken(code);
        } else {
            Logger.log(TAG, "get code fail...");
            // The resource string read here fills both placeholders of the permission prompt.
            int tamagoId = appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem;
            String tamagoName = getString(tamagoId);
            ToastUtils.show(getString(R.string.durec_obtail_permission_prompt, tamagoName, tamagoName));
            reportLoginFailure("user_refuse");
            loginHandled = true;
            finish();
        }
    }

    /**
     * Returns the value of the first fragment pair whose text contains code, or an empty string.
     * Example: x#code=abc&state=s splits at # into code=abc&state=s, then at & into pairs, and
     * code=abc gives abc. Any key containing code matches, and only the text between the first and
     * second = is kept.
     */
    private String parseAuthCode(String url) {
        String code = "";
        // e.g. http://www.example.com/#code=...&expires_in=...&state=...
        String[] urlParts = url.split("#");
        if (urlParts.length > 1) {
            String[] pairs = urlParts[1].split("&");
            for (String pair : pairs) {
                if (pair.contains("code")) {
                    String[] keyAndValue = pair.split("=");
                    if (keyAndValue.length > 1) {
                        code = keyAndValue[1];
                        break;
                    }
                }
            }
        }
        return code;
    }

    private void exchangeAccessToken(String authCode) {
        TamagoApi.requestAccessToken(authCode, new TamagoApi.AccessTokenListener() {
            @Override
            public void onSuccess(StreamInfo streamInfo) {
                // Must run before finish, because finish calls resetView, which nulls
                // loginCallback.
                if (loginCallback != null) {
                    loginCallback.onComplete();
                }
                // finish,send local broadcast
                Intent intent = new Intent("action_tamago_login");
                LocalBroadcastManager.getInstance(TamagoLoginActivity.this).sendBroadcast(intent);
                finish();
                Logger.log(TAG, "get access token success... " + streamInfo);
            }

            // The activity is not finished on this path, and loginHandled keeps onDestroy from
            // also reporting user_cancel.
            @Override
            public void onError(int errorCode, VolleyError error) {
                Logger.log(TAG, "get access token fail... " +
                        "errorCode = " + errorCode + "..." +
                        "errorMsg" + error.getMessage());
                reportLoginFailure("getAccessTokenErrorMsg = " + error.getMessage());
                loginHandled = true;
                int platformName = appstacks.message.R.string.Widget_Design_BottomSheet_Modal;
                ToastUtils.show(platformName);

                if (loginCallback != null) {
                    loginCallback.onFailure(errorCode, error.getMessage());
                }
            }
        });
    }

    /**
     * The redirect URI added here is the prefix shouldOverrideUrlLoading watches for; the state
     * value is fixed.
     */
    private String unregisterQuitReceiver() {
        StringBuilder uri = new StringBuilder();
        uri.append(BaseUrls.TAMAGO).append("/oauth2-dialog/login");
        uri.append("?client_id=");
        uri.append("YOUR_TAMAGO_CLIENT_ID");
        uri.append("&redirect_uri=");
        uri.append("https://www.app.example/login");
        uri.append("&state=");
        uri.append("recorder_state");
        Logger.log(TAG, "requestUrl = " + uri.toString());
        return uri.toString();
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // Stopped, detached from webViewLayout and destroyed before super.onDestroy; nulling it
        // makes a second pass skip this block.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webViewLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // No stored token at destroy time is treated as a failed login. The toast shows on every
        // such exit, but user_cancel is reported only if no other failure was.
        if (TextUtils.isEmpty(TamagoPrefs.getInstance(this).getCcsToken())) {
            int platformName = appstacks.message.R.string.Widget_Design_BottomSheet_Modal;
            ToastUtils.show(platformName);
            // login fail, user cancel it by back.
            if (!loginHandled) {
                reportLoginFailure("user_cancel");
            }
        }
        super.onDestroy();
    }

    /**
     * A later start replaces the stored listener. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context such as the application context launch this.
     */
    public static void start(Context context, ResultListener resultListener) {
        loginCallback = resultListener;
        Intent starter = new Intent(context, TamagoLoginActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    public static void resetView() {
        loginCallback = null;
    }

    @Override
    public void finish() {
        resetView();
        super.finish();
    }

    private void reportLoginFailure(String reason) {
        Logger.log(TAG, "login fail..." + reason);
        // The pattern removes every whitespace character, so "user cancel" becomes "usercancel"
        // and each reason is sent as one token.
        reason = reason.replaceAll("\\s*", "");
        LiveSelectReporter.reportLoginFail(reason);
    }

    @Override
    protected String applyStoredLocale() {
        return "tamago";
    }

    @Override
    public String getActivityAlias() {
        return "Tamago登陆页";
    }
}
