/*
 * Produces the bitmap shown while a live stream is paused, at a size derived from the display.
 * With no pause file configured it renders the built-in screen; otherwise it reads the file's
 * bounds first, picks a power-of-two sample size, then decodes the file.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Provides the live pause bitmap: decodes the configured pause image file if
 * one is set, otherwise renders the built-in screen with
 * {@link PauseOverlayRenderer}
 *
 */
public class PauseBitmapProvider {

    public Bitmap decode(Context ctx, int displayWidth, int displayHeight) {
        Logger.log("LivePauseBitmap", "request bitmap size:" + displayWidth + "x" + displayHeight);
        String path = RecordingPaths.RecordMasterPaths.getLiveVideoPauseFile();
        if(TextUtils.isEmpty(path))
            return new PauseOverlayRenderer().render(ctx, displayWidth, displayHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the sample
        // size can be chosen first.
        options.inJustDecodeBounds = true;
        options.inMutable = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        Logger.log("LivePauseBitmap", "source bitmap size:" + width + "x" + height);
        // Displays wider than 1280 or taller than 720 cap the target at 960x540; smaller ones use
        // half their size.
        int maxWidth = displayWidth > 1280 ? 960 : displayWidth / 2;
        int maxHeight = displayHeight > 720 ? 540 : displayHeight / 2;
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        int inSampleSize = 1;
        // Doubles while both halved source sides still reach the target; for a 4000x3000 file on
        // 1920x1080 this gives 2, then 4, then stops, so decoding yields about 1000x750.
        while (halfWidth / inSampleSize >= maxWidth && halfHeight / inSampleSize >= maxHeight) {
            inSampleSize *= 2;
        }
        Logger.log("LivePauseBitmap", "sample size=" + inSampleSize);
        options.inJustDecodeBounds = false;
        options.outWidth = displayWidth;
        options.outHeight = displayHeight;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
