/*
 * Two Robolectric tests of the YouTube VIP request flow. The first shows that the form toasts a
 * warning when it is submitted with no email. The second shows that the guide, opened with
 * "show_apply" set, starts the form and finishes itself when its start button is clicked. Each
 * test first calls LiveTests.prepareLiveStart(false).
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestVipActivityTest {

    /** The VIP request form opens (RequestVipActivity.start's intent) and asks for an email before it sends. */
    @Test
    public void submitWithoutAnEmailAsksForOne() {
        LiveTests.prepareLiveStart(false);
        RequestVipActivity form = Robolectric.buildActivity(RequestVipActivity.class).setup().get();
        // The email field is left empty.
        form.findViewById(R.id.submit).performClick();
        assertTrue(LiveTests.toasted(form.getString(R.string.mailbox_required)));
    }

    /** The guide that the create-live screen opens (startWithApply's intent) leads to the form on Apply. */
    @Test
    public void guideApplyOpensTheForm() {
        LiveTests.prepareLiveStart(false);
        // The intent is built by hand with the extra set to true, the way the create-live screen
        // sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestVipGuideActivity.class).putExtra("show_apply", true);
        RequestVipGuideActivity guide = Robolectric.buildActivity(RequestVipGuideActivity.class, intent).setup().get();
        guide.findViewById(R.id.start).performClick();
        // Robolectric records started activities instead of launching them, so the next recorded
        // intent must name the form.
        assertEquals(RequestVipActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guide finishes itself after starting the form.
        assertTrue(guide.isFinishing());
    }
}
