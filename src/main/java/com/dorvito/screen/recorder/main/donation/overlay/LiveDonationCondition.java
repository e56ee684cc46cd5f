/*
 * Single shared condition whose starting state comes from the live-tool settings: it is active
 * when any goal is enabled and isBothOverScreen is false.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveDonationCondition extends Condition {
    private static volatile LiveDonationCondition instance = new LiveDonationCondition();

    public static LiveDonationCondition getInstance() {
        return instance;
    }

    private LiveDonationCondition() {
        super();
    }

    @Override
    public boolean initialState() {
        // The settings are read once, while the instance is built; later setting changes take
        // effect only through setState.
        return !LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isBothOverScreen()
                && LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).isAnyGoalEnabled();
    }
}
