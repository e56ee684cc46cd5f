package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import static org.junit.Assert.assertTrue;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestVipActivityTest {

    /** The VIP request form opens (RequestVipActivity.start's intent) and asks for an email before it sends. */
    @Test
    public void submitWithoutAnEmailAsksForOne() {
        LiveTests.prepareLiveStart(false);
        RequestVipActivity form = Robolectric.buildActivity(RequestVipActivity.class).setup().get();
        form.findViewById(R.id.submit).performClick();
        assertTrue(LiveTests.toasted(form.getString(R.string.mailbox_required)));
    }
}
