/*
 * Slot for the record-result placement. It tries the DAP native type first, then falls back to the
 * inner result type.
 */
package com.dorvito.screen.recorder.main.advertisement.slot;

import com.dorvito.screen.recorder.main.advertisement.AdType;

public class RecordResultAdSlot extends AdSlot {

    public RecordResultAdSlot() {
        super(AdPlacement.RECORD_RESULT_NATIVE_AD, new AdType[]
                { AdType.DAP_RECORD_RESULT_NATIVE, AdType.INNER_RECORDER_RESULT});
    }
}
