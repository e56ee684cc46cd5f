package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

import static org.junit.Assert.assertNotNull;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MultiCastSettingActivityTest {

    @Test
    public void rotationRecreatesTheSettingsList() {
        LiveTests.prepareLiveStart(false);
        // as the create screen's launch() hands it over
        MultiCastSettingActivity.liveConfig = new MulticastState();
        ActivityController<MultiCastSettingActivity> settings = Robolectric.buildActivity(MultiCastSettingActivity.class).setup();

        settings.recreate();

        assertNotNull(settings.get().findViewById(R.id.multicast_setting_recycler_view));
    }
}
