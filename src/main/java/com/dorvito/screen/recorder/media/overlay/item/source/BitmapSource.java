/*
 * Abstract producer of a Bitmap rendered at a requested Size.
 */
package com.dorvito.screen.recorder.media.overlay.item.source;

import android.graphics.Bitmap;

import com.dorvito.screen.recorder.media.util.Size;

public abstract class BitmapSource {

    public abstract Bitmap render(Size size);

}
