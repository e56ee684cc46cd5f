/*
 * Runs the Facebook create-live screen against a StubServer with Facebook endpoints registered.
 * signIn starts the server, points the app at it, and sets both the SDK access token and the
 * backend session. The tests cover the start flow from title to result page, choosing a page or a
 * managed group as the target, and a running live with comments, thumbnail, sharing and stop.
 * Every test must call signIn first, because tearDown stops the server field without a null check.
 * The session under test is always read from LiveController.getCurrent().
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.api.BaseUrls;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveRequest;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.target.LiveToolsBox;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.stubserver.FacebookEndpoints;
import com.dorvito.stubserver.StubServer;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FacebookCreateLiveActivityTest {
    /**
     * Assigned only in signIn. tearDown dereferences it, so a test that skips signIn fails in
     * teardown.
     */
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signed in: the login SDK's token and the app server's session. */
    private Application signIn() throws IOException {
        server = StubServer.start().pointApp();
        FacebookEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(true);
        // "fb-user" is the user id that the result page's video link is later expected to contain.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user"));
        FbLivePrefs.getInstance(app).setFacebookDataSource("session-fb");
        return app;
    }

    private static View latestDialog() {
        // This re-reads the newest dialog on each call. A dialog opened by the previous click is
        // therefore what the next lookup searches.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void startCreatesAndPublishesALiveVideoStreamsToItAndShowsTheResult() throws Exception {
        Application app = signIn();
        // The audio permission is already held when start is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FacebookCreateLiveActivity create = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();
        // the screen shows the signed-in user's profile, read from the Graph API
        LiveTests.await(() -> "Stub User".equals(AppPreferences.getInstance(app).getFacebookAccountName()));
        // The stored account picture is the Graph picture URL on the stub server, so it changes
        // with server.url().
        assertEquals(server.url() + "/graph/me/picture", AppPreferences.getInstance(app).getFacebookAuthAccount());

        ((EditText) create.findViewById(R.id.live_stream_name)).setText("Cooking live");
        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.live_start_button));

        FacebookLiveSession session = LiveController.getCurrent();
        // lastLive is null until a live video exists, so the null check must come first. LIVE_NOW
        // means the video was both created and published.
        LiveTests.await(() -> FacebookEndpoints.lastLive(server) != null
                && "LIVE_NOW".equals(FacebookEndpoints.lastLive(server).get("status").getAsString()));
        String liveId = session.getLiveId();
        assertEquals("Cooking live", FacebookEndpoints.lastLive(server).get("title").getAsString());
        // The session's name field carries the ingest address, and its url field carries the
        // stream key. For example, live id 123 gives the expected key "FB-123-0-key".
        assertEquals("rtmp://127.0.0.1:1935/rtmp", session.getName());
        assertEquals("FB-" + liveId + "-0-key", session.getUrl());
        assertEquals(liveId, session.getVideoId());
        // published to the live video, then the encoder ends the live (no codec under Robolectric)
        LiveTests.awaitEncoderEnd(streamer);
        // the result page's play button opens the live video on Facebook
        Robolectric.buildActivity(FacebookLiveResultActivity.class, LiveTests.awaitActivity(FacebookLiveResultActivity.class)).setup();
        latestDialog().findViewById(R.id.play_btn).performClick();
        // The expected link is built from BaseUrls.FACEBOOK, the user id set at signIn and the
        // live id. For "fb-user" and 123, that is BaseUrls.FACEBOOK + "/fb-user/videos/123/".
        assertEquals(BaseUrls.FACEBOOK + "/fb-user/videos/" + liveId + "/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void targetDialogPutsTheLiveOnAPageOrOnAGroupTheUserManages() throws Exception {
        Application app = signIn();
        // The page and groups are registered before the activity is built, so the target dialog
        // can list them. The test expects group 401 (false) to be refused and 402 (true) to be
        // accepted.
        FacebookEndpoints.addPage(server, "301", "My Kitchen");
        FacebookEndpoints.addGroup(server, "401", "Cooks Club", false);
        FacebookEndpoints.addGroup(server, "402", "Cooks at Home", true);
        FacebookCreateLiveActivity create = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();
        FacebookLiveSession session = LiveController.getCurrent();
        TextView target = create.findViewById(R.id.live_stream_target);

        create.findViewById(R.id.live_stream_target_container).performClick();
        // The option is found by the text of this resource, used as it stands.
        LiveTests.clickText(latestDialog(), app.getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar_TabBar));
        LiveTests.clickText(latestDialog(), "My Kitchen");
        assertEquals("My Kitchen", target.getText().toString());
        // Choosing a page makes its id the session's graph path.
        assertEquals("301", session.getGraphPath());

        create.findViewById(R.id.live_stream_target_container).performClick();
        LiveTests.clickText(latestDialog(), app.getString(R.string.durec_live_groups));
        LiveTests.clickText(latestDialog(), app.getString(appstacks.message.R.string.Base_Widget_AppCompat_Button_Borderless));
        View picker = latestDialog();
        ((EditText) picker.findViewById(R.id.add_group_edit_text)).setText("cooks");
        picker.findViewById(R.id.add_group_search).performClick();
        RecyclerView groups = picker.findViewById(R.id.add_group_recycler_view);
        // Both groups match the search "cooks". The clicks below rely on 401 being the first child
        // and 402 the second.
        LiveTests.await(() -> groups.getChildCount() == 2);
        // a group the user does not manage is refused; one they manage becomes the target
        groups.getChildAt(0).findViewById(R.id.add_group_container).performClick();
        LiveTests.await(() -> LiveTests.toasted(app.getString(R.string.durec_no_permission_to_live_in_group)));
        groups.getChildAt(1).findViewById(R.id.add_group_container).performClick();
        LiveTests.await(() -> "Cooks at Home".equals(target.getText().toString()));
        assertEquals("402", session.getGraphPath());
    }

    @Test
    public void liveShowsViewersAndCommentsSharesItsLinkAndEndsOnStop() throws Exception {
        Application app = signIn();
        // Both notification preferences are set before the activity is built. Later the test looks
        // for the comment and the number among the shown text.
        FbLivePrefs.getInstance(app).setScreenNotify(true);
        FbLivePrefs.getInstance(app).setSlideInNotify(true);
        Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup();
        // The streamer is taken from the controller without tapping start, so no encoder runs in
        // this test.
        LiveStreamer streamer = LiveController.getLiveStream();
        FacebookLiveSession session = LiveController.getCurrent();
        // the live video as the start creates and publishes it (the test above), with no encoder
        new FacebookLiveRequest(session).start();
        LiveTests.await(() -> FacebookEndpoints.lastLive(server) != null
                && "LIVE_NOW".equals(FacebookEndpoints.lastLive(server).get("status").getAsString()));
        // 37 is the number the test then expects to find on screen next to the comment.
        FacebookEndpoints.comment(server, session.getLiveId(), "Alice", "hello streamer", 37);

        // The comment and the number are expected on screen only after the streamer is marked
        // published.
        LiveTests.asPublished(streamer);
        LiveTests.await(() -> LiveTests.shown("Alice : hello streamer") && LiveTests.shown("37"));
        // half a minute in, the live's thumbnail
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        LiveTests.await(() -> (server.url() + "/graph/" + session.getLiveId() + "/picture").equals(session.getHost()));

        // the tools' share hands the live's link to the share sheet (opened over the floating tools)
        LiveToolsBox.show(app, session);
        LiveTests.inWindows(R.id.live_tools_item_share).performClick();
        LiveTests.awaitActivity(DialogActivity.class);

        // stopping ends the live video on Facebook
        streamer.stopLive();
        // Stopping is expected to move the stub's live video from LIVE_NOW to VOD.
        LiveTests.await(() -> "VOD".equals(FacebookEndpoints.lastLive(server).get("status").getAsString()));
    }
}
