/*
 * Follows the overlay-permission path on a device whose manufacturer is set through ShadowBuild.
 * The path runs from the function guide through WindowPermissionActivity to
 * MiUIWindowPermissionFloatGuideActivity. Each screen is built from the Intent a previous one
 * started, read from the application or from the guide's shadow. The grant is simulated by turning
 * on canDrawOverlays before the settings page returns its result.
 */
package com.dorvito.capturefree.recorder.module.permission.window;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.permission.window.WindowPermissionActivity;
import com.dorvito.screen.recorder.main.videos.VideoTestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MiUIWindowPermissionFloatGuideActivityTest {

    /** On MIUI, once the overlay permission is granted, a guide tells how to come back; a tap closes it. */
    @Test
    public void grantOnMiuiShowsTheReturnGuide() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the first screen starts, so every check along the path sees the same
        // manufacturer.
        ShadowBuild.setManufacturer("Xiaomi");
        WindowPermissionFunctionGuideActivity.start(app);
        Activity guide = Robolectric.buildActivity(WindowPermissionFunctionGuideActivity.class,
                next(WindowPermissionFunctionGuideActivity.class)).setup().get();
        // Confirms the guide's dialog, which makes the guide start WindowPermissionActivity.
        VideoTestFiles.clickPositive();
        Activity permission = Robolectric.buildActivity(WindowPermissionActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        Intent page = shadowOf(permission).getNextStartedActivityForResult().intent;
        // Turned on before the result is delivered, so the returning activity finds overlays
        // allowed.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(permission).receiveResult(page, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The guide, not the permission activity, starts this screen, so its start is read from
        // the guide's shadow.
        Activity back = Robolectric.buildActivity(MiUIWindowPermissionFloatGuideActivity.class,
                shadowOf(guide).getNextStartedActivity()).setup().get();
        // Lets delayed main-looper work of up to 600 ms run before the hint text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(back.getString(R.string.durec_guide_open_popup_window_permission_text),
                ((TextView) back.findViewById(R.id.hint)).getText().toString());
        // A tap on the root view closes the screen.
        back.findViewById(R.id.miui_guidance_root_view).performClick();
        assertTrue(back.isFinishing());
    }
}
