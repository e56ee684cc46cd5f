/*
 * Live settings reply. Each optional section (toggle, flag, interval, broadcast list) sits behind
 * a getter that treats a missing section as disabled or empty, so callers can read the settings
 * without null checks. Only the interval gets a non-trivial default.
 */
package com.dorvito.capturefree.recorder.api.model.live;

import com.dorvito.capturefree.recorder.api.model.base.ApiResponse;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model.CustomReplyItem;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveSettingsResponse extends ApiResponse {

    public LiveStatusResponse settings;

    public static class LiveStatusResponse extends ApiResponse.Payload {

        public boolean live;

        public boolean isLive() {
            return live;
        }

        public ToggleConfig toggle;
        public boolean isToggleEnabled() {
            return toggle != null && toggle.enabled;
        }

        public FlagConfig flag;
        public boolean isFlagEnabled() {
            return flag != null && flag.enabled;
        }

        public IntervalConfig interval;
        public boolean isIntervalEnabled() {
            return interval != null && interval.enabled;
        }
        public long getIntervalMillis() {
            // With no interval section the period defaults to ten minutes, 600000 ms; a present
            // section returns its own value even when it is disabled or zero.
            return interval != null ? interval.intervalMillis : TimeUnit.MINUTES.toMillis(10);
        }

        public BroadcastList broadcastList;
        public boolean hasBroadcasts() {
            // Checks each level in turn, so an empty list counts the same as a missing one.
            return broadcastList != null && broadcastList.broadcasts != null && !broadcastList.broadcasts.isEmpty();
        }
        public List<CustomReplyItem> getBroadcasts() {
            // Returns null rather than an empty list when there is nothing, so callers still need
            // a null check.
            return hasBroadcasts() ? broadcastList.broadcasts : null;
        }
    }

    public static class ToggleConfig {
        public boolean enabled;
    }

    public static class FlagConfig {
        public boolean enabled;
    }

    public static class IntervalConfig {
        public boolean enabled;
        public long intervalMillis;
    }

    public static class BroadcastList {
        public List<CustomReplyItem> broadcasts;
    }

}
