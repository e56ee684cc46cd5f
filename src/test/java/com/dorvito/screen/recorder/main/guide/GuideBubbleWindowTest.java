/*
 * Opens the watermark settings screen in record mode, switches the watermark on, and looks for the
 * drag guide among the windows added to the activity's window manager. The bubble must appear, and
 * the guide preference must already be off so that it is not shown again. A tap on the bubble's
 * container must then remove it.
 */
package com.dorvito.screen.recorder.main.guide;

import static com.dorvito.screen.recorder.main.picture.PictureTestFiles.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Switching the watermark on shows the drag guide bubble once; a tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class GuideBubbleWindowTest {

    private static TextView bubble(Activity activity, String text) {
        // This lists every view added through the activity's window manager, including the
        // activity's own decor view.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (View window : windows) {
            // The decor view is skipped so that text in the settings layout itself cannot satisfy
            // the search; only a separate window counts as the bubble.
            TextView found = window == activity.getWindow().getDecorView() ? null : withText(window, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void watermarkSwitchShowsTheDragGuide() {
        Application app = RuntimeEnvironment.getApplication();
        // This plain activity only launches the watermark screen. Its started intent then builds
        // the real activity, so launchRecordMode's extras reach it.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        WatermarkSettingActivity.launchRecordMode(settings);
        Activity activity = Robolectric.buildActivity(WatermarkSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.switch_button).performClick();
        // Runs the work the switch posted to the main looper, so the bubble has been added before
        // the search.
        shadowOf(Looper.getMainLooper()).idle();

        String guide = app.getString(R.string.durec_watermark_drag_guide);
        TextView shown = bubble(activity, guide);
        assertNotNull(shown);
        assertFalse(AppPreferences.getInstance(app).isWatermarkDragGuideEnabled());
        ((View) shown.getParent()).performClick();
        assertEquals(null, bubble(activity, guide));
    }
}
