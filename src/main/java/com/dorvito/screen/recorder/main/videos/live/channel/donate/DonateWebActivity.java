/*
 * Shows a channel's donation web page inside a WebView built in code, under a title bar with the
 * channel name and back and close buttons. onCreate reads the URL, channel name and alias from the
 * Intent that start fills, then enables JavaScript. It also installs a WebViewClient that replaces
 * failed loads with a bundled offline page and sends at most one load-success report and one
 * load-failure report. failedUrl and webView are shared with NoNetworkJsObject, whose reload
 * retries the last failing URL. DonateJsObject lets the page close the activity.
 */
package com.dorvito.screen.recorder.main.videos.live.channel.donate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class DonateWebActivity extends BaseActivity implements View.OnClickListener {
    /**
     * onCreate overwrites this with the activity_alias extra, so getActivityAlias returns null
     * when the launcher left that extra out.
     */
    private String activityAlias = "用户协议页";
    private WebView webView;
    /**
     * The URL that the reload bridge loads. It starts as the launch URL and is replaced by each
     * failing URL reported in onReceivedError.
     */
    private String failedUrl;
    /**
     * The last finished URL, which can be the offline asset page. After the first load it is read
     * only for logging in onBackPressed.
     */
    private String currentUrl;
    private ProgressBar progressBar;
    private LinearLayout layoutWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appmix_permission_items);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // With no URL there is nothing to show, so the activity closes before any view setup. The
        // null check in onDestroy covers this early exit.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        currentUrl = url;
        failedUrl = currentUrl;
        activityAlias = intent.getStringExtra("activity_alias");

        String channelName = intent.getStringExtra("channel_name");
        initTitleBar(channelName);

        layoutWebView = (LinearLayout) findViewById(R.id.durec_webview_layout);
        webView = new WebView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        webView.setLayoutParams(layoutParams);

        progressBar = (ProgressBar) findViewById(R.id.durec_pb);

        layoutWebView.addView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webView.clearHistory();
        // These bridges are exposed as faq and clientJs to script on every page loaded in this
        // WebView.
        webView.addJavascriptInterface(new NoNetworkJsObject(), "faq");
        webView.addJavascriptInterface(new DonateJsObject(), "clientJs");

        webView.setWebViewClient(new WebViewClient() {
            // hasError is reset on each page start. The two reported flags are never reset, so
            // each report is sent at most once per activity.
            boolean hasError = false;
            boolean pageLoadReported = false;
            private boolean pageErrorReported = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.log("doweact", "onPageStarted,load url:" + url);

                hasError = false;
                progressBar.setVisibility(View.VISIBLE);

                // A page whose URL contains completed=1 counts as a finished payment. The check
                // runs on every such page start, so reloading that URL reports again.
                if (url != null && url.contains("completed=1")) {
                    LiveReport.reportDonationPaySuccess();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.log("doweact", "onPageFinished,load url:" + url);
                // Records the offline page too.
                currentUrl = url;
                // Success is reported once, only for a load with no error that is not the offline
                // page. onPageFinished also runs after a failed load, which is why hasError is
                // checked.
                if (!hasError && !TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html") && !pageLoadReported) {
                    pageLoadReported = true;
                    LiveReport.reportDonatePageLoadSuccess();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log("doweact", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                hasError = true;
                failedUrl = failingUrl;
                // If the offline page itself fails, loading it again would loop, so the activity
                // closes instead.
                if (TextUtils.equals(failingUrl, "file:///android_asset/faq/web_page_not_found.html")) {
                    finish();
                } else {
                    view.loadUrl("file:///android_asset/faq/web_page_not_found.html");
                    // A failure is reported only if no success was reported before. For example, a
                    // first page that loads followed by a link that fails sends only the success
                    // report.
                    if (!pageLoadReported && !pageErrorReported) {
                        pageErrorReported = true;
                        LiveReport.reportDonatePageLoadFail(errorCode + "_" + description);
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides, and onPageStarted shows it again for the next load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.log("doweact", "onReceivedTitle, title:" + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.log("doweact", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.loadUrl(currentUrl);
    }

    private void initTitleBar(String channelName) {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(getString(appstacks.message.R.string.Theme_MaterialComponents_Light_Bridge) + channelName);
        findViewById(R.id.durec_back).setOnClickListener(this);
        findViewById(R.id.durec_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.durec_back) {
            onBackPressed();
        } else if (i == R.id.durec_close) {
            finish();
        }
    }

    @Override
    public String getActivityAlias() {
        return activityAlias;
    }

    @Override
    public void onBackPressed() {
        Logger.log("doweact", "onBackPressed,currentURL :" + currentUrl);
        // Back first walks the WebView history, which includes the offline page swapped in on
        // error, and leaves the activity only when no history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.log("doweact", "onDestroy");
        // webView is null when onCreate exited early for a missing URL. Otherwise it is stopped
        // and detached from its parent before destroy.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            layoutWebView.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public static void start(Context context, String url, String curChannelName, String activityAlias) {
        Intent intent = new Intent(context, DonateWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_name", curChannelName);
        intent.putExtra("activity_alias", activityAlias);
        context.startActivity(intent);
    }

    @Keep
    public class DonateJsObject {
        @JavascriptInterface
        public void donateSuccessClick(){
            Logger.log("doweact", "donateSuccessClick");
            DonateWebActivity.this.finish();
        }
    }

    @Keep
    public class NoNetworkJsObject {

        NoNetworkJsObject() {}

        @JavascriptInterface
        public void reload() {
            Logger.log("doweact", "reload start");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isNetworkAvailable(DonateWebActivity.this)) {
                        webView.loadUrl(failedUrl);
                    } else {
                        ToastUtils.show(DonateWebActivity.this, R.string.durec_no_internet_connection);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getNoNetText() {
            Logger.log("doweact", "getNoNetText");
            return getResources().getString(R.string.durec_no_internet_connection);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.log("doweact", "getReloadText");
            return getResources().getString(R.string.durec_reload);
        }
    }
}
