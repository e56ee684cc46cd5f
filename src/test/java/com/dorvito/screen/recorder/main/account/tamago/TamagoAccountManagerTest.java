/*
 * Exercises TamagoAccountManager's web login. The manager starts TamagoLoginActivity, the test
 * fetches where the loaded login page redirects, and it passes that URL to the WebView client's
 * shouldOverrideUrlLoading. Both the account and the Tamago endpoint sets are registered on the
 * one server.
 */
package com.dorvito.screen.recorder.main.account.tamago;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.dorvito.screen.recorder.main.account.SignInPages;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.stubserver.AccountEndpoints;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.TamagoEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TamagoAccountManagerTest {

    /** Tamago's login page hands back a code, which is traded for the access token. */
    @Test
    public void signsInThroughTheLoginPage() throws Exception {
        StubServer server = StubServer.start().pointApp();
        AccountEndpoints.register(server);
        TamagoEndpoints.register(server);
        try {
            Application app = RuntimeEnvironment.getApplication();
            boolean[] done = new boolean[1];
            TamagoAccountManager.getInstance().login(SignInPages.until(done));
            Activity page = Robolectric.buildActivity(TamagoLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            WebView webView = SignInPages.webView(page);
            // Robolectric's WebView loads no pages, so the redirect is fetched over HTTP and given
            // to the client by hand. The client takes the code from it and the activity finishes.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SignInPages.redirectOf(webView));
            waitFor(() -> done[0]);
            assertTrue(page.isFinishing());
            assertTrue(TamagoAccountManager.getInstance().isLoggedIn());
            // Only the refresh token is compared; the server records it in its state map during
            // the code exchange.
            assertEquals(server.state.get("tamago.refresh"), TamagoPrefs.getInstance(app).getRefreshToken());
        } finally {
            server.stop();
        }
    }
}
