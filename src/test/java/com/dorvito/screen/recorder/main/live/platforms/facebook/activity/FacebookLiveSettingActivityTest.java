/*
 * Runs the Facebook live settings screen, reached from the create screen's settings button,
 * against a StubServer with Facebook endpoints. The Before method signs in with an SDK token and
 * backend session before each test, and the After method stops the server. One test sets the
 * resolution and shares the link before a live exists, which creates an unpublished live video.
 * The other logs out and checks that the login manager, the SDK token and both preference stores
 * are cleared.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.stubserver.FacebookEndpoints;
import com.dorvito.stubserver.StubServer;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookLiveSettingActivityTest {
    private StubServer server;
    private Application app;

    /** Signed in to Facebook with the backend's session. */
    @Before
    public void signIn() throws Exception {
        // JUnit runs this before each test, so each test gets a fresh server and sign-in.
        server = StubServer.start().pointApp();
        FacebookEndpoints.register(server);
        app = LiveTests.prepareLiveStart(true);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        FbLivePrefs.getInstance(app).setFacebookDataSource("session-fb");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsShowTheUserSetTheResolutionAndShareTheLinkBeforeTheLive() throws Exception {
        View root = openSettings();
        // Clicking the row that shows "Stub User" also proves the name has already been loaded
        // into the screen.
        LiveTests.clickText(root, "Stub User");

        LiveTests.clickText(root, app.getString(R.string.durec_live_resolution));
        LiveTests.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "720p");
        // The picked resolution is read back through getLiveRoom, which is where FbLivePrefs keeps
        // it.
        LiveTests.await(() -> "720p".equals(FbLivePrefs.getInstance(app).getLiveRoom()));
        // The resolution change leaves privacy at "EVERYONE".
        assertEquals("EVERYONE", FbLivePrefs.getInstance(app).getPrivacy());

        // before the live: the live video is created (not yet published) for its link to be shared
        LiveTests.clickText(root, app.getString(R.string.durec_share_live_stream));
        // The share list dialog appears only after the live video has been created, so the wait
        // covers that network round trip.
        LiveTests.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.durec_share_list_recycle_view) != null);
        // The stub's state map keeps the id of the last created live video under this key.
        String liveId = (String) server.state.get("facebook.lastLive");
        assertEquals("UNPUBLISHED", FacebookEndpoints.lastLive(server).get("status").getAsString());
        // The shareable link is stored through getLiveTitle, in the same form the result page
        // opens.
        assertEquals(BaseUrls.FACEBOOK + "/fb-user/videos/" + liveId + "/", FbLivePrefs.getInstance(app).getLiveTitle());
    }

    /** Log out from the live settings: the token, the backend session and the stored name go. */
    @Test
    public void logOutClearsTheAccount() throws Exception {
        View root = openSettings();
        // Waiting for the name to load first means the later null check proves the logout cleared
        // it, rather than it never having been set.
        LiveTests.await(() -> "Stub User".equals(AppPreferences.getInstance(app).getFacebookAccountName()));
        LiveTests.clickText(root, app.getString(R.string.durec_log_out));
        // The confirm button is found by the text of this resource, used as it stands.
        LiveTests.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow));

        assertFalse(FacebookLoginManager.getInstance().isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(FbLivePrefs.getInstance(app).getFacebookDataSource());
        assertNull(AppPreferences.getInstance(app).getFacebookAccountName());
    }

    /** The settings screen as the create screen opens it. */
    private View openSettings() {
        // The create screen is built first because openSettings reaches the settings screen the
        // way the app does, through its settings button. The settings activity is then built from
        // the intent that click recorded.
        FacebookCreateLiveActivity create = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();
        create.findViewById(R.id.live_settings).performClick();
        return Robolectric.buildActivity(FacebookLiveSettingActivity.class,
                LiveTests.awaitActivity(FacebookLiveSettingActivity.class)).setup().get().getWindow().getDecorView();
    }
}
