/*
 * Runs a YouTube web sign-in inside a WebView and finishes once the live dashboard has loaded. The
 * page starts on a desktop sign-in URL. When a load lands on either mobile home URL, the title
 * callback sends the view to the live dashboard and closes the back gate. When the dashboard
 * reports 100% progress, resetView runs; subclasses override it to handle success in their own
 * way. The exitAllowed flag is shared by both web callbacks and onBackPressed. The WebView is
 * built in code so that onDestroy can detach and destroy it.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.Logger;

public class YoutubeLiveEnabledActivity extends QuitReceiverActivity {

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Replaced with the URL of each finished page. It also serves as the initial URL to load.
     */
    private String currentUrl;
    /**
     * Holds the failing URL from the most recent load error.
     */
    private String failedUrl;
    /**
     * Starts true so back works on the sign-in page. It is false only from the mobile-home
     * redirect until the next page after it finishes loading.
     */
    private boolean exitAllowed = true;
    private LinearLayout webViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_faq_activity);
        // Must run before loadUrl below, which reads currentUrl.
        initUrls();
        // Sets the title and routes the toolbar back button through onBackPressed, so the exit
        // gate applies to it as well.
        unregisterQuitReceiver();

        webViewContainer = (LinearLayout) findViewById(R.id.durec_faq_webview_layout);
        webView = new WebView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A weight of 1 makes the WebView take the remaining space in the container.
        lp.weight = 1;
        webView.setLayoutParams(lp);
        progressBar = (ProgressBar) findViewById(R.id.durec_faq_pb);
        webViewContainer.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl(currentUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.d("ytbea", "onPageStarted,load url:" + url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d("ytbea", "onPageFinished,load url:" + url);
                currentUrl = url;
                // Any finished page other than the two mobile home variants opens the back gate
                // again. Both query orders of that URL are checked.
                if (!TextUtils.equals(url, "https://m.youtube.com/?client=mv-google&layout=mobile")
                        && !TextUtils.equals(url, "https://m.youtube.com/?layout=mobile&client=mv-google")) {
                    exitAllowed = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d("ytbea", "load url:" + url);
                // Loads every navigation in this same WebView and returns true so that no outside
                // handler takes over.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.d("ytbea", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                failedUrl = failingUrl;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100% the bar is hidden. Lower values only update the bar's progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    // Only an exact match with the dashboard URL counts as success.
                    if (TextUtils.equals(view.getUrl(), "https://www.youtube.com/live_dashboard")) {
                        Logger.d("ytbea", "progress is 100, success!!!!");
                        // Opens the gate before resetView, so a subclass that finishes or allows
                        // back is not blocked.
                        exitAllowed = true;
                        resetView();
                    }
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String url = view.getUrl();
                Logger.d("ytbea", "onReceivedTitle, title:" + title + ",\n originUrl:" + view.getOriginalUrl() + ",\n url:" + url);
                // After signing in on the mobile site, go on to the live dashboard; back is blocked meanwhile.
                if (TextUtils.equals(url, "https://m.youtube.com/?client=mv-google&layout=mobile")
                        || TextUtils.equals(url, "https://m.youtube.com/?layout=mobile&client=mv-google")) {
                    exitAllowed = false;
                    view.loadUrl("https://www.youtube.com/live_dashboard");
                }

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.d("ytbea", "alert,message:" + message);
                // Only logs the alert and keeps the default handling.
                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    private void initUrls() {
        currentUrl = "https://www.youtube.com/signin?action_prompt_identity=true&next=%2Flive_streaming_signup&app=desktop";
        failedUrl = currentUrl;
    }

    private void unregisterQuitReceiver() {
        TextView titleView = (TextView) findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_youtube_web_login_title);

        View backView = findViewById(R.id.durec_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The base success path logs the event, returns RESULT_OK to the caller and closes the page.
     * Subclasses replace it.
     */
    protected void resetView() {
        Analytics.logKeyValue("live_details", "live_youtube_enabled", null);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        Logger.d("ytbea", "onBackPressed,currentURL :" + currentUrl);
        // While the gate is closed, back presses are silently ignored.
        if (exitAllowed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d("ytbea", "onDestroy");
        // Stops loading, detaches the view, clears its children and then destroys it. The field is
        // nulled so the block cannot run twice.
        if (webView != null) {
            webView.stopLoading();
            webViewContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }

    @Override
    public String getActivityAlias() {
        return "YouTubeLiveEnabledUI";
    }
}
