/*
 * Robolectric tests for the multicast settings screen. Each test puts a fresh MulticastState in
 * the static liveConfig before building the activity. The first test recreates the activity and
 * checks the settings list is there again. The second test starts the Twitch share-link load
 * against a local stub server, then finishes and destroys the screen before the reply is handled.
 * It then waits until the request queue reports the request finished.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

import static org.junit.Assert.assertNotNull;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.twitch.TwitchTokenHelper;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequestQueue;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.TwitchEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MultiCastSettingActivityTest {

    /**
     * Set only by the test that needs HTTP and null otherwise, which is why tearDown checks it
     * before stopping.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void rotationRecreatesTheSettingsList() {
        LiveTests.prepareLiveStart(false);
        // as the create screen's launch() hands it over
        MultiCastSettingActivity.liveConfig = new MulticastState();
        ActivityController<MultiCastSettingActivity> settings = Robolectric.buildActivity(MultiCastSettingActivity.class).setup();

        // recreate() tears the activity down and builds a new instance, the cycle a rotation
        // causes, so the lookup below runs against the second instance.
        settings.recreate();

        assertNotNull(settings.get().findViewById(R.id.multicast_setting_recycler_view));
    }

    @Test
    public void closingWhileTheTwitchShareLinkLoadsIsSafe() throws Exception {
        LiveTests.prepareLiveStart(false);
        server = StubServer.start().pointApp();
        TwitchEndpoints.register(server);
        TwitchTokenHelper.saveAccessToken("tw-token");
        MultiCastSettingActivity.liveConfig = new MulticastState();
        ActivityController<MultiCastSettingActivity> settings = Robolectric.buildActivity(MultiCastSettingActivity.class).setup();
        AtomicBoolean done = new AtomicBoolean();
        // The flag is set when a request on the shared queue finishes, and the final await polls
        // it.
        LiveRequestQueue.getQueue().addRequestFinishedListener(request -> done.set(true));

        // Tapping the share row starts the user-info request with the saved token against the stub
        // server.
        LiveTests.clickText(settings.get().getWindow().getDecorView(), settings.get().getString(R.string.durec_share_live_stream));
        settings.get().finish();
        // Teardown is driven by hand right after the tap, so the activity is destroyed while that
        // request is still pending.
        settings.pause().stop().destroy();

        // the user-info answer (or its cancel) reaches the main thread after the screen is gone
        LiveTests.await(done::get);
    }
}
