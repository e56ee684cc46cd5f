/*
 * Two checks on TwitchLoginManager.login. The first is a full sign-in in which the authorize
 * page's redirect is fed to the WebView client's onPageStarted. The second runs with no active
 * network, and the listener's onFailure receives the error code. The first points the app at a
 * StubServer and stops it in finally; the second starts no server.
 */
package com.dorvito.screen.recorder.main.account.twitch;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.dorvito.screen.recorder.main.account.SignInPages;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.stubserver.AccountEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitchLoginManagerTest {

    /** Twitch's authorize page hands the token back in its redirect, and it is kept for the live. */
    @Test
    public void signsInThroughTheAuthorizePage() throws Exception {
        StubServer server = StubServer.start().pointApp();
        AccountEndpoints.register(server);
        try {
            Application app = RuntimeEnvironment.getApplication();
            boolean[] done = new boolean[1];
            TwitchLoginManager.getInstance().login(SignInPages.until(done));
            Activity page = Robolectric.buildActivity(TwitchLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            WebView webView = SignInPages.webView(page);
            // Here the redirect goes to onPageStarted, not shouldOverrideUrlLoading, so the client
            // reads the token as the page begins to load; the favicon argument is null.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, SignInPages.redirectOf(webView), null);
            waitFor(() -> done[0]);
            assertTrue(page.isFinishing());
            assertTrue(TwitchLoginManager.getInstance().isLoggedIn());
            assertEquals(server.state.get("twitch.token"), TwitchTokenHelper.getAccessToken());
        } finally {
            server.stop();
        }
    }

    /** Without a network the listener passed to login is told of the failure at once. */
    @Test
    public void withoutANetworkTheListenerGetsTheFailure() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is what makes the connectivity check report the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int[] error = new int[1];
        TwitchLoginManager.getInstance().login(new ResultListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onFailure(int code, String msg) {
                error[0] = code;
            }
        });
        // Nothing idles the looper or waits between login and this line, so the failure must
        // already have been reported by the time login returns, with code 1.
        assertEquals(1, error[0]);
    }
}
