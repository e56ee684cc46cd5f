/*
 * Slot for the video-edit-result placement. It tries the DAP native type first, then the inner
 * edit-result type.
 */
package com.dorvito.screen.recorder.main.advertisement.slot;

import com.dorvito.screen.recorder.main.advertisement.AdType;

public class VideoEditResultAdSlot extends AdSlot {

    public VideoEditResultAdSlot() {
        super(AdPlacement.VIDEO_EDIT_RESULT_NATIVE_AD, new AdType[]{AdType.DAP_VIDEO_EDIT_RESULT_NATIVE, AdType.INNER_VIDEO_EDIT_RESULT});
    }
}
