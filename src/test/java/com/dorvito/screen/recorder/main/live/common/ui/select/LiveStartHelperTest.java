package com.dorvito.screen.recorder.main.live.common.ui.select;

import static org.junit.Assert.assertEquals;

import com.dorvito.screen.recorder.main.live.LiveTests;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.EditServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveStartHelperTest {

    @Test
    public void liveButtonOutsideChinaOpensTheRtmpServerEditor() {
        RtmpLiveSettings.getInstance(RuntimeEnvironment.getApplication()).setServerConfig(false);
        LiveTests.prepareLiveStart(false);
        LiveTests.clickLiveButton();
        assertEquals("entrance", LiveTests.awaitActivity(EditServerActivity.class).getStringExtra("source"));
    }
}
