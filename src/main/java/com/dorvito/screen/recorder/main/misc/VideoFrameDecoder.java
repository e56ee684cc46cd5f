package com.dorvito.screen.recorder.main.misc;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.c.b.a.e_2;
import com.bumptech.glide.c.b.s;
import com.bumptech.glide.c.d.a.t;
import com.dorvito.screen.recorder.media.VideoFrameGrabber;

/**
 * Tries VideoFrameGrabber's frame at time 0 first and falls back to super.a when it returns null.
 */
public class VideoFrameDecoder extends t {
    private final e_2 bitmapPool;

    public VideoFrameDecoder(e_2 bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public s<Bitmap> a(ParcelFileDescriptor resource, int outWidth, int outHeight, com.bumptech.glide.c.j options) {
        try {
            Bitmap result = VideoFrameGrabber.getThumbnail(resource.getFileDescriptor(), 0L, outWidth, outHeight);
            if (result == null) {
                return super.a(resource, outWidth, outHeight, options);
            } else {
                // The descriptor is closed here only on success. On the fallback path it is handed
                // to super.a open.
                resource.close();
                return com.bumptech.glide.c.d.a.e_2.a(result, bitmapPool);
            }
        } catch (Throwable throwable) {
            // Checked exceptions are rethrown unchecked, since a does not declare them.
            throw rethrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
