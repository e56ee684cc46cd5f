/*
 * Runs FacebookLoginManager's sign-in against a StubServer that the app is pointed at, then checks
 * the token and account name the login leaves behind. login() only starts FacebookLoginActivity.
 * The test builds that activity from the recorded intent and waits for the listener while the
 * exchange with the server runs.
 */
package com.dorvito.screen.recorder.main.account.facebook;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.SignInPages;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.stubserver.AccountEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginManagerTest {

    /** The login dialog hands back a token, which the backend trades for the session the live uses. */
    @Test
    public void signsInAndGetsTheBackendSession() throws Exception {
        StubServer server = StubServer.start().pointApp();
        AccountEndpoints.register(server);
        try {
            Application app = RuntimeEnvironment.getApplication();
            boolean[] done = new boolean[1];
            FacebookLoginManager.getInstance().login(SignInPages.until(done));
            // Nothing continues the login until the activity is built from the recorded intent;
            // waitFor then polls until the listener sets done[0].
            Activity page = Robolectric.buildActivity(FacebookLoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            waitFor(() -> done[0]);
            assertTrue(page.isFinishing());
            assertTrue(FacebookLoginManager.getInstance().isLoggedIn());
            // The saved token must equal the one the server issued and recorded in its state map
            // under facebook.token.
            assertEquals(server.state.get("facebook.token"), FacebookUtils.getAccessToken());
            assertEquals("Stub User", AppPreferences.getInstance(app).getFacebookAccountName());
        } finally {
            // Stopping in finally means a failed assertion cannot leave the server running into
            // later tests.
            server.stop();
        }
    }
}
