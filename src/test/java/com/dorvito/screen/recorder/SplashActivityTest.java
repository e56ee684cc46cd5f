/*
 * Drives the splash screen twice in one Robolectric run. The first run must pass the consent
 * dialog and the overlay-permission chain before Home opens, and a later run skips both. Each
 * activity the app starts is rebuilt by hand from the intent that next() hands back, so the steps
 * must follow the order in which the app launches them. State carries between the runs through
 * AppPreferences: the first run clears its welcome flag, and that is what sends the second run
 * down the short path.
 */
package com.dorvito.screen.recorder;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.next;
import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity;
import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionAppLaunchGuideActivity;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstRunAsksConsentAndOverlayThenLaterRunStartsModulesAndBothReachHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the system's overlay permission page
        ComponentName overlayPage = new ComponentName("com.android.settings", "com.android.settings.Overlay");
        // Registers a settings activity with the shadow package manager, so an overlay-permission
        // intent carrying package data resolves to an activity, as on a device that has a settings
        // app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(overlayPage);
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(overlayPage, filter);

        // first run: the privacy policy, agreed
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The consent dialog is the latest dialog that setup() showed. After agreeing, the test
        // idles the main looper so the work posted by the click runs before the guide's intent is
        // taken.
        ShadowDialog.getLatestDialog().findViewById(R.id.consent_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the overlay guide; OK opens the system page through WindowPermissionActivity
        Activity guide = Robolectric.buildActivity(WindowPermissionAppLaunchGuideActivity.class,
                next(WindowPermissionAppLaunchGuideActivity.class)).setup().get();
        guide.findViewById(R.id.durec_ok_btn).performClick();
        Activity permission = Robolectric.buildActivity(WindowPermissionActivity.class,
                next(WindowPermissionActivity.class)).setup().get();
        Intent page = shadowOf(permission).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        // The permission is granted before the result comes back, so any canDrawOverlays check
        // made on return reports it granted.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permission).receiveResult(page, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Once consent is given and the overlay is granted, the splash finishes itself and opens
        // Home with key_tab set to the local videos tab.
        assertTrue(splash.isFinishing());
        assertEquals("localVideos", next(HomeActivity.class).getStringExtra("key_tab"));
        assertFalse(AppPreferences.getInstance(app).isShowWelcome());

        // a later run: no questions, the modules start, and Home opens
        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The later run works asynchronously, so the test polls until the splash finishes. Started
        // services are then read in the order they were started, DuJobService before
        // DaemonService.
        waitFor(again::isFinishing);
        assertEquals(DuJobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("localVideos", next(HomeActivity.class).getStringExtra("key_tab"));
    }
}
