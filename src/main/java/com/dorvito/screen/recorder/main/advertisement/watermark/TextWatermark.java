/*
 * Timeline overlay item that draws a captioned text bitmap sized from the video, offset from the
 * origin by a quarter of its width.
 */
package com.dorvito.screen.recorder.main.advertisement.watermark;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap.CaptionedBitmapFactory;
import com.dorvito.screen.recorder.media.util.Size;

public class TextWatermark extends TimelineItem<Bitmap> {

    public TextWatermark(final Size videoSize, final String prefix, final String suffix) {
        // The bound scales with the longer video side. For example, a 1280x720 video gives 0.075 ×
        // 1280 = 96 for both bounds.
        final float l = 0.075F * Math.max(videoSize.getWidth(), videoSize.getHeight());
        source = CaptionedBitmapFactory.createCaptionedBitmap(l, l, prefix, suffix);
        width = source.getWidth();
        height = source.getHeight();
        // A center at half the size plus the margin puts the edges one margin from zero. For
        // example, width 200 gives a margin of 50 and a centerX of 150.
        final float margin = width / 4F;
        centerX = width / 2F + margin;
        centerY = height / 2F + margin;
    }
}
