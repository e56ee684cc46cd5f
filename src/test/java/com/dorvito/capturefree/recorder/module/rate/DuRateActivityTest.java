/*
 * Checks that a rate-trigger broadcast, received while HomeActivity is paused, leads to
 * DuRateActivity on resume. It also checks that the rate button then opens a store page for the
 * app's own package. Home is paused before the broadcast and resumed only after the looper is
 * idled, so the trigger is already recorded when resume runs.
 */
package com.dorvito.capturefree.recorder.module.rate;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.next;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DuRateActivityTest {

    /** After a share from a result page, Home asks for a rating on its next resume; rating opens the store page. */
    @Test
    public void homeAsksForARatingAfterAShareAndRatingOpensTheStore() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("key_tab", "localVideos")).setup();
        // Discards the starts Home made during set-up, so the next start read is DuRateActivity's.
        shadowOf(app).clearNextStartedActivities();
        home.pause();
        // what the result page sends when it closes after a share
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.dorvito.screen.recorder.action.trigger_rate").putExtra("reason", "resultShare"));
        shadowOf(Looper.getMainLooper()).idle();
        home.resume();

        Activity rate = Robolectric.buildActivity(DuRateActivity.class, next(DuRateActivity.class)).setup().get();
        // The rate button lives in the dialog that DuRateActivity shows, found through
        // ShadowDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.durec_rate_btn).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // Only the suffix is checked, so any store url ending in the package's details query
        // passes. The data string doubles as the failure message.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + app.getPackageName()));
        // Finishing happens through posted work, so the looper is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rate.isFinishing());
    }
}
