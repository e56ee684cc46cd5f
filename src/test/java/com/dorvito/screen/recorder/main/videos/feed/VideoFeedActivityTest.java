/*
 * Runs VideoFeedActivity against a StubServer that the app is pointed at. Canned feed.labels and
 * feed.videos entries are registered before the activity is built. The first test checks that only
 * labels with status 1 become tabs and that the shown label's videos appear. It also checks which
 * query parameters the listVideos request carried. The second test checks that the empty view
 * appears when no label has status 1.
 */
package com.dorvito.screen.recorder.main.videos.feed;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.texts;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The feed page asks the portal for its labels and a label's videos, through the app's Volley queue. */
    @Test
    public void showsTheLabelsAndTheirVideos() throws Exception {
        server = StubServer.start().pointApp();
        BackendEndpoints.register(server);
        BackendEndpoints.add(server, "feed.labels", "{id:2,name:'Games',seq:1,status:1}");
        // Status 0, so this label is expected to stay out of the tabs, as the assertion after the
        // wait checks.
        BackendEndpoints.add(server, "feed.labels", "{id:5,name:'Hidden',seq:2,status:0}");
        BackendEndpoints.add(server, "feed.videos", "{id:9,labelId:2,author:'ann',name:'Speed run',"
                + "videoUrl:'https://youtu.be/abcdefgh',imgUrl:'',status:1}");

        Activity feed = Robolectric.buildActivity(VideoFeedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoFeedActivity.class).putExtra("form", "localVideos")).setup().get();
        // Waits until both the tab strip and the pager show text from the canned data. That needs
        // the labels call and then the videos call for labelId 2 to finish.
        waitFor(() -> texts(feed.findViewById(R.id.feed_tab_layout)).contains("Games")
                && texts(feed.findViewById(R.id.feed_view_pager)).contains("Speed run"));
        assertTrue(!texts(feed.findViewById(R.id.feed_tab_layout)).contains("Hidden"));
        // requests holds the server's logged request lines. The first GET to listVideos is the
        // call under test, and get() fails the test if no such call was made.
        String call = server.requests.stream().filter(r -> r.startsWith("GET /portal/listVideos.do")).findFirst().get();
        // These are plain substring checks: aid is matched by name only, so its value is not
        // pinned.
        for (String param : new String[]{"os=android", "vn=1.7.7.3", "aid", "labelId=2", "pageNumber=1", "pageSize=20"}) {
            assertTrue(param + " in " + call, call.contains(param));
        }
    }

    /** With every label hidden the page shows its empty state. */
    @Test
    public void showsTheEmptyStateWhenNoLabelIsShown() throws Exception {
        server = StubServer.start().pointApp();
        BackendEndpoints.register(server);
        BackendEndpoints.add(server, "feed.labels", "{id:5,name:'Hidden',seq:2,status:0}");

        Activity feed = Robolectric.buildActivity(VideoFeedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoFeedActivity.class).putExtra("form", "localVideos")).setup().get();
        waitFor(() -> feed.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }
}
