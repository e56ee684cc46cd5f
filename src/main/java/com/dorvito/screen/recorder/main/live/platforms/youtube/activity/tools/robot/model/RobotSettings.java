/*
 * Robot settings made of a master enabled flag and nested moderator, reply and timer parts; each
 * part has its own flag, and the timer also holds an interval. The flat getters and setters reach
 * into the parts and tolerate a null part: getters then report false or a 10-minute interval, and
 * setters do nothing. The copy constructor builds new nested objects, so changing a copy leaves
 * the source untouched. equals compares the master flag and all three parts.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model;

import android.text.format.DateUtils;

public class RobotSettings {
    public boolean enabled;

    public ModeratorSettings moderator;

    public ReplySettings reply;

    public TimerSettings timer;

    public RobotSettings(boolean enabled, boolean moderatorEnabled, boolean replyEnabled, boolean timerEnabled, long interval) {
        this.enabled = enabled;
        moderator = new ModeratorSettings(moderatorEnabled);
        reply = new ReplySettings(replyEnabled);
        timer = new TimerSettings(timerEnabled, interval);
    }

    /**
     * settings must not be null. The nested copy constructors turn a null part into a new disabled
     * part with interval 0, so a copy never has null parts.
     */
    public RobotSettings(RobotSettings settings) {
        enabled = settings.enabled;
        moderator = new ModeratorSettings(settings.moderator);
        reply = new ReplySettings(settings.reply);
        timer = new TimerSettings(settings.timer);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isModeratorEnabled() {
        return moderator != null && moderator.enabled;
    }

    public void setModeratorEnabled(boolean enabled) {
        if (moderator != null) {
            moderator.enabled = enabled;
        }
    }

    public boolean isReplyEnabled() {
        return reply != null && reply.enabled;
    }

    public void setReplyEnabled(boolean enabled) {
        if (reply != null) {
            reply.enabled = enabled;
        }
    }

    public boolean isTimerEnabled() {
        return timer != null && timer.enabled;
    }

    public void setTimerEnabled(boolean enabled) {
        if (timer != null) {
            timer.enabled = enabled;
        }
    }

    public long getInterval() {
        // The fallback of 10 * MINUTE_IN_MILLIS is 600000 ms and is returned only when timer is
        // null.
        return timer != null ? timer.interval : 10 * DateUtils.MINUTE_IN_MILLIS;
    }

    public void setInterval(long interval) {
        if (timer != null) {
            timer.interval = interval;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RobotSettings)) {
            return false;
        }

        RobotSettings object = (RobotSettings) o;
        // This identity check runs after the type check, which has already returned false for a
        // null o.
        if (this == o) {
            return true;
        }

        return enabled == object.enabled
                && equalsSafely(reply, object.reply)
                && equalsSafely(moderator, object.moderator)
                && equalsSafely(timer, object.timer);
    }

    /**
     * Two nulls are equal, and a null against a non-null is unequal in either order, because the
     * nested equals methods return false for null.
     */
    private boolean equalsSafely(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        }

        return o1.equals(o2);
    }

    /**
     * Reply part; two parts are equal when their flags match.
     */
    public static class ReplySettings {
        public boolean enabled;

        public ReplySettings(boolean enabled) {
            this.enabled = enabled;
        }

        public ReplySettings(ReplySettings settings) {
            if (settings != null) {
                enabled = settings.enabled;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ReplySettings)) {
                return false;
            }

            ReplySettings object = (ReplySettings) o;
            return enabled == object.enabled;
        }
    }

    /**
     * Timer part; two parts are equal only when both the flag and the interval match.
     */
    public static class TimerSettings {
        public boolean enabled;
        public long interval;

        public TimerSettings(boolean enabled, long interval) {
            this.enabled = enabled;
            this.interval = interval;
        }

        public TimerSettings(TimerSettings settings) {
            if (settings != null) {
                enabled = settings.enabled;
                interval = settings.interval;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TimerSettings)) {
                return false;
            }

            TimerSettings object = (TimerSettings) o;
            return enabled == object.enabled && interval == object.interval;
        }
    }

    /**
     * Moderator part; two parts are equal when their flags match.
     */
    public static class ModeratorSettings {
        public boolean enabled;

        public ModeratorSettings(boolean enabled) {
            this.enabled = enabled;
        }

        public ModeratorSettings(ModeratorSettings settings) {
            if (settings != null) {
                enabled = settings.enabled;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ModeratorSettings)) {
                return false;
            }

            ModeratorSettings object = (ModeratorSettings) o;
            return enabled == object.enabled;
        }
    }
}
