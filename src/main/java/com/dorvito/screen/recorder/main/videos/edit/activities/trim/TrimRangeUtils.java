/*
 * Static helpers that keep a project's music clips aligned with the video when its trim or
 * removed-middle range changes, and that convert times between the edited and source timelines
 * through TimeMapper. The range setters read the project's current range as the old one, so they
 * must run before the caller stores the new range on the project. They move clip times only; the
 * stored range itself is left alone, apart from creating an empty one when none exists.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.trim;

import com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper;
import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;

public class TrimRangeUtils {
    public static void setTrimRange(EditProject project, int start, int end) {
        // With no music clips there is nothing to move, and the project is left as it is,
        // including a null trimRange.
        if (project.musicTrack == null || project.musicTrack.clips == null) {
            return;
        }
        // Creates an empty range when none exists, so the mapping below has an old range to read.
        if (project.trimRange == null){
            project.trimRange = new EditProject.TrimRange();
        }
        EditProject.TrimRange oldRange = project.trimRange;
        EditProject.TrimRange newRange = new EditProject.TrimRange();
        newRange.start = start;
        newRange.end = end;
        long sourceTime;
        long editedTrimTime;
        // Re-map each music clip from the old trim range onto the new one
        for (EditProject.MusicClip clip : project.musicTrack.clips){
            // Each endpoint goes from edited time under the old range to source time, then from
            // source time to edited time under the new range, both using the project's speed
            // settings.
            sourceTime = TimeMapper.trimmedSourceTime(oldRange, clip.startTime, project.speedSettings);
            editedTrimTime = TimeMapper.toEditedTrimTime(newRange, sourceTime, project.speedSettings);
            clip.startTime = editedTrimTime;
            sourceTime = TimeMapper.trimmedSourceTime(oldRange, clip.endTime, project.speedSettings);
            editedTrimTime = TimeMapper.toEditedTrimTime(newRange, sourceTime, project.speedSettings);
            clip.endTime = editedTrimTime;
        }
    }

    public static void setRemoveMidRange(EditProject project, int start, int end) {
        if (project.musicTrack == null || project.musicTrack.clips == null) {
            return;
        }
        if (project.cutRange == null) {
            project.cutRange = new EditProject.CutRange();
        }
        EditProject.CutRange oldRange = project.cutRange;
        EditProject.CutRange newRange = new EditProject.CutRange();
        newRange.start = start;
        newRange.end = end;
        long sourceTime;
        long editedRemoveMidTime;
        // Re-map each music clip from the old removed range onto the new one
        for (EditProject.MusicClip clip : project.musicTrack.clips) {
            // Same two-step mapping as setTrimRange, using the removed-middle conversions on the
            // start and then the end of each clip.
            sourceTime = TimeMapper.removedMidSourceTime(oldRange, clip.startTime, project.speedSettings);
            editedRemoveMidTime = TimeMapper.toEditedRemoveMidTime(newRange, sourceTime, project.speedSettings);
            clip.startTime = editedRemoveMidTime;
            sourceTime = TimeMapper.removedMidSourceTime(oldRange, clip.endTime, project.speedSettings);
            editedRemoveMidTime = TimeMapper.toEditedRemoveMidTime(newRange, sourceTime, project.speedSettings);
            clip.endTime = editedRemoveMidTime;
        }
    }

    public static long toRealTime(EditProject project, long value) {
        if (project == null){
            // A null project passes the value through unchanged.
            return value;
        }
        return TimeMapper.toMappedTime(project, value);
    }

    public static long clampTime(EditProject project, long time, long duration) {
        if (project != null){
            // Clamps to 0..duration only when a project exists; with a null project the input
            // comes back unmapped and unclamped. A mapped time of -50 becomes 0.
            time = TimeMapper.toSourceTime(project, time);
            if (time < 0) {
                time = 0;
            }
            if (time > duration) {
                time = duration;
            }
        }
        return time;
    }
}
