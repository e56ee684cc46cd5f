/*
 * Robolectric test of the YouTube live chat. Once the streamer's live counts as published, a
 * viewer message placed on the server appears on screen. A message typed in the chat panel is then
 * sent and appears under the channel name. The server keeps the chat lines in order, and the last
 * assert compares the whole list.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeAccountState;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveBroadcastInfo;
import com.dorvito.screen.recorder.main.live.platforms.youtube.livestream.YoutubeLiveController;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.YouTubeEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeLivePageTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void liveChatShowsViewersMessagesAndSendsTheStreamers() throws Exception {
        server = StubServer.start().pointApp();
        YouTubeEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        // the token, as the sign-in stand-in keeps those it issued to the Google account
        server.state.put("account:" + YouTubeAccountState.getInstance().getAccessToken(), "google");
        YouTubeLiveSettings.getInstance(app).setLiveNotifyScreen(true);
        // The activity is not kept. It is built only so that LiveController holds a live stream
        // and a current broadcast, which are read next.
        Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup();
        YoutubeLiveController streamer = LiveController.getLiveStream();
        // the broadcast's chat, as the start (YoutubeCreateLiveActivityTest) reads it from YouTube
        ((LiveBroadcastInfo) LiveController.getCurrent()).setTags("chat1");
        // The viewer's line is placed on the server before publishing. The screen has to pick it
        // up through the chat.
        YouTubeEndpoints.say(server, "Alice", "hello streamer");

        // The chat is checked only after the streamer is marked as published.
        LiveTests.asPublished(streamer);
        // Lines are shown as "name : text". The test polls because the chat is fetched
        // asynchronously.
        LiveTests.await(() -> LiveTests.shown("Alice : hello streamer"));

        ((EditText) LiveTests.inWindows(R.id.panel_add_comment_et)).setText("thanks Alice");
        LiveTests.inWindows(R.id.panel_send_icon).performClick();
        LiveTests.await(() -> LiveTests.shown("Stub Channel : thanks Alice"));
        // The server keeps both lines in the order they arrived: the viewer's line, then the
        // streamer's reply.
        assertEquals("[Alice : hello streamer, Stub Channel : thanks Alice]", YouTubeEndpoints.chatLines(server).toString());
    }
}
