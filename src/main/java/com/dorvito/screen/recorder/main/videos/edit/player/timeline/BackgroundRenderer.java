/*
 * Shows the project's background bitmap behind the video. On each bind it either clears the
 * player's background view or puts the bitmap into a lazily created, reused ImageView and hands
 * that view to the player.
 */
package com.dorvito.screen.recorder.main.videos.edit.player.timeline;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvito.screen.recorder.main.videos.edit.template.EditProject;
import com.dorvito.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class BackgroundRenderer extends BaseRenderer {
    private ImageView backgroundView;

    public BackgroundRenderer(VideoRenderPlayer player) {
        super(player);
    }

    @Override
    protected void onBind(EditProject clip) {
        if (!enabled) {
            return;
        }
        // Reads this.clip, which bindClip sets just before calling onBind. If the project, its
        // background or the bitmap is missing, the background is cleared.
        if (this.clip == null || this.clip.background == null || this.clip.background.bitmap == null) {
            player.setBackgroundView(null);
            return;
        }
        if (backgroundView == null) {
            backgroundView = createBackgroundView();
        }
        backgroundView.setImageBitmap(this.clip.background.bitmap);
        player.setBackgroundView(backgroundView);
    }

    private ImageView createBackgroundView() {
        ImageView view = new ImageView(player.getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the bitmap to fill the view without keeping its aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }
}
