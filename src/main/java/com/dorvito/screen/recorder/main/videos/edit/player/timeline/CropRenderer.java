/*
 * Applies the project's crop rectangle to the player on each bind, passing null when the project
 * or its crop info is missing.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class CropRenderer extends BaseRenderer {
    public CropRenderer(VideoRenderPlayer player) {
        super(player);
    }

    @Override
    protected void onBind(EditProject clip) {
        if (!enabled) {
            return;
        }
        if (this.clip == null || this.clip.cropInfo == null) {
            player.setCropRect(null);
            return;
        }
        player.setCropRect(this.clip.cropInfo.rect);
    }
}
