/*
 * Turns local files, app drawable resources and http(s) images into Bitmaps small enough for video
 * overlays. File decoding reads the bounds first and then decodes with the power-of-two subsample
 * that sampleSize picks against a pixel budget and side limits. Network images are decoded whole
 * and then scaled down. Undecodable input gives null rather than an exception.
 */
package com.dorvito.screen.recorder.media.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvito.screen.recorder.media.MediaInitializer;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes images for the video overlays, subsampled so they stay within a pixel budget.
 */
public class BitmapLoader {
    private static final String TAG = "BitmapLoader";

    public static Bitmap copy(Bitmap bitmap, boolean mutable) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // A bitmap that reports no config is copied as ARGB_8888 rather than with a null config.
        return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, mutable);
    }

    /**
     * Decodes the file at path with at most maxPixels pixels.
     */
    public static Bitmap decodeBitmap(String path, int maxPixels) {
        return decodeFile(path, maxPixels, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Decodes the file at path with at most maxPixels pixels and each side at most maxWidth /
     * maxHeight. Null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int maxPixels, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // The first pass only fills outWidth and outHeight; sizes of zero or below mean the file
        // is missing or not an image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxPixels, maxWidth, maxHeight);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * The natural size of a drawable resource of the app.
     */
    public static Size getResourceSize(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(MediaInitializer.getAppContext().getResources(), resId, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            // Drawables that are not bitmaps, such as vector drawables, give no bounds, so their
            // intrinsic size is used, floored at 1 because drawables without one report -1.
            android.graphics.drawable.Drawable d = MediaInitializer.getAppContext().getResources().getDrawable(resId);
            return new Size(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1));
        }
        return new Size(opts.outWidth, opts.outHeight);
    }

    /**
     * Loads an image from a local path or an http(s) address, fitted within width x height.
     * category names the content in the log when it fails.
     */
    public static Bitmap load(String url, String category, int width, int height) {
        if (url == null) {
            return null;
        }
        // Anything without an http or https prefix is treated as a file path, with width times
        // height as its pixel budget and width and height as side limits.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return decodeFile(url, width * height, width, height);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            Bitmap full = BitmapFactory.decodeStream(in);
            in.close();
            if (full == null) {
                return null;
            }
            // The scale only shrinks: a 2000x1000 image fitted into 500x500 gets min(0.25, 0.5) =
            // 0.25 and becomes 500x250, while a smaller image is returned as decoded.
            float scale = Math.min(1f, Math.min(width * 1f / full.getWidth(), height * 1f / full.getHeight()));
            if (scale >= 1f) {
                return full;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(full, Math.max(1, (int) (full.getWidth() * scale)),
                    Math.max(1, (int) (full.getHeight() * scale)), true);
            // The full-size bitmap is recycled once the scaled copy exists, freeing its pixels at
            // once.
            full.recycle();
            return scaled;
        } catch (Exception e) {
            Logger.w(TAG, "load " + category + " image failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static int sampleSize(int w, int h, int maxPixels, int maxWidth, int maxHeight) {
        int sample = 1;
        // Doubles the subsample until every limit holds: 4000x3000 with a 1000000-pixel budget
        // fails at 1 (12M) and 2 (3M) and stops at 4 (1000x750). A budget of 0 or below disables
        // the pixel limit, and the long cast keeps the product from overflowing.
        while ((maxPixels > 0 && (long) (w / sample) * (h / sample) > maxPixels)
                || w / sample > maxWidth || h / sample > maxHeight) {
            sample *= 2;
        }
        return sample;
    }
}
