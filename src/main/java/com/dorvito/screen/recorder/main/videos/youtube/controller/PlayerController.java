/*
 * Callbacks a player uses to push position, play state, button enablement and formatted time
 * labels to its controls.
 */
package com.dorvito.screen.recorder.main.videos.youtube.controller;

public interface PlayerController {
    void updateProgress(int current, int duration);

    void setPlaying(boolean playing);

    void setControllerButtonsEnabled(boolean enable);

    void setCurrentTime(String displayTime);

    void setDurationTime(String durationTime);
}
