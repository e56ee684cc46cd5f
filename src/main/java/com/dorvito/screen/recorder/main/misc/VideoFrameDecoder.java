package com.dorvito.screen.recorder.main.misc;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import java.io.IOException;
import com.dorvito.screen.recorder.media.VideoFrameGrabber;

/**
 * Tries VideoFrameGrabber's frame at time 0 first and falls back to super.decode when it returns null.
 */
public class VideoFrameDecoder extends VideoBitmapDecoder {
    private final BitmapPool bitmapPool;

    public VideoFrameDecoder(BitmapPool bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> decode(ParcelFileDescriptor resource, int outWidth, int outHeight, Options options) throws IOException {
        Bitmap result = VideoFrameGrabber.getThumbnail(resource.getFileDescriptor(), 0L, outWidth, outHeight);
        if (result == null) {
            return super.decode(resource, outWidth, outHeight, options);
        } else {
            // The descriptor is closed here only on success. On the fallback path it is handed
            // to super.decode open.
            resource.close();
            return BitmapResource.obtain(result, bitmapPool);
        }
    }
}
