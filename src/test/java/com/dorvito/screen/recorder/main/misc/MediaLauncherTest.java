/*
 * Checks that MediaLauncher.playVideo, given a path to a file that does not exist in the app's
 * external files directory, starts no activity and shows the video-not-found toast. HomeActivity
 * is set up only to serve as the launching activity.
 */
package com.dorvito.screen.recorder.main.misc;

import static com.dorvito.capturefree.recorder.module.receivead.ReceiveAdTests.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Playing, sharing, editing and deleting go through MediaLauncher from the video cards (LocalVideosFragmentTest). */
@RunWith(RobolectricTestRunner.class)
public class MediaLauncherTest {

    /** A video deleted outside the app is not played: the user is told it is gone. */
    @Test
    public void missingVideoIsNotPlayed() {
        Application app = RuntimeEnvironment.getApplication();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Activities started while the home screen was set up are cleared, so the null check below
        // only sees what playVideo starts.
        shadowOf(home).clearNextStartedActivities();
        // "gone.mp4" is never created, so the path points to a missing file.
        MediaLauncher.playVideo(home, new File(app.getExternalFilesDir(null), "gone.mp4").getPath(), "localVideo");
        assertNull(shadowOf(home).getNextStartedActivity());
        // toast() returns the text of the latest toast.
        assertEquals(app.getString(R.string.durec_video_not_found), toast());
    }
}
