/*
 * Checks that DataPipeProvider, once registered under the China flavor, pulls each pipe's payload
 * from the StubServer and feeds it to that pipe's parser. The result is observed through the
 * settings the parsers write. Payloads are put into the server's state map, keyed by pipe id,
 * before the class runs, and the @After hook resets the flavor to global.
 */
package com.dorvito.screen.recorder.main.datapipe;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.stubserver.DataPipeEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote config: the notify SDK brings each registered pipe from its server to the pipe's parser. */
@RunWith(RobolectricTestRunner.class)
public class DataPipeProviderTest {

    private static final String SWITCHES = "{\"YouTubeLiveEnabled\":true}";
    private static StubServer server;

    /** Before the Application starts, so its notify SDK set-up reads the stand-in server's URL. */
    @BeforeClass
    public static void serve() throws Exception {
        server = StubServer.start().pointApp();
        DataPipeEndpoints.register(server);
        // Four payloads are seeded: a package list with its package and class switches, an enabled
        // and force pair, the switches object, and a per-platform interval of 8.
        server.state.put("pipe:5847b9df7eaebee76c601980", "{\"config\":{\"pkgEnable\":true,\"clsEnable\":false},"
                + "\"data\":{\"game\":{\"pkg\":[\"com.example.game\"],\"cls\":[]}}}");
        server.state.put("pipe:587375097eaecd6018101382", "{\"enabled\":true,\"force\":true}");
        server.state.put("pipe:59953cd77eaef59b689b00cb", SWITCHES);
        server.state.put("pipe:59df06087eaef59b689b0163", "{\"YouTube\":{\"MinInterval\":8}}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void global() {
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(FlavorHelper.FlavorPrefs.STATE_GLOBAL);
    }

    @Test
    public void pipesFromTheServerReachTheirParsers() throws Exception {
        // The parsers' pipes are the China flavor's.
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(FlavorHelper.FlavorPrefs.STATE_CHINA);
        DataPipeProvider.getInstance(app).register();
        // register() works in the background, so the test polls until the interval of 8 from the
        // last payload appears, which shows that parsing has run.
        waitFor(() -> YouTubeLiveSettings.getInstance(app).getLiveCheckInterval() == 8);
        // getPipeId(14) returns exactly the seeded switches string, so it is compared with it
        // verbatim.
        assertEquals(SWITCHES, DataPipeProvider.getInstance(app).getPipeId(14));
        assertTrue(AppPreferences.getInstance(app).isYoutubeLoginEnabled());
        assertTrue(AppPreferences.getInstance(app).isOnlineConfigFetched());
        assertTrue(AppPreferences.getInstance(app).isBackgroundPlaybackEnabled());
    }
}
