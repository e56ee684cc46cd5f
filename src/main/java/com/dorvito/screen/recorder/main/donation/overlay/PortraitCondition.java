/*
 * Single shared condition that is active while the reported orientation is portrait; unlike the
 * landscape one it starts active, before any orientation is reported.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import android.content.res.Configuration;

public class PortraitCondition extends Condition {
    private static volatile PortraitCondition instance = new PortraitCondition();

    public static PortraitCondition getInstance() {
        return instance;
    }

    private PortraitCondition() {
        super();
    }

    public static void updateState(int orientation) {
        instance.setState(orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean initialState() {
        return true;
    }
}
