/*
 * Holds a list of music entries and returns, for a given time, the value TimeMapper.getSpeedAt
 * computes from them. Until setClips is called, the list passed is null.
 */
package com.dorvito.screen.recorder.main.videos.edit.player;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject.MusicEntry;

import java.util.List;

public class ClipTimeMapper {
    private List<MusicEntry> entries;

    public void setClips(List<MusicEntry> clips) {
        this.entries = clips;
    }

    public float toProgress(long time) {
        return com.dorvito.screen.recorder.main.videos.edit.player.timeline.TimeMapper.getSpeedAt(time, entries);
    }
}
