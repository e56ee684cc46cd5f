/*
 * Walks the promotion-video flow from end to end. A recording is saved locally as made with ad set
 * 3, the detail screen opens the promoted-videos list, and the add button leads to the local
 * picker. There, choosing the recording and entering a link submits it to the stub backend. Each
 * screen is built by hand from the intent the previous one started, and the picker's result is
 * handed back by hand before the list is checked. Deleting the earlier entry must then remove it
 * from both the list and the server's ad.videos store.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.next;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.row;
import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveADDetailActivity;
import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests;
import com.dorvito.screen.recorder.main.misc.RecordingUtils;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;
import com.dorvito.stubserver.BackendEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyPromotionVideoActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The promoted videos: a video edited with an ad is added by its YouTube link; one is deleted. */
    @Test
    public void addsAnEditedVideoByItsLinkAndDeletesOne() throws Exception {
        server = ReceiveAdTests.serve();
        ReceiveAdTests.signIn(server);
        // The ad set's id, type and title match the values saved with the recording below (3,
        // IMPRESSION, Game ad). earlierVid1 is the one entry the server holds before the test adds
        // any.
        BackendEndpoints.add(server, "ad.sets", "{id:3,type:'IMPRESSION',title:'Game ad'}");
        BackendEndpoints.add(server, "ad.videos", "{id:7,name:'earlierVid1',level:'VIDEO'}");
        Application app = RuntimeEnvironment.getApplication();
        VideoTestFiles.mountRecordings();
        String path = VideoTestFiles.writeMp4(new File(RecordingPaths.VideoEditPaths.getVideoEditDir()), "promo.mp4").getPath();
        // as the editor saves a video made with the ad set's intro
        RecordingUtils.saveVideoDetailed(app, path, false, true, 3, new long[]{11}, "Game ad", "", "IMPRESSION");
        // The saved row is polled for before any screen reads it, so the list never starts without
        // it.
        waitFor(() -> VideoPersistence.findByPath(path) != null);

        Activity detail = Robolectric.buildActivity(ReceiveADDetailActivity.class, new Intent(app, ReceiveADDetailActivity.class)).setup().get();
        detail.findViewById(R.id.my_promotion_video_click_view).performClick();
        Activity videos = Robolectric.buildActivity(MyPromotionVideoActivity.class, next(MyPromotionVideoActivity.class)).setup().get();
        RecyclerView list = videos.findViewById(R.id.durec_recyclerview);
        waitFor(() -> texts(list).contains("earlierVid1"));

        videos.findViewById(R.id.add_video).performClick();
        // The add button starts the picker for a result. Its request is kept so the result can
        // later be delivered against that same request.
        ShadowActivity.IntentForResult pick = shadowOf(videos).getNextStartedActivityForResult();
        Activity local = Robolectric.buildActivity(LocalPromotionVideoActivity.class, pick.intent).setup().get();
        RecyclerView recordings = local.findViewById(R.id.durec_recyclerview);
        waitFor(() -> texts(recordings).contains("promo"));
        // The first bound row is taken to be the promo recording that was just waited for.
        recordings.getChildAt(0).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_video_url)).setText("https://youtu.be/dQw4w9WgXcQ");
        VideoTestFiles.clickPositive();
        waitFor(local::isFinishing);
        // Index 1 is the newly submitted entry, after the seeded earlierVid1 at index 0, and its
        // level must be VIDEO.
        assertEquals("VIDEO", BackendEndpoints.list(server, "ad.videos").get(1).getAsJsonObject().get("level").getAsString());
        // The local record must also end up flagged as having a submitted link.
        waitFor(() -> VideoPersistence.findByPath(path).isSubmittedPromoteUrl());

        // Robolectric does not carry the picker's result back to the list on its own, so it is
        // delivered here with the picker's result intent.
        shadowOf(videos).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(local).getResultIntent());
        waitFor(() -> texts(list).contains("dQw4w9WgXcQ") && texts(list).contains("earlierVid1"));
        row(list, "earlierVid1").findViewById(R.id.iv_delete).performClick();
        VideoTestFiles.clickPositive();
        waitFor(() -> !texts(list).contains("earlierVid1"));
        assertTrue(texts(list).contains("dQw4w9WgXcQ"));
        // After the delete only the new entry remains on the server: 2 entries minus 1.
        assertEquals(1, BackendEndpoints.list(server, "ad.videos").size());
    }
}
