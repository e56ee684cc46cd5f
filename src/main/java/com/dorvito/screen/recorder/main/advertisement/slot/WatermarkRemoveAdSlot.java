/*
 * Slot for the watermark-removal placement. It tries DAP_VIDEO first, then falls back to
 * INNER_WATERMARK_VIDEO.
 */
package com.dorvito.screen.recorder.main.advertisement.slot;

import com.dorvito.screen.recorder.main.advertisement.AdType;

public class WatermarkRemoveAdSlot extends AdSlot {

    public WatermarkRemoveAdSlot() {
        super(AdPlacement.RECORD_WATERMARK_REMOVE_VIDEO_AD, new AdType[]{ AdType.DAP_VIDEO, AdType.INNER_WATERMARK_VIDEO});
    }
}
