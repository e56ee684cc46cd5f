/*
 * Robolectric tests for the YouTube live tools screen and the screens it leads to. openTools signs
 * in, builds the create screen and taps its tool button. It then builds the tools activity from
 * the intent that tap started. Each test taps a row by its text and builds the next screen the
 * same way. The tests check that news notifications turn sound on and store a picked donation
 * sound, that the message robot becomes a chat moderator and its settings are saved, that
 * donations are enabled on the profile, and that the component location screen lays out and saves.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.ui.DuSwitchButton;
import com.dorvito.stubserver.LiveEndpoints;
import com.dorvito.stubserver.StubServer;
import com.dorvito.stubserver.YouTubeEndpoints;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// a tall screen, so the whole tools list is laid out
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveToolActivityTest {

    /**
     * Started only by the HTTP tests and stopped in tearDown when set.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The HTTP tests start and point the stub server before calling this, so the screens built
     * here already talk to it.
     */
    private YoutubeLiveToolActivity openTools() {
        LiveTests.prepareLiveStart(false);
        LiveTests.signInYouTube();
        YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        create.findViewById(R.id.live_tool).performClick();
        // awaitActivity hands back the intent the tap started, so the tools activity is built with
        // the extras the create screen put in it.
        return Robolectric.buildActivity(YoutubeLiveToolActivity.class,
                LiveTests.awaitActivity(YoutubeLiveToolActivity.class)).setup().get();
    }

    @Test
    public void newsNotificationsTurnOnSoundAndPickTheDonationSound() {
        YoutubeLiveToolActivity tools = openTools();
        Application app = tools.getApplication();
        LiveTests.clickText(tools.getWindow().getDecorView(), app.getString(R.string.new_info_notification));
        ActivityController<NewsNotificationActivity> news = Robolectric.buildActivity(NewsNotificationActivity.class,
                LiveTests.awaitActivity(NewsNotificationActivity.class)).setup();
        Activity screen = news.get();
        // The switch's container takes the tap. Turning sound on sets the preference and reveals
        // the donation sound row, as the two assertions check.
        screen.findViewById(R.id.sound_notification_switch_container).performClick();
        assertTrue(LiveToolsPrefs.getInstance(app).isNewMsgAudioEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sound_new_donation_layout).getVisibility());

        screen.findViewById(R.id.sound_new_donation_layout).performClick();
        NewsNotificationSelectAudioActivity pick = Robolectric.buildActivity(NewsNotificationSelectAudioActivity.class,
                LiveTests.awaitActivity(NewsNotificationSelectAudioActivity.class)).setup().get();
        // Picking the label at index 1 is expected to store 1 as the donation sound.
        String[] sounds = app.getResources().getStringArray(com.facebook.ads.R.array.notification_action_color_filter);
        LiveTests.clickText(pick.getWindow().getDecorView(), sounds[1]);
        assertEquals(1, LiveToolsPrefs.getInstance(app).getNewMsgAudioDonation());

        // The name row is checked only after pause and resume, so it shows the choice made in the
        // picker screen.
        news.pause().resume();
        assertEquals(sounds[1], ((TextView) screen.findViewById(R.id.sound_new_donation_sound_name)).getText().toString());
    }

    @Test
    public void messageRobotIsMadeAChatModeratorAndItsSettingsSaved() throws Exception {
        server = StubServer.start().pointApp();
        YouTubeEndpoints.register(server);
        // The robot screen uses both endpoint sets: the YouTube one takes the moderator insert and
        // the backend one serves and stores the robot settings.
        LiveEndpoints.register(server);
        YoutubeLiveToolActivity tools = openTools();
        LiveTests.clickText(tools.getWindow().getDecorView(), tools.getString(R.string.durec_message_robot));
        ActivityController<MessageRobotActivity> robot = Robolectric.buildActivity(MessageRobotActivity.class,
                LiveTests.awaitActivity(MessageRobotActivity.class)).setup();
        // The settings load is awaited before the switch is tapped, so the tap does not race it.
        LiveTests.await(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /v2/robot/getRobotSettings")));

        robot.get().findViewById(R.id.message_robot_switch_container).performClick();
        // The switch opens a dialog, and the dialog is confirmed by tapping the button with that
        // string's text.
        LiveTests.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                tools.getString(appstacks.message.R.string.TextAppearance_AppCompat_Widget_ActionBar_Menu));
        // The stub records moderator inserts under this key, and the first entry's channel id is
        // the one the app sent.
        LiveTests.await(() -> server.state.containsKey("youtube.moderators"));
        assertEquals("YOUR_ROBOT_CHANNEL_ID", ((JsonArray) server.state.get("youtube.moderators")).get(0)
                .getAsJsonObject().getAsJsonObject("snippet").getAsJsonObject("moderatorDetails").get("channelId").getAsString());
        // The switch is polled because it only shows as checked after the moderator call returns.
        LiveTests.await(() -> ((DuSwitchButton) robot.get().findViewById(R.id.message_robot_switch)).getCheckStatus());

        // Stopping the screen is what saves the robot settings. The stub keeps them for session-1,
        // and enabled must be present and true.
        robot.pause().stop();
        LiveTests.await(() -> LiveEndpoints.robot(server, "session-1").has("enabled"));
        assertTrue(LiveEndpoints.robot(server, "session-1").get("enabled").getAsBoolean());
    }

    @Test
    public void donationsAreEnabledOnTheStreamersProfile() throws Exception {
        server = StubServer.start().pointApp();
        LiveEndpoints.register(server);
        YoutubeLiveToolActivity tools = openTools();
        LiveTests.clickText(tools.getWindow().getDecorView(),
                tools.getString(appstacks.message.R.string.Base_V26_Widget_AppCompat_Toolbar));
        ActivityController<DonationSettingActivity> donation = Robolectric.buildActivity(DonationSettingActivity.class,
                LiveTests.awaitActivity(DonationSettingActivity.class)).setup();
        // The switch is tapped only after the loading view is gone, that is, after the profile has
        // loaded.
        LiveTests.await(() -> donation.get().findViewById(R.id.loading_view).getVisibility() == View.GONE);

        donation.get().findViewById(R.id.enable_donation).performClick();
        assertTrue(((DuSwitchButton) donation.get().findViewById(R.id.enable_donation_switch)).getCheckStatus());
        // Leaving the screen sends the profile, and the stub must then hold accountStatus 1.
        donation.pause().stop();
        LiveTests.await(() -> LiveEndpoints.donation(server).get("accountStatus").getAsInt() == 1);
    }

    @Test
    public void broadcasterPositionsShowTheToolsOverThePreviewAndSave() {
        YoutubeLiveToolActivity tools = openTools();
        LiveTests.clickText(tools.getWindow().getDecorView(), tools.getString(R.string.screen_position_broadcaster));
        LiveComponentLocationActivity place = Robolectric.buildActivity(LiveComponentLocationActivity.class,
                LiveTests.awaitActivity(LiveComponentLocationActivity.class)).setup().get();
        // At least one component view is placed in the container over the preview.
        assertTrue(((ViewGroup) place.findViewById(R.id.component_container)).getChildCount() > 0);

        place.findViewById(R.id.btn_save).performClick();
        assertTrue(place.isFinishing());
    }

    // wide enough for the rank bubble, so its left margin is not clamped
    @Config(qualifiers = "w480dp-h1000dp")
    @Test
    public void viewersPortraitRankStartsAtTheLeftMargin() {
        YoutubeLiveToolActivity tools = openTools();
        LiveTests.clickText(tools.getWindow().getDecorView(), tools.getString(R.string.screen_position_viewers));
        LiveComponentLocationActivity place = Robolectric.buildActivity(LiveComponentLocationActivity.class,
                LiveTests.awaitActivity(LiveComponentLocationActivity.class)).setup().get();
        // Rotating switches the preview to portrait, where the viewers' rank bubble is checked.
        place.findViewById(R.id.btn_screen_rotate).performClick();

        // Tag 2 marks the rank view. Its left margin must match the dimension within one pixel to
        // allow for rounding.
        View rank = place.findViewById(R.id.component_container).findViewWithTag(2);
        int margin = tools.getResources().getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
        assertTrue(Math.abs(((ViewGroup.MarginLayoutParams) rank.getLayoutParams()).leftMargin - margin) <= 1);
    }
}
