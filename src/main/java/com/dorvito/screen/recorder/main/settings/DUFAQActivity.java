/*
 * Shows help pages in a WebView created in code, with its own back history and a bundled error
 * page. applyStoredLocale picks the start URL and whether analytics are sent, and it must run
 * before the WebView loads currentUrl. The WebViewClient pushes each cleanly finished URL onto
 * urlHistory, and onBackPressed pops it to walk back. On a load error the client records
 * failingUrl and loads the local error page, whose scripts can reach FAQJsObject as "faq" to
 * retry. Question indexes read from finished URLs are reported only when tracking is on.
 */
package com.dorvito.screen.recorder.main.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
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
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.Set;
import java.util.Stack;

public class DUFAQActivity extends BaseActivity {

    private WebView webView;
    private LinearLayout webViewContainer;

    private ProgressBar progressBar;
    /**
     * Pages that finished without error, newest on top; the error page is never pushed. The top is
     * usually the page on screen, which showSettings skips when going back.
     */
    private Stack<String> urlHistory;
    /**
     * Starts as the URL from applyStoredLocale, then becomes every finished page URL, including
     * the error page.
     */
    private String currentUrl;
    private String langQuery;
    /**
     * URL that the reload bridge retries. It starts equal to the start URL, so reload still has a
     * target before any error.
     */
    private String failingUrl;
    /**
     * Cleared on each page start and set by onReceivedError, which keeps a failed page out of
     * history when it finishes.
     */
    private boolean pageLoadFailed;
    /**
     * When false, reportQuestionIndex and reportEvent return at once.
     */
    private boolean trackingEnabled = true;

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, DUFAQActivity.class);
        // NEW_TASK allows a non-activity context, and CLEAR_TOP clears activities above an
        // existing instance. No title extra is set here, so resetView uses its default title.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, DUFAQActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_faq_activity);
        // Must come before webView.loadUrl below, which reads currentUrl.
        applyStoredLocale();
        resetView();
        // Created before loadUrl, so client callbacks always have a stack to push onto.
        urlHistory = new Stack<>();
        webViewContainer = (LinearLayout) findViewById(R.id.durec_faq_webview_layout);
        webView = new WebView(this);
        LinearLayout.LayoutParams webViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT with weight 1 makes the WebView take the container's remaining space.
        webViewLp.weight = 1.0f;
        webView.setLayoutParams(webViewLp);
        progressBar = (ProgressBar) findViewById(R.id.durec_faq_pb);
        webViewContainer.addView(webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setUseWideViewPort(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(currentUrl);
        // Exposes FAQJsObject to page scripts under the name faq; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(new FAQJsObject(), "faq");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.log("DuFAQActivity", "onPageStarted,load url:" + url);
                // Clears the error flag for the new load; onReceivedError sets it again if this
                // load fails.
                pageLoadFailed = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.log("DuFAQActivity", "onPageFinished,load url:" + url);
                // Also set for the error page, so back from it compares against that URL and
                // returns the last good page.
                currentUrl = url;
                if (!pageLoadFailed && !TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html")) {
                    Logger.log("DuFAQActivity", "add to history,url:" + url);
                    urlHistory.push(url);
                    reportQuestionIndex(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log("DuFAQActivity", "load url:" + url);
                // Every link loads in this same WebView. Returning true tells the WebView the load
                // was handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.log("DuFAQActivity", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                // Set before the error page loads, so the failed URL's finish is not pushed to
                // history.
                pageLoadFailed = true;
                DUFAQActivity.this.failingUrl = failingUrl;
                // Close the page if even the local error page fails to load
                if ("file:///android_asset/faq/web_page_not_found.html".equals(failingUrl)) {
                    finish();
                } else {
                    view.loadUrl("file:///android_asset/faq/web_page_not_found.html");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; onPageStarted shows it again for the next load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.log("DuFAQActivity", "onReceivedTitle, title:" + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.log("DuFAQActivity", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    private void applyStoredLocale() {
        // The language query is appended to whichever start URL is chosen below.
        langQuery = "lang=" + getResources().getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert);
        String url = getIntent().getStringExtra("url");
        // The four listed URLs open as given with the language query and no analytics. Any other
        // url extra, or a missing one, is replaced by the default help page with tracking on. A
        // bare "?" works because these exact URLs carry no query.
        if ("https://files.example/recorder/recorder_ad_faq/FAQ.html".equals(url)
                || "https://files.example/recorder/show_touch_description/FAQ.html".equals(url)
                || "https://files.example/recorder/rtmp_faq/FAQ.html".equals(url)
                || "http://m.example/h5/recorder/FAQ_cn.html".equals(url)) {
            currentUrl = url + "?" + langQuery;
            trackingEnabled = false;
        } else {
            currentUrl = "http://help.example/h5/QA/Question?" + langQuery;
            trackingEnabled = true;
        }
        // Lets reload retry the start page even before any error.
        failingUrl = currentUrl;
    }

    private void resetView() {
        String title = getIntent().getStringExtra("title");
        TextView titleView = findViewById(R.id.durec_title);
        // An empty or missing title extra falls back to a fixed string resource.
        if (TextUtils.isEmpty(title)) {
            titleView.setText(appstacks.message.R.string.Base_V7_Theme_AppCompat_Light_Dialog);
        } else {
            titleView.setText(title);
        }

        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button walks the same history as the system back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Logger.log("DuFAQActivity", "onBackPressed,currentURL :" + currentUrl);
        // When offline, back leaves at once instead of loading a history page.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            super.onBackPressed();
        } else {
            // showSettings returns the previous page, or null once history runs out, and then the
            // activity closes.
            String url = showSettings();
            if (url != null) {
                Logger.log("DuFAQActivity", "go back, url:" + url);
                webView.loadUrl(url);
            } else {
                super.onBackPressed();
            }
        }
    }

    private String showSettings() {
        // Pops until an entry differs from currentUrl. Example: history [A, B] with B shown pops
        // B, skips it, then returns A. Loading A pushes A again, so the next back pops A, skips
        // it, and returns null.
        if (!urlHistory.empty()) {
            String tmp = urlHistory.pop();
            Logger.log("DuFAQActivity", "history pop url:" + tmp);
            if (TextUtils.equals(currentUrl, tmp)) {
                return showSettings();
            }
            return tmp;
        }
        Logger.log("DuFAQActivity", "history is empty.");
        return null;
    }

    @Override
    protected void onDestroy() {
        Logger.log("DuFAQActivity", "onDestroy");
        // The null check makes a repeated call a no-op. The view is detached from its container
        // before destroy, and the field is nulled afterwards.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webViewContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Reports the integer index query parameter one-based, so index=0 is sent as "1". A
     * non-numeric value throws NumberFormatException, and an opaque URI makes
     * getQueryParameterNames throw UnsupportedOperationException. Both are swallowed, so such a
     * URL just goes unreported.
     */
    private void reportQuestionIndex(String url) {
        if (!trackingEnabled){
            return;
        }
        if (url != null) {
            Uri uri = Uri.parse(url);
            try {
                Set<String> names = uri.getQueryParameterNames();
                Logger.log("DuFAQActivity", "parameter names:" + names);
                if (names != null && names.contains("index")) {
                    String indexValue = uri.getQueryParameter("index");
                    if (indexValue != null) {
                        int index = Integer.valueOf(indexValue);
                        Logger.log("DuFAQActivity", "question index:" + index);
                        reportEvent("FAQ_details", String.valueOf(index + 1));
                    }
                }
            } catch (UnsupportedOperationException e) {
            } catch (NumberFormatException e) {
            }
        }
    }

    private void reportEvent(String key, String value) {
        if(!trackingEnabled){
            return;
        }
        Analytics.logKeyValue("settings_details", key, value);
    }

    @Keep
    public class FAQJsObject {

        FAQJsObject() {
        }

        @JavascriptInterface
        public void reload() {
            Logger.log("DuFAQActivity", "reload start");
            // Bridge methods are called on a WebView background thread, so the WebView work is
            // handed to ThreadUtils.post instead of running here.
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    reportEvent("FAQ_reload", null);
                    if (NetworkUtils.isNetworkAvailable(DUFAQActivity.this)) {
                        // Retries the last failed URL, or the start URL if nothing has failed yet.
                        webView.loadUrl(failingUrl);
                    } else {
                        ToastUtils.show(DUFAQActivity.this, R.string.durec_no_internet_connection);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getNoNetText() {
            Logger.log("DuFAQActivity", "getNoNetText");
            // Gives page scripts the app's own localized text for the offline message and reload
            // label.
            return getResources().getString(R.string.durec_no_internet_connection);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.log("DuFAQActivity", "getReloadText");
            return getResources().getString(R.string.durec_reload);
        }
    }

    @Override
    public String getActivityAlias() {
        return "用户帮助页面";
    }

}
