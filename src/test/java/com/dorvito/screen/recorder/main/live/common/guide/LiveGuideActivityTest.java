/*
 * Starts a first live from the home screen's live button with no RTMP server set up, pages through
 * the guide, and taps its start button. The guide must have four pages and must finish. It must
 * also record that it no longer needs showing and hand over to the server editing screen.
 */
package com.dorvito.screen.recorder.main.live.common.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.EditServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveGuideActivityTest {

    @Test
    public void firstLiveShowsTheGuideWhoseLastPageStartsLive() {
        Application app = LiveTests.prepareLiveStart(false);
        RtmpLiveSettings.getInstance(app).setServerConfig(false);
        // Overrides the false that prepareLiveStart sets for this preference.
        AppPreferences.getInstance(app).setLoginGuideShown(true);
        LiveTests.clickLiveButton();
        // The guide is built from the intent the app actually started, so it sees the extras it
        // was launched with.
        LiveGuideActivity guide = Robolectric.buildActivity(LiveGuideActivity.class,
                LiveTests.awaitActivity(LiveGuideActivity.class)).setup().get();

        ViewPager pager = guide.findViewById(R.id.live_guide_view_paper);
        assertEquals(4, pager.getAdapter().getCount());
        // Three taps on next move from page 0 to page 3, the last of the four.
        for (int i = 0; i < 3; i++) {
            guide.findViewById(R.id.live_guide_next).performClick();
        }
        assertEquals(3, pager.getCurrentItem());
        guide.findViewById(R.id.live_guide_start).performClick();

        assertTrue(guide.isFinishing());
        assertFalse(AppPreferences.getInstance(app).shouldShowLiveGuide());
        LiveTests.awaitActivity(EditServerActivity.class);
    }
}
