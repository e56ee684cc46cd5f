/*
 * Single shared condition that is active while the reported orientation is landscape; it starts
 * inactive and changes only through updateState.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import android.content.res.Configuration;

public class LandscapeCondition extends Condition {
    private static volatile LandscapeCondition instance = new LandscapeCondition();

    public static LandscapeCondition getInstance() {
        return instance;
    }

    private LandscapeCondition() {
        super();
    }

    public static void updateState(int orientation) {
        // Any other orientation value, including undefined, makes it inactive.
        instance.setState(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean initialState() {
        return false;
    }
}
