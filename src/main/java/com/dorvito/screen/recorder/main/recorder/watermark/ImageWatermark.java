/*
 * Builds a bitmap watermark from a drawable and stores its size and centre as fractions of the
 * recorded frame, so it scales with any resolution. Sizes are worked out against a reference frame
 * whose width is 1920 for landscape ratios and 1080 otherwise. The image sits in the max-x, max-y
 * corner, inset by the padding on both axes.
 */
package com.dorvito.screen.recorder.main.recorder.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;

public class ImageWatermark extends TimelineItem<Bitmap> {
    /**
     * @param sWToHRatio 录制视频的宽高比
     */
    public ImageWatermark(float sWToHRatio) {
        this(sWToHRatio, R.drawable.durec_setting_watermark);
    }

    /**
     * @param sWToHRatio 录制视频的宽高比
     */
    public ImageWatermark(float sWToHRatio, int assetId) {
        this(sWToHRatio, assetId, 24, 500);
    }

    /**
     * @param sWToHRatio   录制视频的宽高比
     * @param assetId      drawable中的资源文件id
     * @param paddingPx    离录制视频屏幕边缘的距离
     * @param sBestWidthPx 以1080x1920为基准录制时的水印宽度
     */
    public ImageWatermark(float sWToHRatio, int assetId, float paddingPx, float sBestWidthPx) {
        if (sWToHRatio <= 0) {
            throw new IllegalArgumentException("sWToHRatio <= 0");
        }
        source = BitmapFactory.decodeResource(DuRecorderApplication.getAppContext().getResources(), assetId);
        // If the resource cannot be decoded, the item is left without size, position or selection.
        if (source == null) {
            return;
        }
        float imageWToHRatio = (float) source.getWidth() / source.getHeight();
        // Example: a 9:16 ratio (0.5625) gives a 1080x1920 reference, and a 2:1 image with the
        // defaults gets width 500/1080 ≈ 0.463, height 250/1920 ≈ 0.130, centerX
        // (1080-250-24)/1080 ≈ 0.746 and centerY (1920-125-24)/1920 ≈ 0.922.
        float screenSWidth = sWToHRatio > 1 ? 1920 : 1080;
        float sBestWidth = sBestWidthPx / screenSWidth;
        float sPadding = paddingPx / screenSWidth;
        float screenSHeight = screenSWidth / sWToHRatio;
        selected = true;
        float sWidth = sBestWidth * screenSWidth;
        float sHeight = sWidth / imageWToHRatio;
        float sPaddingPx = sPadding * screenSWidth;
        width = sBestWidth;
        height = sHeight / screenSHeight;
        centerX = (screenSWidth - sWidth / 2f - sPaddingPx) / screenSWidth;
        centerY = (screenSHeight - sHeight / 2f - sPaddingPx) / screenSHeight;
    }
}
