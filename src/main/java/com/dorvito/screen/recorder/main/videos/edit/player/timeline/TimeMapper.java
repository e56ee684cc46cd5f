/*
 * Converts between positions on the source video and positions on the edited timeline, for a
 * project that may trim to a range, cut out a middle range, or play parts at other speeds.
 * keptDuration and keptDurationInSegments measure how long a source span lasts once speed changes
 * apply. editedPosition and editedPositionInSegments walk the same segments the other way, finding
 * the source position reached after a given played duration. The project-level entry points pick
 * one case: a trim range wins over a cut range, and with neither only speed applies; a null
 * project maps a time to itself.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.media.util.RangeUtil;

import java.util.List;

public class TimeMapper {

    /**
     * A null range throws NullPointerException and a start after the end throws
     * IllegalArgumentException; an empty range with equal ends passes.
     */
    private static void validateTrimInfo(EditProject.TrimRange trim) {
        if (trim == null) {
            throw new NullPointerException("TrimInfo can not be null.");
        }
        if (trim.start > trim.end) {
            throw new IllegalArgumentException("TrimInfo has error value");
        }
    }

    private static void validateRemoveMidInfo(EditProject.CutRange cut) {
        if (cut == null) {
            throw new NullPointerException("RemoveMidInfo can not be null.");
        }
        if (cut.start > cut.end) {
            throw new IllegalArgumentException("RemoveMidInfo has error value");
        }
    }

    // 编辑之前的时间转化成编辑之后的时间
    public static long toSourceTime(EditProject project, long editedTime) {
        if (project == null) {
            return editedTime;
        }
        EditProject.TrimRange trim = project.trimRange;
        EditProject.CutRange cut = project.cutRange;
        EditProject.SpeedSettings speed = project.speedSettings;

        long time;
        // The trim case is checked first, so a cut range is ignored whenever a trim range is also
        // set; each branch returns the speed-adjusted duration of kept source time before the
        // given position.
        if (trim != null) {
            time = trimmedSourceTime(trim, editedTime, speed);
        } else if (cut != null) {
            time = removedMidSourceTime(cut, editedTime, speed);
        } else {
            time = keptTimeBefore(editedTime, speed);
        }
        return time;
    }

    public static long keptTimeBefore(long ts, EditProject.SpeedSettings speed) {
        return keptDuration(0, ts, speed);
    }

    public static long trimmedSourceTime(EditProject.TrimRange trim, long externalTime,
                                         EditProject.SpeedSettings speed) {
        validateTrimInfo(trim);
        // Counts from trim.start, so any position at or before the trim start gives 0.
        return keptDuration(trim.start, externalTime, speed);
    }

    public static long removedMidSourceTime(EditProject.CutRange cut, long externalTime,
                                            EditProject.SpeedSettings speed) {
        validateRemoveMidInfo(cut);

        long time;
        // Before the cut, time is measured from 0. After it, the cut is skipped by adding the part
        // before cut.start to the part from cut.end. Inside it, every position collapses to the
        // value at cut.start. Example with no speed and a cut from 2000 to 5000: 1000 gives 1000,
        // 3000 gives 2000, and 6000 gives 2000 + 1000 = 3000.
        if (externalTime <= cut.start) {
            time = keptDuration(0, externalTime, speed);
        } else if (externalTime >= cut.end) {
            time = keptDuration(0, cut.start, speed)
                    + keptDuration(cut.end, externalTime, speed);
        } else {
            time = keptDuration(0, cut.start, speed);
        }
        return time;
    }

    public static long keptTimeOfTrim(EditProject.TrimRange trim,
                                      EditProject.SpeedSettings speed) {
        validateTrimInfo(trim);
        return keptDuration(trim.start, trim.end, speed);
    }

    public static float getSpeedAt(long time, List<EditProject.MusicEntry> speedSegments) {
        if (speedSegments == null) {
            return 1;
        }
        // Returns the speed of the first segment in list order whose range holds the time under
        // RangeUtil.isBetween, or 1 when none does or the list is null.
        for (EditProject.MusicEntry segment : speedSegments) {
            if (RangeUtil.isBetween(time, segment.start, segment.end)) {
                return segment.speed;
            }
        }
        return 1;
    }

    public static long keptDuration(long start, long end, EditProject.SpeedSettings speed) {
        // An empty or reversed span lasts 0, and with no speed settings source time is kept one to
        // one.
        if (start >= end) {
            return 0;
        }
        if (speed == null) {
            return end - start;
        }
        return keptDurationInSegments(start, end, speed.entries);
    }

    public static long keptDurationInSegments(long start, long end,
                                              List<EditProject.MusicEntry> speedSegments) {
        long kept = 0;
        if (start >= end) {
            return 0;
        }
        if (speedSegments == null || speedSegments.isEmpty()) {
            kept = end - start;
            return kept;
        }
        // Walks the segments in list order while moving start forward. A segment holding start
        // adds its overlap divided by its speed. A segment beginning inside the span first adds
        // the plain gap before it. A segment beginning at or after end adds the plain rest. Each
        // division by the float speed is truncated. Example: segment 1000 to 3000 at speed 2, span
        // 0 to 4000, isBetween rejecting 0; the gap adds 1000, the segment adds 2000 / 2 = 1000,
        // and the tail adds 1000, giving 3000.
        for (EditProject.MusicEntry segment : speedSegments) {
            long trimEnd = Math.min(segment.end, end);
            if (RangeUtil.isBetween(start, segment.start, segment.end)) {
                kept += (long) ((trimEnd - start) / segment.speed);
                start = trimEnd;
            } else if (segment.start >= start && segment.start < end) {
                kept += segment.start - start;
                kept += (long) ((trimEnd - segment.start) / segment.speed);
                start = trimEnd;
            } else if (segment.start >= end) {
                kept += end - start;
                start = trimEnd;
            }

            // Stops once a segment reaches the end of the span, so later segments are never
            // visited.
            if (trimEnd >= end) {
                break;
            }
        }
        // Source time left after the last visited segment counts at normal speed.
        if (start < end) {
            kept += end - start;
        }
        return kept;
    }

    public static long editedPosition(long dur, long from, EditProject.SpeedSettings speed) {
        long position;
        if (speed == null) {
            position = from + dur;
        } else {
            position = editedPositionInSegments(dur, from, speed.entries);
        }
        return position;
    }

    public static long editedPositionInSegments(long dur, long from,
                                                List<EditProject.MusicEntry> speedSegments) {
        // Without segments, played duration maps one to one onto source time.
        long position = from + dur;
        if (speedSegments == null || speedSegments.isEmpty()) {
            return position;
        }
        long kept = 0;
        long preKept = 0;
        // kept accumulates played time from the original from. preKept holds the played time
        // before the current segment, so the leftover dur - preKept can be scaled back by the
        // speed. Example: segment 1000 to 3000 at speed 2, from 0, dur 2000, isBetween rejecting
        // 0. The gap brings kept to 1000, the segment brings preKept to 1000 + 2000 / 2 = 2000,
        // which reaches dur, so the position is 1000 + (2000 - 1000) * 2 = 3000.
        for (EditProject.MusicEntry segment : speedSegments) {
            long trimEnd = segment.end;
            if (RangeUtil.isBetween(from, segment.start, segment.end)) {
                kept += (long) ((trimEnd - from) / segment.speed);
                if (kept >= dur) {
                    position = (long) (from + (dur - preKept) * segment.speed);
                    break;
                }
                preKept = kept;
                from = trimEnd;
            } else if (segment.start < from) {
                preKept = kept;
            } else {
                kept += segment.start - from;
                if (kept >= dur) {
                    position = from + (dur - preKept);
                    break;
                }
                preKept = (long) ((trimEnd - segment.start) / segment.speed) + kept;
                if (preKept >= dur) {
                    position = (long) (segment.start - from + from
                            + (dur - kept) * segment.speed);
                    kept = preKept;
                    break;
                }
                from = trimEnd;
            }
            kept = preKept;
        }
        // Played time still owed after the walk runs at normal speed from the last position
        // reached.
        if (kept < dur) {
            position = from + (dur - kept);
        }
        return position;
    }

    // 编辑之后的时间转化成编辑之前的时间
    public static long editedTimeOf(long dur, EditProject.SpeedSettings speed) {
        return editedPosition(dur, 0, speed);
    }

    public static long toEditedTrimTime(EditProject.TrimRange trim, long dur,
                                        EditProject.SpeedSettings speed) {
        validateTrimInfo(trim);
        return editedPosition(dur, trim.start, speed);
    }

    public static long toEditedRemoveMidTime(EditProject.CutRange cut, long dur,
                                             EditProject.SpeedSettings speed) {
        validateRemoveMidInfo(cut);

        long time;
        // dur1 is the played length of the part before the cut; a longer duration resumes from
        // cut.end with the remainder, so no position inside the cut is returned. Example with no
        // speed and a cut from 2000 to 5000: 1500 maps to 1500, and 2500 maps to 5000 + 500 =
        // 5500.
        long dur1 = keptDuration(0, cut.start, speed);
        if (dur < dur1) {
            time = editedPosition(dur, 0, speed);
        } else {
            time = editedPosition(dur - dur1, cut.end, speed);
        }
        return time;
    }

    // 编辑之后的时间转化成编辑之前的时间
    public static long toEditedTime(EditProject project, long sourceTime) {
        if (project == null) {
            return sourceTime;
        }
        EditProject.TrimRange trim = project.trimRange;
        EditProject.CutRange cut = project.cutRange;
        EditProject.SpeedSettings speed = project.speedSettings;

        long time;
        // Same precedence as toSourceTime: a trim range wins over a cut, and with neither only the
        // speed settings are undone.
        if (trim != null) {
            time = toEditedTrimTime(trim, sourceTime, speed);
        } else if (cut != null) {
            time = toEditedRemoveMidTime(cut, sourceTime, speed);
        } else {
            time = editedTimeOf(sourceTime, speed);
        }
        return time;
    }

    public static long keptTimeOfRemoveMid(EditProject.CutRange cut, long externalTime,
                                           EditProject.SpeedSettings speed) {
        validateRemoveMidInfo(cut);
        // No clamping is applied; a position inside the cut makes the second span empty, so it
        // adds 0.
        return keptDuration(0, cut.start, speed)
                + keptDuration(cut.end, externalTime, speed);
    }

    public static long toMappedTime(EditProject project, long sourceTime) {
        if (project == null) {
            return sourceTime;
        }
        EditProject.TrimRange trim = project.trimRange;
        EditProject.CutRange cut = project.cutRange;
        EditProject.SpeedSettings speed = project.speedSettings;

        return mapTimeForEdits(trim, cut, speed, sourceTime);
    }

    public static long mapTimeForEdits(EditProject.TrimRange trim, EditProject.CutRange cut,
                                       EditProject.SpeedSettings speed, long sourceTime) {
        // With a trim range the result is the played length of the whole trim and sourceTime is
        // not used; otherwise it is the played time up to sourceTime.
        if (trim != null) {
            return keptTimeOfTrim(trim, speed);
        } else if (cut != null) {
            return keptTimeOfRemoveMid(cut, sourceTime, speed);
        } else {
            return keptTimeBefore(sourceTime, speed);
        }
    }

    public static long alignToStep(long time, long duration) {
        return alignToStep(time, duration, 100);
    }

    public static long alignToStep(long time, long duration, int step) {
        // Snaps a time equal to the duration rounded down to a multiple of step onto the exact
        // duration, leaving other times unchanged. Example with step 100 and duration 12345: 12300
        // becomes 12345, while 12200 stays. A step of 0 throws ArithmeticException from the
        // integer division.
        return time == (duration / step) * step ? duration : time;
    }
}
