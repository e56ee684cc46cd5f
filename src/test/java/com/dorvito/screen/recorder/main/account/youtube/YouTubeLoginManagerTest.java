/*
 * Follows YouTubeLoginManager's web sign-in through two activities. The first is
 * YouTubeWebLoginActivity, whose page redirect is fed to onPageStarted. The second is
 * BdussLoginActivity, which starts next and completes the login. The first activity does not
 * appear at once after login(), so the test polls for its intent before building it.
 */
package com.dorvito.screen.recorder.main.account.youtube;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import com.dorvito.screen.recorder.main.account.SignInPages;
import com.dorvito.stubserver.AccountEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubeLoginManagerTest {

    /** The web sign-in: Google's page hands back a code, the backend trades it for the account's tokens. */
    @Test
    public void signsInThroughTheWebPage() throws Exception {
        StubServer server = StubServer.start().pointApp();
        AccountEndpoints.register(server);
        try {
            Application app = RuntimeEnvironment.getApplication();
            boolean[] done = new boolean[1];
            YouTubeLoginManager.getInstance(app).login(SignInPages.until(done));
            // The test peeks rather than gets, so the intent stays queued for the
            // getNextStartedActivity call that builds the page.
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Activity page = Robolectric.buildActivity(YouTubeWebLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            WebView webView = SignInPages.webView(page);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, SignInPages.redirectOf(webView), null);
            // Handling the redirect finishes the web page and queues the intent for
            // BdussLoginActivity, which the next line takes.
            assertTrue(page.isFinishing());

            // Only setup() is needed here; the finished login shows up through done[0] and the
            // manager's state.
            Robolectric.buildActivity(BdussLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            waitFor(() -> done[0]);
            assertTrue(YouTubeLoginManager.getInstance(app).isLoggedIn());
            assertEquals(server.state.get("google.token"), YouTubeAccountState.getInstance().getAccessToken());
        } finally {
            server.stop();
        }
    }
}
