/*
 * Checks that MediaProfiles, after setOrientationMode(100), reports a video resolution taller than
 * it is wide on Robolectric's default screen, which is in portrait.
 */
package com.dorvito.screen.recorder.media;

import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recording size in the automatic orientation follows the screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaProfilesTest {

    @Test
    public void automaticOrientationOnAPortraitScreenRecordsPortrait() {
        MediaProfiles profiles = MediaProfiles.getInstance(RuntimeEnvironment.getApplication());
        profiles.setOrientationMode(100);
        Pair<Integer, Integer> size = profiles.getVideoResolution();
        // The message gives the size as width x height, so a failure shows which side came out
        // larger. The check is strict, so a square size fails too.
        assertTrue(size.first + "x" + size.second, size.first < size.second);
    }
}
