/*
 * Base for renderers that apply one part of an edit project to a VideoRenderPlayer. bindClip
 * stores the project and calls onBind, and release calls onRelease.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class BaseRenderer {
    protected EditProject clip;
    protected VideoRenderPlayer player;
    /**
     * False by default, so a renderer ignores bindClip until setEnabled(true) is called. A skipped
     * bind leaves the previously stored clip in place.
     */
    protected boolean enabled;

    public BaseRenderer(VideoRenderPlayer player) {
        this.player = player;
    }

    public final void bindClip(EditProject clip) {
        if (!enabled) {
            return;
        }
        this.clip = clip;
        onBind(clip);
    }

    protected void onBind(EditProject clip) {
    }

    public final void release() {
        // Runs whether or not the renderer is enabled.
        onRelease();
    }

    protected void onRelease() {

    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }
}
