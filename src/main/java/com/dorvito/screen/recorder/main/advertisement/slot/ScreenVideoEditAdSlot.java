/*
 * Slot for the video-edit screen placement with a single type, so one advance exhausts it.
 */
package com.dorvito.screen.recorder.main.advertisement.slot;

import com.dorvito.screen.recorder.main.advertisement.AdType;

public class ScreenVideoEditAdSlot extends AdSlot {

    public ScreenVideoEditAdSlot() {
        super(AdPlacement.SCREEN_VIDEO_EDIT_AD, new AdType[]{AdType.SCREEN_VIDEO_EDIT});
    }
}
