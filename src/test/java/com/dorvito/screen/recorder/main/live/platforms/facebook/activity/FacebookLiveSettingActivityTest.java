package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.stubserver.FacebookEndpoints;
import com.dorvito.stubserver.StubServer;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookLiveSettingActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsShowTheUserSetTheResolutionAndShareTheLinkBeforeTheLive() throws Exception {
        server = StubServer.start().pointApp();
        FacebookEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(true);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        FbLivePrefs.getInstance(app).setFacebookDataSource("session-fb");
        FacebookCreateLiveActivity create = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();

        create.findViewById(R.id.live_settings).performClick();
        FacebookLiveSettingActivity settings = Robolectric.buildActivity(FacebookLiveSettingActivity.class,
                LiveTests.awaitActivity(FacebookLiveSettingActivity.class)).setup().get();
        View root = settings.getWindow().getDecorView();
        LiveTests.clickText(root, "Stub User");

        LiveTests.clickText(root, app.getString(R.string.durec_live_resolution));
        LiveTests.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "720p");
        LiveTests.await(() -> "720p".equals(FbLivePrefs.getInstance(app).getLiveRoom()));
        assertEquals("EVERYONE", FbLivePrefs.getInstance(app).getPrivacy());

        // before the live: the live video is created (not yet published) for its link to be shared
        LiveTests.clickText(root, app.getString(R.string.durec_share_live_stream));
        LiveTests.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.durec_share_list_recycle_view) != null);
        String liveId = (String) server.state.get("facebook.lastLive");
        assertEquals("UNPUBLISHED", FacebookEndpoints.lastLive(server).get("status").getAsString());
        assertEquals(BaseUrls.FACEBOOK + "/fb-user/videos/" + liveId + "/", FbLivePrefs.getInstance(app).getLiveTitle());
    }
}
