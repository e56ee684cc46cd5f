/*
 * Runs the Tamago create-live screen against a StubServer with Tamago endpoints. signIn stores a
 * token issued now, so no refresh happens. The start test expects the live to be opened with the
 * typed title and the stored language, and then to stream to a Tamago address. The category test
 * picks "Chatting" from the dialog and expects it on the screen. tearDown stops the server
 * unconditionally, so every test must call signIn.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.TamagoEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TamagoCreateLiveActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startOpensALiveInTheRoomAndStreamsToItsAddress() throws Exception {
        Application app = signIn();
        // The stored language is expected to reach the stub as the live's "languages" value.
        TamagoPrefs.getInstance(app).setLanguage("en");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TamagoCreateLiveActivity create = Robolectric.buildActivity(TamagoCreateLiveActivity.class).setup().get();

        ((EditText) create.findViewById(R.id.live_stream_name)).setText("Late night chat");
        LiveStreamer streamer = LiveTests.startPastConsent(create.findViewById(R.id.live_start_button));

        // The start's session is read from the controller. Its name is filled only once the room's
        // live is opened, hence the wait below.
        TamagoParams params = LiveController.getCurrent();
        LiveTests.await(() -> params.getName() != null);
        // Only the prefix is fixed. The rest of the address after "tm1-" varies, so startsWith is
        // used.
        assertTrue(params.getName().startsWith("rtmp://127.0.0.1:1935/tamago/tm1-"));
        assertEquals("Late night chat", TamagoEndpoints.live(server).get("title").getAsString());
        assertEquals("en", TamagoEndpoints.live(server).get("languages").getAsString());
        // published to the room, then the encoder ends the live (no codec under Robolectric)
        LiveTests.awaitEncoderEnd(streamer);
    }

    /** The category picker lists the stand-in's games; the pick names the create screen's category. */
    @Test
    public void categoryPickerListsTheGamesAndThePickShows() throws Exception {
        signIn();
        TamagoCreateLiveActivity create = Robolectric.buildActivity(TamagoCreateLiveActivity.class).setup().get();

        create.findViewById(R.id.live_stream_category_container).performClick();
        LiveTests.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Chatting");
        assertEquals("Chatting", ((TextView) create.findViewById(R.id.live_stream_category_tv)).getText().toString());
    }

    /** The stand-in Tamago server and a signed-in account: the tokens the OAuth exchange stores. */
    private Application signIn() throws Exception {
        server = StubServer.start().pointApp();
        TamagoEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(true);
        // Issued now with a lifetime of 3600 s, this token is still valid, so the create screen
        // opens without a refresh request.
        TamagoPrefs.getInstance(app).setStreamInfo(new StreamInfo("tm-access", 3600, "tm-refresh",
                System.currentTimeMillis() / 1000));
        return app;
    }
}
