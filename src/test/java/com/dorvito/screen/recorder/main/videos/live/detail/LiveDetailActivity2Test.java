/*
 * Drives the LiveDetailActivity2 route with a videoId against YouTube endpoints, all served by one
 * StubServer for the whole class. LiveDetailActivity2 is a loading screen: once its lookup
 * returns, it starts LiveDetailActivity. The first test waits for that page and checks the
 * broadcast's title and channel on it. The second test destroys the loading screen while its
 * handler still holds message 1, then checks that nothing is started afterwards.
 */
package com.dorvito.screen.recorder.main.videos.live.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.YouTubeEndpoints;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveDetailActivity2Test {
    /**
     * Static so that one instance, started once in serve, is shared by both tests and stopped in
     * tearDown.
     */
    private static StubServer server;

    /** One server for the class: the app's API clients keep the first base URL they see. */
    @BeforeClass
    public static void serve() throws Exception {
        server = StubServer.start().pointApp();
        YouTubeEndpoints.register(server);
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
    }

    /** The route opens the video that YouTube holds: the detail page shows its title and its channel. */
    @Test
    public void routeOpensTheVideoWithItsChannel() throws Exception {
        // broadcast returns the JSON the server answers for the video, so editing its snippet
        // changes the served title. This is done before routing, so the page loads the new title.
        YouTubeEndpoints.broadcast(server).getAsJsonObject("snippet").addProperty("title", "Evening stream");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // The YouTube app package is registered with the shadow package manager before routing, so
        // the route runs with it installed. The other test does not register it.
        shadowOf(app.getPackageManager()).installPackage(youtube);

        RouteManager.getInstance().route(app, "app://activity/LiveDetailActivity2?videoId=bc1");
        // The loading screen is built from the Intent the route started. It starts the detail page
        // asynchronously, which is why awaitActivity is used.
        Robolectric.buildActivity(LiveDetailActivity2.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity detail = Robolectric.buildActivity(LiveDetailActivity.class,
                LiveTests.awaitActivity(LiveDetailActivity.class)).setup().get();

        assertEquals("Evening stream", ((TextView) detail.findViewById(R.id.live_detail_title)).getText().toString());
        assertEquals("Stub Channel", ((TextView) detail.findViewById(R.id.live_detail_author_name)).getText().toString());
    }

    /** The user leaves the loading screen while its result is on the way: no detail page opens. */
    @Test
    public void leavingWhileLoadingOpensNoDetailPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RouteManager.getInstance().route(app, "app://activity/LiveDetailActivity2?videoId=bc1");
        ActivityController<LiveDetailActivity2> loading =
                Robolectric.buildActivity(LiveDetailActivity2.class, shadowOf(app).getNextStartedActivity()).create();
        // handler is a private field read by reflection, so its name must match the activity's
        // field.
        Handler handler = ReflectionHelpers.getField(loading.get(), "handler");
        // Polls up to 500 times at 10 ms, about 5 s, until message 1 is pending on the handler.
        for (int i = 0; i < 500 && !handler.hasMessages(1); i++) {
            Thread.sleep(10);
        }
        assertTrue(handler.hasMessages(1));

        // destroy runs before the main looper is idled, so the pending message 1 can only be
        // handled after the activity is gone.
        loading.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The route's own start was already taken when the loading screen was built. So null here
        // means nothing was started after the destroy.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
