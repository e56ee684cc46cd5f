/*
 * A Robolectric test that stores a display language in AppPreferences, then builds two different
 * activities and checks that both resolve French resources. It then calls
 * DuRecorderModules.quitApp and expects both open activities to be finishing, so quitting reaches
 * screens of different kinds.
 */
package com.dorvito.capturefree.recorder.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorvito.capturefree.recorder.module.permission.window.WindowPermissionAppLaunchGuideActivity;
import com.dorvito.screen.recorder.DuRecorderModules;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void screensUseStoredLanguageAndAllCloseOnQuit() {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before either activity is built, so the value is already in place when they
        // start.
        AppPreferences.getInstance(app).setAppLanguage("Français");

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Activity guide = Robolectric.buildActivity(WindowPermissionAppLaunchGuideActivity.class,
                new Intent(app, WindowPermissionAppLaunchGuideActivity.class).putExtra("extra_source", "settings"))
                .setup().get();
        assertEquals("fr", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("fr", guide.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertFalse(home.isFinishing() || guide.isFinishing());

        // quitting from the notification or the floating window closes every screen
        DuRecorderModules.quitApp(app);
        // Runs the work queued on the main looper, so any finish that quitApp posted happens
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertTrue(guide.isFinishing());
    }
}
