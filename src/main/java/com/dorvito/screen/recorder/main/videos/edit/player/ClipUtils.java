/*
 * Static time-range helpers over music clips, used to pick and compare the clip under a timeline
 * position.
 */
package com.dorvito.screen.recorder.main.videos.edit.player;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.MusicClip;

import java.util.List;

public class ClipUtils {
    /**
     * Returns the first clip in list order that contains time, or null. The list itself must not
     * be null.
     */
    public static MusicClip findClipAt(List<MusicClip> clips, int time) {
        for (MusicClip clip : clips) {
            if (containsTime(clip, time)) {
                return clip;
            }
        }
        return null;
    }

    public static boolean containsTime(MusicClip clip, int time) {
        if (clip == null) {
            return false;
        }
        // Both ends are inclusive: a clip from 1000 to 3000 contains both 1000 and 3000.
        return (time >= clip.startTime && time <= clip.endTime);
    }

    public static boolean isSameRange(MusicClip clip1, MusicClip clip2) {
        if (clip1 == null || clip2 == null) {
            return false;
        }
        // Only the time range is compared, not the path or other fields.
        return clip1.startTime == clip2.startTime && clip1.endTime == clip2.endTime;
    }
}
