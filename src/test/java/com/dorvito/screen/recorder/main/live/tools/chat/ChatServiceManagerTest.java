/*
 * Robolectric test that sends a donation through a local ChatServer. The streamer's client
 * connects with the user id from LiveToolsPrefs. A second ChatSocketManager connects as "viewer-1"
 * and sends a donation message addressed to that id. The test then waits until the donor's name
 * appears on the donation overlay. The overlay is started, and the streamer's single connection is
 * awaited, before anything is sent, so the message has someone to receive it.
 */
package com.dorvito.screen.recorder.main.live.tools.chat;

import android.app.Application;

import com.dorvito.screen.recorder.main.donation.ui.floating.DonationFloatController;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.stubserver.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceManagerTest {
    private ChatServer chat;

    @After
    public void tearDown() {
        chat.stop();
    }

    /** A donation sent over the chat service to the streamer shows on the live's donation overlay. */
    @Test
    public void donationFromTheChatShowsOnTheLive() throws Exception {
        chat = ChatServer.start().pointApp();
        Application app = LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        // new donations shown on the screen, as the live tools' option sets it
        LiveOptionsNone.getOptions(app).setFirstOption(true);
        // what a YouTube live connects and starts (YoutubeCreateLiveActivity.startLive, YoutubeLiveController.publishStream)
        String streamer = LiveToolsPrefs.getInstance(app).getUserId();
        // The streamer connects under the user id that the donation is addressed to below.
        ChatServiceManager.getInstance().connect(streamer, null);
        DonationFloatController.start();
        // Exactly one client must be connected for the streamer's id before the donor starts.
        LiveTests.await(() -> chat.clients(streamer) == 1);

        // the donor's side of the chat service
        ChatSocketManager donor = new ChatSocketManager();
        // The donor's handler returns false for every message. The donor only sends.
        donor.start(new ChatHandler(msg -> false), "viewer-1");
        LiveTests.await(donor::isConnected);
        // The donation is addressed by uid to the streamer. Its JSON content carries name "Bob",
        // amount 5 and type 0, and the name is what the overlay must show.
        donor.sendMessage(new ChatMessageBuilder().setUid(streamer).setType("donation")
                .setContent("{\"name\":\"Bob\",\"amount\":5,\"type\":0}").build());
        LiveTests.await(() -> LiveTests.shown("Bob"));
        // Only the donor is stopped here. The ChatServer itself is stopped in tearDown.
        donor.stop();
    }
}
