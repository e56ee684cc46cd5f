/*
 * Drives GoalSettingActivity's controls and reads back what each one stores. The preview pager's
 * third page picks style 4 in YouTubeLiveSettings, and the subscription switch sets the fourth
 * live option. The target dialog saves the typed amount to LiveToolsPrefs and shows it in the
 * summary.
 */
package com.dorvito.screen.recorder.main.donation.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsAll;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoalSettingActivityTest {

    /** The live goals that the YouTube live tools open: a goal style, the subscription goal on, its target. */
    @Test
    public void setsStyleAndSubscriptionGoal() {
        Application app = RuntimeEnvironment.getApplication();
        // the intent GoalSettingActivity.start gives the live tools screen
        Activity goals = Robolectric.buildActivity(GoalSettingActivity.class, new Intent(app, GoalSettingActivity.class)).setup().get();
        // Idling runs posted main-thread work, so the pager has its page children before
        // getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();

        // the third page carries style 4
        ViewPager pages = goals.findViewById(R.id.preview_view_pager);
        pages.getChildAt(2).performClick();
        assertEquals(4, YouTubeLiveSettings.getInstance(app).getLiveVersionCode());

        goals.findViewById(R.id.subscribe_enable_switch_area).performClick();
        assertTrue(LiveOptionsAll.getOptions(app).isFourthOptionSet());
        // Clicking the target area opens an input dialog, which is taken as the latest dialog
        // shown.
        goals.findViewById(R.id.subscribe_goal_target_area).performClick();
        Dialog target = ShadowDialog.getLatestDialog();
        ((EditText) target.findViewById(R.id.input_editor)).setText("500");
        // Sending stores 500 as a number in LiveToolsPrefs, and the same value appears as the text
        // "500" in the summary.
        target.findViewById(R.id.send_btn).performClick();
        assertEquals(500, LiveToolsPrefs.getInstance(app).getSubGoalAmount());
        assertEquals("500", ((TextView) goals.findViewById(R.id.subscribe_goal_target_area_summary)).getText().toString());
    }
}
