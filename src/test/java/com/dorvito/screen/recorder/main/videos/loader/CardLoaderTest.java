/*
 * Checks that the local videos list in HomeActivity merges remote config cards with the recordings
 * on disk. Before any test the StubServer is started and loaded with two pipe payloads. The test
 * then registers a browser that handles https VIEW intents, sets the China flavor and registers
 * DataPipeProvider. It waits until pipes 12 and 3 have ids before Home is opened. The h1200dp
 * qualifier gives a screen tall enough for all four rows to be laid out, because getChildCount
 * only counts attached children. The test then taps each remote card to see where it leads.
 */
package com.dorvito.screen.recorder.main.videos.loader;

import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.await;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.mountRecordings;
import static com.dorvito.screen.recorder.main.videos.VideoTestFiles.writeMp4;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.dorvito.stubserver.DataPipeEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local videos list takes the feed entrance and the promotion cards from remote config. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CardLoaderTest {

    /**
     * Shared by the class's single test and stopped in stop after it.
     */
    private static StubServer server;

    /** Before the Application starts, so its notify SDK set-up reads the stand-in server's URL. */
    @BeforeClass
    public static void serve() throws Exception {
        server = StubServer.start().pointApp();
        DataPipeEndpoints.register(server);
        // pipe 12: the feed entrance card, at the bottom
        server.state.put("pipe:596319917eaef59b689b0065", "{\"isShow\":true,\"thumbUrl\":\"\",\"location\":1}");
        // pipe 3: a promoted video that opens a web page
        server.state.put("pipe:591e61cf7eaef59b689affbc", "{\"video\":[{\"isShow\":true,\"thumbUrl\":\"\","
                + "\"title\":\"Promoted\",\"location\":0,\"isCanDelete\":true,"
                + "\"action\":{\"jump\":{\"action\":\"android.intent.action.VIEW\",\"data\":\"https://promo.example/v\"}}}]}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void remoteCardsJoinTheRecordings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeMp4(mountRecordings(), "clip.mp4");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Open");
        // The browser activity is added with an https VIEW filter, so the promotion's jump Intent
        // has an activity to resolve to when the card is tapped.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
        // The flavor state is set before DataPipeProvider registers, so registration runs under
        // STATE_CHINA.
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(FlavorHelper.FlavorPrefs.STATE_CHINA);
        DataPipeProvider.getInstance(app).register();
        // Home is opened only once both pipes have ids, so the list can be built with both remote
        // cards.
        await(() -> DataPipeProvider.getInstance(app).getPipeId(12) != null
                && DataPipeProvider.getInstance(app).getPipeId(3) != null);

        Intent intent = new Intent(app, HomeActivity.class).putExtra("key_tab", "localVideos");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        // Four rows need the header, both remote cards and the single clip.
        await(() -> list.getChildCount() == 4);

        // header, the promotion (location 0: top), the recording, the feed entrance (location 1: bottom)
        assertEquals("Promoted", ((TextView) list.getChildAt(1).findViewById(R.id.video_title)).getText().toString());
        assertEquals("clip", ((TextView) list.getChildAt(2).findViewById(R.id.durec_video_name)).getText().toString());
        // Row 3 is the feed entrance, and clicking its container must start VideoFeedActivity.
        list.getChildAt(3).findViewById(R.id.feed_container).performClick();
        assertEquals(VideoFeedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Tapping the promotion opens its page; its delete button takes it out of the list.
        list.getChildAt(1).findViewById(R.id.durec_video_container).performClick();
        assertEquals("https://promo.example/v", shadowOf(home).getNextStartedActivity().getDataString());
        // The payload set isCanDelete true for this card. After the delete the row count drops
        // from 4 to 3.
        list.getChildAt(1).findViewById(R.id.video_delete).performClick();
        await(() -> list.getChildCount() == 3);
    }
}
