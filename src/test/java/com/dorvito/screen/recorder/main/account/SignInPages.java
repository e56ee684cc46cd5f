/*
 * Holds the shared helpers for the sign-in tests. One is a listener that records completion in a
 * one-element array for the test to poll. Another finds an activity's WebView. The last fetches
 * the redirect target of the page a login screen loaded, which the tests then hand to the
 * WebView's client as if the page had navigated there.
 */
package com.dorvito.screen.recorder.main.account;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.ofType;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;

import java.net.HttpURLConnection;
import java.net.URL;

/** What the device's browser engine does in the sign-in tests: loads the page the WebView was given. */
public final class SignInPages {

    private SignInPages() {
    }

    /** A sign-in listener that sets done[0] once it completes and fails the test on an error. */
    public static ResultListener until(boolean[] done) {
        // A one-element array is used because an anonymous class can capture only effectively
        // final locals; the callback writes done[0] and the test's poll reads it.
        return new ResultListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onFailure(int code, String msg) {
                fail(code + " " + msg);
            }
        };
    }

    /** The activity's WebView. */
    public static WebView webView(Activity activity) {
        return ofType(activity.getWindow().getDecorView(), WebView.class);
    }

    /** Asks the page last loaded into the WebView and answers where it redirects to. */
    public static String redirectOf(WebView webView) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the response's own Location header is read rather than
        // the page it points to. getHeaderField returns null when the server sends no Location.
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }
}
