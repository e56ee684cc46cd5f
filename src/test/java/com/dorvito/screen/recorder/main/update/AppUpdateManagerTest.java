/*
 * Robolectric test that an update offered through a remote data pipe reaches the settings screen.
 * Before the Application starts, a class-level stub server is pointed at and loaded with the
 * pipe's JSON payload. That payload holds version_code 999999, update text "Faster", a non-forced
 * flag and a store download URL. AppUpdateManager's static instance is cleared before and after
 * each test so no cached update leaks between tests. The test opens home on the settings tab, taps
 * the update row, and checks that the dialog shows the pipe's text and that its update button
 * opens the download URL.
 */
package com.dorvito.screen.recorder.main.update;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.clickable;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.stubserver.DataPipeEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings' version item: the update named by the remote config is offered, and "update" opens its store page. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {

    private static StubServer server;

    /** Before the Application starts, so the notify SDK fetches the update pipe from the stand-in server. */
    @BeforeClass
    public static void serve() throws Exception {
        server = StubServer.start().pointApp();
        DataPipeEndpoints.register(server);
        // The pipe's content is stored under its key in the stub's state, where DataPipeEndpoints
        // serve it.
        server.state.put("pipe:5b7d4c0c7eaef59b689b03d7", "{\"version_code\":999999,\"version\":\"9.9\","
                + "\"update_text\":\"Faster\",\"update_forced\":false,"
                + "\"download_url\":\"https://play.google.com/store/apps/details?id=com.dorvito.capturefree.recorder\"}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The manager keeps what it read for the process: each test starts without it. */
    @Before
    @After
    public void forgetUpdate() {
        // Clearing the static field forces the next access to read the update config again.
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "instance", null);
    }

    @Test
    public void versionItemOffersTheUpdateAndOpensItsStorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waits until the data pipe provider knows pipe id 2, so the update config can be fetched
        // before home opens.
        waitFor(() -> DataPipeProvider.getInstance(app).getPipeId(2) != null);
        Activity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("key_tab", "settings")).setup().get();
        Thread.sleep(300); // Home reads the update config in the background as it opens
        RecyclerView list = home.findViewById(R.id.recycleview);
        // The list only binds rows near the visible range, so it scrolls to the last row before
        // looking for the update text.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the clickable view that carries the update label.
        View version = clickable(list, app.getString(R.string.durec_update));
        version.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The update prompt opens as a separate DialogActivity, started through the application.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // Setting up DialogActivity is what shows the dialog that getLatestDialog returns next.
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The message must be the payload's update_text.
        assertEquals("Faster", ((TextView) root.findViewById(R.id.emoji_message)).getText().toString());
        clickable(root, app.getString(R.string.durec_update)).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The id query parameter is read from the payload's download_url, which shows that URL was
        // opened unchanged.
        assertEquals("com.dorvito.capturefree.recorder", store.getData().getQueryParameter("id"));
    }
}
