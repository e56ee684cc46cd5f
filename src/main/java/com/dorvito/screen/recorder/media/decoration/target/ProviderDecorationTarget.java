/*
 * Decoration whose bitmap comes from a BitmapSource, which renders it for the current viewport
 * each time the draw stage runs.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.overlay.item.source.BitmapSource;
import com.dorvito.screen.recorder.media.util.Size;

class ProviderDecorationTarget extends DecorationTarget<BitmapSource> {

    @Override
    boolean drawTexture(int textureId, Size viewport) {
        return BufferUtils.uploadBitmap(textureId, config.source.render(viewport), true);
    }
}
