package com.dorvito.screen.recorder.main.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

/** What the device's browser engine does in the sign-in tests: loads the page the WebView was given. */
public final class SignInPages {

    private SignInPages() {
    }

    /** The activity's WebView. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /** Asks the page last loaded into the WebView and answers where it redirects to. */
    public static String redirectOf(WebView webView) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
