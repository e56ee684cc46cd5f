/*
 * Keeps a small integer state in LiveToolsPrefs through getPpalms and setPpalms, moved by
 * updateState and advanceState and tested by isActive.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.state;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

public class YoutubeStateHelper {
    /**
     * True resets 1 or 2 to 0; false sets 1 unless the state is 2. For example, state 0 with false
     * becomes 1, state 2 with false stays 2, and any other value with true is left as is.
     */
    public static void updateState(boolean confBool) {
        int currentState = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getPpalms();
        if (confBool) {
            if (currentState == 1 || currentState == 2) {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setPpalms(0);
            }
        } else {
            if (2 != currentState) {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setPpalms(1);
            }
        }
    }

    public static boolean isActive() {
        return LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getPpalms() == 1;
    }

    public static void advanceState() {
        if (LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getPpalms() == 1) {
            LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).setPpalms(2);
        }
    }
}
