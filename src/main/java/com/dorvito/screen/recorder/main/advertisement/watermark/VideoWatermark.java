/*
 * Timeline overlay item whose source is an AdFrameGrabber built from a uri and trim-in and
 * trim-out values, with the given size and position. updateBitmap passes each new bitmap to that
 * grabber.
 */
package com.dorvito.screen.recorder.main.advertisement.watermark;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.AdFrameGrabber;

public class VideoWatermark extends TimelineItem<AdFrameGrabber> {

    public VideoWatermark(final int width, final int height, final int x, final int y, final String uri, final long fgTrimIn, final long fgTrimOut) {
        this.width = width;
        this.height = height;
        // x and y are stored as the center of the item, not as a corner.
        this.centerX = x;
        this.centerY = y;
        source = new AdFrameGrabber(width, height, uri, fgTrimIn, fgTrimOut);
    }

    public void updateBitmap(Bitmap bmp) {
        source.setOverlayBitmap(bmp);
    }

}
