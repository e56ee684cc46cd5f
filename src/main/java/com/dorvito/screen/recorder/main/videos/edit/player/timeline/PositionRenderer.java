/*
 * On each bind, passes the project's rotation to player.getCropRect, or 0 when the project or its
 * rotate info is missing. The return value is not used.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class PositionRenderer extends BaseRenderer {
    public PositionRenderer(VideoRenderPlayer player) {
        super(player);
    }

    @Override
    protected void onBind(EditProject clip) {
        if (!enabled) {
            return;
        }
        if (this.clip == null || this.clip.rotateInfo == null) {
            player.getCropRect(0);
            return;
        }

        player.getCropRect(this.clip.rotateInfo.rotation);
    }
}
