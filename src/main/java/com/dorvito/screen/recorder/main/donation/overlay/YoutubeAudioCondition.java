/*
 * Single shared condition whose starting state is active only when the first option is set in
 * LiveOptionsLimited and not in LiveOptionsNone; after construction it changes only through
 * setState.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsLimited;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsNone;

public class YoutubeAudioCondition extends Condition {
    private static volatile YoutubeAudioCondition instance = new YoutubeAudioCondition();

    public static YoutubeAudioCondition getInstance() {
        return instance;
    }

    private YoutubeAudioCondition() {
        super();
    }

    @Override
    public boolean initialState() {
        // Both option sets are read from the application context once, when the instance is
        // created along with the class.
        return !LiveOptionsNone.getOptions(
                DuRecorderApplication.getAppContext()).isFirstOptionSet()
                &&
                LiveOptionsLimited.getOptions(
                        DuRecorderApplication.getAppContext()).isFirstOptionSet();
    }
}
