/*
 * Checks HomeActivity's tab pager: its four fragments in order, and the three ways a tab gets
 * selected. These are the start intent's key_tab extra, a local broadcast of the change-tab
 * action, and onNewIntent on a running instance. HomeActivity.start is used only to produce
 * intents, which the shadow application records rather than launching; each intent is taken back
 * and handed to the ActivityController.
 */
package com.dorvito.screen.recorder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.picture.PictureListFragment;
import com.dorvito.screen.recorder.main.settings.SettingsFragment;
import com.dorvito.screen.recorder.main.tools.ToolsFragment;
import com.dorvito.screen.recorder.main.videos.local.LocalVideosFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void showsFourTabsAndSwitchesByExtraAndBroadcast() {
        // Selection through the start extra: the value "settings" lands on index 3, the last page,
        // as asserted below.
        HomeActivity.start(RuntimeEnvironment.getApplication(), "settings");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, start).setup();
        HomeActivity home = controller.get();
        ViewPager pager = home.findViewById(R.id.durec_view_pager);
        TabLayout tabs = home.findViewById(R.id.durec_home_tab_bar);

        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(4, tabs.getTabCount());
        assertTrue(adapter.getItem(0) instanceof ToolsFragment);
        assertTrue(adapter.getItem(1) instanceof PictureListFragment);
        assertTrue(adapter.getItem(2) instanceof LocalVideosFragment);
        assertTrue(adapter.getItem(3) instanceof SettingsFragment);
        assertEquals(3, pager.getCurrentItem());

        // Selection through a local broadcast: "screenShot" lands on index 1.
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before the check.
        LocalBroadcastManager.getInstance(home).sendBroadcast(
                new Intent("com.dorvito.screen.recorder.action.change_home_tab").putExtra("key_tab", "screenShot"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // a running Home gets the tab through onNewIntent
        HomeActivity.start(home, "tools");
        // newIntent goes to the same instance, so the pager and tabs found earlier are still the
        // live views. "tools" lands on index 0, and the tab bar follows the pager's selection.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(tabs.getTabAt(0).isSelected());
    }
}
