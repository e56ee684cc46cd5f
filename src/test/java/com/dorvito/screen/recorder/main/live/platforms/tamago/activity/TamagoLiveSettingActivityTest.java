/*
 * Robolectric test that walks from the Tamago create-live screen to its settings screen and checks
 * that confirming log-out signs the Tamago account out. A StubServer is started with the Tamago
 * endpoints and stored in the field that tearDown stops after the test. A saved stream token and
 * the live-start setup come before any screen is built.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.tamago.TamagoAccountManager;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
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
public class TamagoLiveSettingActivityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Log out from the live settings: the confirm dialog's button signs the Tamago account out. */
    @Test
    public void logOutConfirmSignsOut() throws Exception {
        server = StubServer.start().pointApp();
        TamagoEndpoints.register(server);
        Application app = LiveTests.prepareLiveStart(true);
        // The last constructor argument is the current time in seconds, which is why the
        // milliseconds are divided by 1000.
        TamagoPrefs.getInstance(app).setStreamInfo(new StreamInfo("tm-access", 3600, "tm-refresh",
                System.currentTimeMillis() / 1000));
        TamagoCreateLiveActivity create = Robolectric.buildActivity(TamagoCreateLiveActivity.class).setup().get();

        create.findViewById(R.id.live_settings).performClick();
        // Robolectric only records the activity that the click started. LiveTests.awaitActivity
        // returns that intent, and the settings screen is built from it.
        TamagoLiveSettingActivity settings = Robolectric.buildActivity(TamagoLiveSettingActivity.class,
                LiveTests.awaitActivity(TamagoLiveSettingActivity.class)).setup().get();
        LiveTests.clickText(settings.getWindow().getDecorView(), app.getString(R.string.durec_log_out));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(dialog.findViewById(R.id.emoji_message).isShown());
        // The account is checked before the confirm click, so the final assertFalse shows that the
        // click signed out and the setup did not.
        assertTrue(TamagoAccountManager.getInstance().isLoggedIn());
        // The dialog button is found by its visible text, which is the string resource named here.
        LiveTests.clickText(dialog, app.getString(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow));

        assertFalse(TamagoAccountManager.getInstance().isLoggedIn());
    }
}
