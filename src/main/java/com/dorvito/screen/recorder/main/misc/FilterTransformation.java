/*
 * A Glide BitmapTransformation whose cache identity is only the pair of filter type and level.
 * updateDiskCacheKey, equals and hashCode all derive from those two values, so instances with the
 * same pair share cached results while the stored context plays no part.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.dorvito.screen.recorder.utils.image.filter.FilterEngine;
import com.dorvito.screen.recorder.utils.image.filter.FilterParams;

import java.security.MessageDigest;

/**
 * Runs FilterEngine with the stored type and level on the source bitmap, then passes the result
 * through TransformationUtils.centerCrop with the requested output size.
 */
public class FilterTransformation extends BitmapTransformation {
    private Context appContext;
    /**
     * These defaults are replaced by the constructor, which always assigns both fields.
     */
    private int filterType = 1;
    private int filterLevel = 7;

    public FilterTransformation(Context context, int type, int level) {
        // Keeping the application context avoids holding an Activity for as long as Glide holds
        // this transformation.
        appContext = context.getApplicationContext();
        filterType = type;
        filterLevel = level;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return applyFilter(pool, toTransform, outWidth, outHeight);
    }

    private Bitmap applyFilter(BitmapPool pool, Bitmap origin, int outWidth, int outHeight) {
        // Returns null when the source or the filter result is null.
        if (origin == null) {
            return null;
        }

        FilterParams params = new FilterParams();

        // Filtering runs at the source size; cropping to the requested output size happens
        // afterwards.
        params.width = origin.getWidth();
        params.height = origin.getHeight();
        params.type = filterType;
        params.level = filterLevel;

        Bitmap filterBitmap = FilterEngine.process(appContext, origin, params);
        if (filterBitmap == null) {
            return null;
        }

        Bitmap resizeBitmap = TransformationUtils.centerCrop(pool, filterBitmap, outWidth, outHeight);
        // The intermediate is recycled only when centerCrop returned a different bitmap, so the returned
        // bitmap is never recycled here.
        if (filterBitmap != resizeBitmap) {
            filterBitmap.recycle();
        }

        return resizeBitmap;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key string is the class name followed by "_1_7" for type 1 and level 7, encoded with
        // Glide's CHARSET. It must stay in step with equals and hashCode, or disk and memory
        // caches disagree.
        messageDigest.update((FilterTransformation.class.getName() + "_" + filterType + "_" + filterLevel).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FilterTransformation)) {
            return false;
        }
        FilterTransformation other = (FilterTransformation) o;
        return filterType == other.filterType && filterLevel == other.filterLevel;
    }

    @Override
    public int hashCode() {
        return (FilterTransformation.class.getName().hashCode() * 31 + filterType) * 31 + filterLevel;
    }
}
