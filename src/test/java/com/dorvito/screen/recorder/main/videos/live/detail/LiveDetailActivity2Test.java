package com.dorvito.screen.recorder.main.videos.live.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.router.RouteManager;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.YouTubeEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveDetailActivity2Test {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The route opens the video that YouTube holds: the detail page shows its title and its channel. */
    @Test
    public void routeOpensTheVideoWithItsChannel() throws Exception {
        server = StubServer.start().pointApp();
        YouTubeEndpoints.register(server);
        YouTubeEndpoints.broadcast(server).getAsJsonObject("snippet").addProperty("title", "Evening stream");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);

        RouteManager.getInstance().route(app, "app://activity/LiveDetailActivity2?videoId=bc1");
        Robolectric.buildActivity(LiveDetailActivity2.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity detail = Robolectric.buildActivity(LiveDetailActivity.class,
                LiveTests.awaitActivity(LiveDetailActivity.class)).setup().get();

        assertEquals("Evening stream", ((TextView) detail.findViewById(R.id.live_detail_title)).getText().toString());
        assertEquals("Stub Channel", ((TextView) detail.findViewById(R.id.live_detail_author_name)).getText().toString());
    }
}
