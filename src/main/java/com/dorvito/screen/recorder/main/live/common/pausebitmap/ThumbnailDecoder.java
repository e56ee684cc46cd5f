/*
 * Builds the paused-stream bitmap at the requested size, choosing the source by the live settings'
 * UDP flag.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvito.screen.recorder.main.live.common.analytics.LiveSettings;

public class ThumbnailDecoder {

    public Bitmap decodeThumbnail(Context context, int width, int height) {
        // UDP mode draws the image with PauseOverlayRenderer, and otherwise PauseBitmapProvider
        // decodes it; a new instance is created on every call.
        if (LiveSettings.getInstance(context).isUdp()) {
            return new PauseOverlayRenderer().render(context, width, height);
        } else {
            return new PauseBitmapProvider().decode(context, width, height);
        }
    }

}
