/*
 * Checks Home's promo dialog end to end. A remote config entry served by the StubServer is fetched
 * by DataPipeProvider, Home starts DialogActivity to show it, and clicking the dialog's image
 * starts a VIEW intent for the entry's link. The server is started once for the whole class. The
 * test switches to the China flavor, and the @After hook resets the flavor to global for the tests
 * that follow.
 */
package com.dorvito.screen.recorder.main.activity;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.appops.FlavorHelper;
import com.dorvito.screen.recorder.main.HomeActivity;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.recorder.permission.DialogActivity;
import com.dorvito.stubserver.DataPipeEndpoints;
import com.dorvito.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Home's daily promo: the remote config's entry is shown over Home, and its image opens the entry's link. */
@RunWith(RobolectricTestRunner.class)
public class HomePageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static StubServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = StubServer.start().pointApp();
        DataPipeEndpoints.register(server);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @After
    public void global() {
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(FlavorHelper.FlavorPrefs.STATE_GLOBAL);
    }

    @Test
    public void homeShowsTheConfiguredPromoAndItsImageOpensTheLink() throws Exception {
        // The promo image is a real 60 by 30 PNG in the app's external files directory. It is
        // referenced by a file URI, so it loads without any network fetch.
        File image = new File(app.getExternalFilesDir(null), "promo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The entry asks to be shown once, and its action is a jump whose VIEW action and data
        // become the intent checked at the end.
        server.state.put("pipe:5ac1c1a87eaef59b689b02f3", "[{\"imageUrl\":\"" + Uri.fromFile(image) + "\",\"showTimes\":1,"
                + "\"target\":3,\"action\":{\"jump\":{\"action\":\"android.intent.action.VIEW\",\"data\":\"https://example.com/promo\"}}}]");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "com.example.browser";
        // Registers an activity that resolves the VIEW intent for the promo link, so the jump has
        // a target to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.com/promo")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), browser);
        // The promo pipe is the China flavor's.
        FlavorHelper.FlavorPrefs.getInstance(app).setFlavorState(FlavorHelper.FlavorPrefs.STATE_CHINA);
        DataPipeProvider.getInstance(app).register();
        // register() completes in the background, so the test polls for the pipe id to make sure
        // the config has arrived before Home is built.
        waitFor(() -> DataPipeProvider.getInstance(app).getPipeId(21) != null);

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent dialog = null;
        // The dialog launch does not happen during setup. The loop therefore sleeps and idles the
        // main looper up to 100 times, 50 ms apart (about five seconds), until a started activity
        // appears. If none appears, dialog stays null and the assertion below throws a
        // NullPointerException.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog activity is rebuilt from the recorded intent. Its content is the latest
        // dialog shown, and the jump it starts is read from the same started-activity queue that
        // held the dialog's intent.
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_page_activity_image).performClick();
        Intent jump = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals("https://example.com/promo", jump.getDataString());
    }
}
