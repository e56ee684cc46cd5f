/*
 * Checks that showing the floating goal over a YouTube live fetches the signed-in channel's
 * subscriber count from the stub server and counts the goal up from it. The stub endpoints, the
 * sign-in, the goal amount and the overlay option must all be in place before show is called.
 */
package com.dorvito.screen.recorder.main.donation.ui.floating;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.stubserver.LiveEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveGoalControllerTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The goal bar that a YouTube live shows (YoutubeLiveController.publishStream) starts from the channel's subscribers. */
    @Test
    public void subscriberGoalStartsFromTheChannelsCount() throws Exception {
        server = StubServer.start().pointApp();
        LiveEndpoints.register(server);
        LiveEndpoints.setSubscribers(server, "UC1", 41);
        Application app = LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        LiveToolsPrefs.getInstance(app).setSubGoalAmount(100);
        // the subscription goal over the screen, as the live tools' option sets it
        LiveOptionsNone.getOptions(app).setThirdOption(true);

        LiveGoalController.getInstance().show();
        // The stub answers 41 subscribers and the goal amount is 100, so the overlay must read 41
        // against a target of 41 + 100 = 141.
        LiveTests.await(() -> LiveTests.shown("41/141"));
        // Only a prefix is matched, because more query parameters follow channelId; UC1 is the id
        // that signInYouTube stores.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /user/getSubcribeCount?channelId=UC1&")));
    }
}
