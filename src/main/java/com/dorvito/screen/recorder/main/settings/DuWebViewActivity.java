/*
 * Shows one web page or bundled asset in a WebView, with a title bar and a loading indicator.
 * Callers use the static starters, which pack the url, a title (as text or as a resource id), an
 * analytics alias and a JavaScript switch into the intent. onCreate unpacks them and finishes at
 * once when no url is given. LoadingWebViewClient turns page start, navigation, finish and error
 * callbacks into one loading flag that shows or hides the progress view.
 */
package com.dorvito.screen.recorder.main.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.utils.Logger;

public class DuWebViewActivity extends BaseActivity {

    private View progressBar;
    /**
     * Replaced in onCreate by the activity_alias extra, which is null when the extra is absent.
     */
    private String activityAlias = "用户协议页";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_webview_activity);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Without a url nothing can load, so the activity closes before any view is wired, and the
        // alias keeps its default.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        String titleString = intent.getStringExtra("title_string");
        // A non-empty title_string wins. Otherwise the int title extra is resolved, falling back
        // to a fixed string resource when it is missing.
        setTitleText(TextUtils.isEmpty(titleString) ?
                getString(intent.getIntExtra("title",
                        appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem)) : titleString);
        progressBar = findViewById(R.id.progress_bar);
        activityAlias = intent.getStringExtra("activity_alias");
        // JavaScript stays off unless the caller passes true.
        boolean enableJavaScript = intent.getBooleanExtra("enable_js", false);

        LoadingWebViewClient webViewClient = new LoadingWebViewClient();
        webViewClient.setLoadingListener(new LoadingWebViewClient.LoadingListener() {
            @Override
            public void onLoadingChanged(boolean loading) {
                if (loading) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Form saving, password saving and zoom are all turned off.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(enableJavaScript);
        // The client is attached before loadUrl, so the first page's start already shows the
        // progress view.
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);

        Logger.log("webview", "url:" + url);
    }

    @Override
    public String getActivityAlias() {
        return activityAlias;
    }

    private void setTitleText(String title) {
        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(title);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Text-title starter. No int title is set, so onCreate uses titleString unless it is empty.
     */
    public static void startWebPage(Context context, String url, String titleString, String activityAlias, boolean enableJs) {
        Intent intent = new Intent(context, DuWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title_string", titleString);
        intent.putExtra("activity_alias", activityAlias);
        intent.putExtra("enable_js", enableJs);
        context.startActivity(intent);
    }


    /**
     * Resource-title starter. title_string is left unset, so onCreate resolves this id with
     * getString.
     */
    public static void startWebPageWithResTitle(Context context, String url, int title, String activityAlias, boolean enableJs) {
        Intent intent = new Intent(context, DuWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("activity_alias", activityAlias);
        intent.putExtra("enable_js", enableJs);
        context.startActivity(intent);
    }

    public static void startWebPageWithoutJs(Context context, String url, int titleRes, String activityAlias) {
        startWebPageWithResTitle(context, url, titleRes, activityAlias, false);
    }

    public static void showUserAgreement(Context context) {
        // Both bundled pages open with JavaScript off and a fixed alias.
        startWebPageWithoutJs(context, "file:///android_asset/help.html",
                appstacks.message.R.string.Base_V7_Widget_AppCompat_AutoCompleteTextView,
                "用户协议页");
    }

    public static void showPrivacyPolicy(Context context) {
        startWebPageWithoutJs(context, "file:///android_asset/privacy-policy.html",
                R.string.durec_privacy_policy, "隐私权政策页");
    }


    /**
     * Reports loading true on page start and on each navigation the page asks for, and false on
     * finish and on error. With no listener set, it reports nothing.
     */
    public static class LoadingWebViewClient extends WebViewClient {

        public interface LoadingListener {
            void onLoadingChanged(boolean loading);
        }

        private LoadingListener listener;

        public void setLoadingListener(LoadingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log("webview", "onPageStarted:");
            if (listener != null) {
                listener.onLoadingChanged(true);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (listener != null) {
                listener.onLoadingChanged(false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (listener != null) {
                listener.onLoadingChanged(true);
            }
            // Default handling lets the WebView load the URL itself; only the loading flag is
            // added.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // An error also ends the loading state, so the indicator is hidden.
            if (listener != null) {
                listener.onLoadingChanged(false);
            }
        }
    }
}
