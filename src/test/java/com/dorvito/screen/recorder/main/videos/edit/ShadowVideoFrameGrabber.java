/*
 * Replaces the frame grabber's decoding under Robolectric so screens that show thumbnails can
 * load. The path is ignored, decoder setup always succeeds, and each thumbnail request returns a
 * new blank 16x9 bitmap whatever position is asked for.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.VideoFrameGrabber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The thumbnail grabber decodes frames with MediaCodec into a GL surface, neither of which exists
 * under Robolectric: here every video opens and every thumbnail is a small blank frame.
 * Tests use it with {@code @Config(shadows = ShadowVideoFrameGrabber.class, instrumentedPackages = GRABBER)}.
 */
@Implements(VideoFrameGrabber.class)
public class ShadowVideoFrameGrabber {
    /**
     * Fully qualified name the test config must instrument so the shadow applies to this class.
     */
    public static final String GRABBER = "com.dorvito.screen.recorder.media.VideoFrameGrabber";

    @Implementation
    protected void setPath(String path) {
    }

    @Implementation
    protected boolean setupDecoder() {
        return true;
    }

    @Implementation
    protected Bitmap getThumbnailBitmapAt(long pos, boolean relaxSync) {
        return Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
    }
}
