/*
 * Holds the ordered ad types to try for one placement plus a cursor. getCurrentType reads the type
 * at the cursor and advance moves on, so callers can fall back from one type to the next.
 */
package com.dorvito.screen.recorder.main.advertisement.slot;

import com.dorvito.screen.recorder.main.advertisement.AdType;

public class AdSlot {
    private AdType[] adTypes = null;
    protected final AdPlacement placement;
    private int index = 0;

    public AdSlot(final AdPlacement placement, final AdType[] arrTypes) {
        this.placement = placement;
        adTypes = arrTypes;
    }

    public AdType getCurrentType() {
        AdType type = AdType.NULL;
        if(adTypes != null && adTypes.length > index) {
            type = adTypes[index];
        }
        return type;
    }

    /**
     * The cursor can reach the array length, and no method moves it back. For example, with two
     * types, two advance calls return true, getCurrentType then gives AdType.NULL, and a third
     * advance returns false.
     */
    public boolean advance() {
        if(adTypes != null && index < adTypes.length) {
            index++;
            return true;
        } else {
            return false;
        }
    }
}
