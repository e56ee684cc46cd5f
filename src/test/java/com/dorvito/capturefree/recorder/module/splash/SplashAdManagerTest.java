/*
 * Checks the remote splash ad against a single stub server shared by the class. The server is
 * started in @BeforeClass, so the Application's config fetch already points at it, and it is
 * stopped once after both tests. The first test leaves a partial download on disk and lets one
 * launch finish it with a ranged request and go on to Home. A second launch then shows the ad, and
 * a tap on it is followed. The second test clears the ad screen's static adInfo, the state a
 * recreated screen starts with.
 */
package com.dorvito.capturefree.recorder.module.splash;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.SplashActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.settings.DuAboutActivity;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.DataPipeEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {
    /**
     * 20000 bytes, each holding its own index cut to a byte, so a byte written at the wrong offset
     * shows up in the full-array comparison.
     */
    private static final byte[] AD = new byte[20000];
    private static StubServer server;

    /** Before the Application starts, so that its remote config fetches the splash ad from here. */
    @BeforeClass
    public static void serve() throws Exception {
        server = StubServer.start().pointApp();
        DataPipeEndpoints.register(server);
        BackendEndpoints.register(server);
        for (int i = 0; i < AD.length; i++) {
            AD[i] = (byte) i;
        }
        // The image is served at the path named by the pipe entry's url. The pipe entry is keyed
        // by the id chosen for the current environment.
        server.state.put("file:/files/summer.png", AD);
        server.state.put("pipe:" + (DebugConfig.isProductEnv ? "5bed375c7eaef59b689b061d" : "5bd1603984aedd5e306e80e2"),
                "{\"name\":\"summer\",\"type\":\"image\",\"url\":\"" + server.url() + "/files/summer.png\","
                        + "\"action\":\"app://activity/DuAboutActivity\"}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * A later launch finds the remote splash ad not yet on the device: it finishes the download that
     * an earlier launch began (from the partial ".recf" file) and goes on to Home. The next launch
     * shows the ad; a tap opens its page and Home.
     */
    @Test
    public void downloadsTheAdThenShowsItOnTheNextLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VideoTestFiles.mountRecordings();
        // Consent, the welcome screen and overlay permission are settled before any launch, so
        // both launches start from the same state.
        app.getSharedPreferences("privacy_consent", 0).edit().putBoolean("agreed", true).commit();
        AppPreferences.getInstance(app).disableShowWelcome();
        ShadowSettings.setCanDrawOverlays(true);
        DataPipeProvider.getInstance(app).register();
        // Waits until the registered provider has resolved pipe id 26 before any launch reads it.
        waitFor(() -> DataPipeProvider.getInstance(app).getPipeId(26) != null);
        File ad = new File(RecordingPaths.SplashAdPaths.getSplashAdDir(), "summer.image");
        // 8000 of the 20000 bytes are placed in the .recf file next to the target, as an
        // interrupted download would leave them.
        try (FileOutputStream partial = new FileOutputStream(ad.getPath() + ".recf")) {
            partial.write(AD, 0, 8000);
        }

        Activity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(first::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The download finishes after the splash has handed over to Home, so both the file and its
        // ready flag are polled.
        waitFor(() -> ad.exists() && SplashPreferences.getInstance(app).isFileReady("summer.image"));
        assertArrayEquals(AD, Files.readAllBytes(ad.toPath()));
        // Only the missing tail was requested. It runs from offset 8000, the partial file's
        // length, to 19999, the last index of 20000 bytes.
        assertEquals("[\"/files/summer.png 8000-19999\"]", BackendEndpoints.list(server, "file.ranges").toString());

        Activity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(second::isFinishing);
        // The second launch finds the file ready and starts SplashAdActivity, which is built from
        // that started intent.
        Activity splashAd = Robolectric.buildActivity(SplashAdActivity.class, next(SplashAdActivity.class)).setup().get();
        splashAd.findViewById(R.id.splash_ad_region).performClick();
        // The ad's page is started before Home, so the queued intents come out in that order.
        Intent page = shadowOf(app).getNextStartedActivity();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(DuAboutActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home opens on the local videos tab, and this one showing counts as a single display.
        assertEquals("localVideos", home.getStringExtra("key_tab"));
        assertTrue(splashAd.isFinishing());
        assertEquals(1, SplashPreferences.getInstance(app).getDisplayTimes());
    }

    /** The system recreates the ad screen after the process died, so no ad was handed to it: it goes on to Home. */
    @Test
    public void recreatedAdScreenGoesHome() {
        // With adInfo null, as in a fresh process, the screen has no ad to show.
        ReflectionHelpers.setStaticField(SplashAdActivity.class, "adInfo", null);
        Activity splashAd = Robolectric.buildActivity(SplashAdActivity.class).create().get();
        assertTrue(splashAd.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
