/*
 * Sets up a 320x480 picture clip around a 32x48 ARGB bitmap and checks that ImageProcessor.start
 * returns false under Robolectric. There, setting up the encoder fails, so the start has to report
 * failure.
 */
package com.dorvito.screen.recorder.media.imageprocessing;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.util.ScaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A picture clip whose encoder can't be set up (Robolectric has no codec input surface) fails to
 * start instead of running its frame loop without a renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    @Test
    public void failedEncoderSetupFailsTheStart() {
        ImageProcessor.VideoProcessFormat<Bitmap> format = new ImageProcessor.VideoProcessFormat<>(
                320, 480, 1000000, 25, 1, 1, 0, 1000000, ScaleUtil.ScaleType.FIT_XY);
        // The picture is assigned to the format's source field after construction, because the
        // constructor does not take it.
        format.source = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        // The last two constructor arguments are null. The test expects start to return false, not
        // to throw.
        assertFalse(new ImageProcessor("picture", format, null, null).start());
    }
}
