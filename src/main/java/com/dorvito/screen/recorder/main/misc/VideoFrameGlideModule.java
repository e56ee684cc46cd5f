/*
 * Glide module that adds one bitmap decoder for ParcelFileDescriptor sources and leaves the
 * builder options unchanged.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide reads this module from the manifest's GlideModule meta-data: video thumbnails are decoded
 * by VideoFrameDecoder first, which falls back to Glide's own video decoder.
 */
public class VideoFrameGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // prepend puts VideoFrameDecoder ahead of the decoders already registered for the same
        // source and result types, and the decoder is given Glide's bitmap pool so bitmaps can be
        // reused.
        registry.prepend(Registry.BUCKET_BITMAP, ParcelFileDescriptor.class, Bitmap.class,
                new VideoFrameDecoder(glide.getBitmapPool()));
    }
}
