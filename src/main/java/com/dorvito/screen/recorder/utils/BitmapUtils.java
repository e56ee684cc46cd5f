/*
 * Static helpers built on BitmapFactory, Canvas and raw pixel arrays. Size queries and sampled
 * decodes first decode only the header to learn the dimensions, then work out a power-of-two
 * inSampleSize before the real decode, so a large image is never loaded at full size. Saving
 * creates missing parent folders and reports failure as null instead of throwing. scaleRound and
 * blur return a new bitmap and only read from the source.
 */
package com.dorvito.screen.recorder.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.dorvito.screen.recorder.media.util.Size;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Decoding, sizing, saving and drawing of bitmaps.
 */
public class BitmapUtils {

    /** The image's size from its header; 0x0 when it can't be read. With rotate, EXIF 90/270 swaps it. */
    public static Size getImageSize(String path, boolean rotate) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A header-only decode allocates no pixels and decodeFile returns null, but outWidth and
        // outHeight are filled in; both are -1 when the file can't be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Clamps the -1 error value to 0, which gives the 0x0 size for unreadable files.
        int width = Math.max(options.outWidth, 0);
        int height = Math.max(options.outHeight, 0);
        // For example, a 4000x3000 photo with EXIF rotation 90 gives 3000x4000, while rotation 180
        // keeps 4000x3000 because 180 % 180 is 0.
        if (rotate && FileHelper.getImageRotation(path) % 180 != 0) {
            return new Size(height, width);
        }
        return new Size(width, height);
    }

    public static Size getImageSize(String path) {
        return getImageSize(path, true);
    }

    public static boolean isValidBitmap(String path) {
        // Left unrotated, because only whether both sides are positive matters here.
        Size size = getImageSize(path, false);
        return size.getWidth() > 0 && size.getHeight() > 0;
    }

    /** The MIME type that the image's header gives, e.g. "image/png", or null. */
    public static String getMimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    /** The file's name without its folders. */
    public static String getShortFileName(String path) {
        return new File(path).getName();
    }

    /** The power of two by which the image must shrink to fit in reqWidth x reqHeight. */
    public static int calculateInSampleSize(Size size, int reqWidth, int reqHeight) {
        int sample = 1;
        // A non-positive target means no shrinking.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        // Doubles only while the halved image still covers both targets, so the result never drops
        // below the requested size. For example, 4000x3000 to 1000x700: 2000x1500 fits, 1000x750
        // fits, 500x375 doesn't, so the result is 4.
        while (size.getWidth() / (sample * 2) >= reqWidth && size.getHeight() / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static int computeInSampleSize(Size size, int reqWidth, int reqHeight) {
        return calculateInSampleSize(size, reqWidth, reqHeight);
    }

    /** The power of two that brings width x height to at most maxPixels. */
    private static int sampleForPixels(int width, int height, int maxPixels) {
        int sample = 1;
        // The long product avoids int overflow on large images, and a maxPixels of 0 or less
        // leaves the sample at 1. For example, 4000x3000 with maxPixels 2,000,000: 2000x1500 is
        // 3,000,000 (too many), 1000x750 is 750,000 (fits), so the result is 4.
        while (maxPixels > 0 && (long) (width / sample) * (height / sample) > maxPixels) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Decodes the file at no more than about maxPixels pixels. */
    public static Bitmap decodeScaledBitmap(String path, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleForPixels(options.outWidth, options.outHeight, maxPixels);
        // The same options object is reused: the bounds from the header pass feed the sample, and
        // inJustDecodeBounds has to be cleared here or the second call would again return only
        // bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmap(FileDescriptor fd, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = sampleForPixels(options.outWidth, options.outHeight, maxPixels);
        // Same two-pass pattern as decodeScaledBitmap, with the descriptor read for both passes.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    public static Bitmap decodeSampledFileDescriptor(FileDescriptor fd, int maxPixels) {
        return decodeSampledBitmap(fd, maxPixels);
    }

    /** Writes the bitmap; returns the file's path, or null when writing failed. */
    public static String saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder still can't be made, the
            // FileOutputStream below fails and the method returns null.
            parent.mkdirs();
        }
        // try-with-resources closes the stream on both success and failure.
        try (OutputStream out = new FileOutputStream(file)) {
            // A false from compress gives null, the same as an exception does.
            return bitmap.compress(format, quality, out) ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            Logger.error("BitmapUtils", "save failed: " + e);
            return null;
        }
    }

    public static String saveBitmap(File file, Bitmap bitmap) {
        // PNG is lossless, so compress ignores the quality of 100 for it.
        return saveBitmap(file, bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    public static String saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        return saveBitmap(file, bitmap, format, quality);
    }

    public static String saveToFile(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        return saveBitmap(file, bitmap, format, quality);
    }

    /** The bitmap scaled to width x height with corners rounded by radius. */
    public static Bitmap scaleRound(Bitmap source, int width, int height, float radius) {
        // Scaled with filtering first, so the shader below maps one bitmap pixel onto one output
        // pixel.
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP repeats edge pixels beyond the bitmap's bounds; drawing a rounded rectangle with
        // this shader is what cuts off the corners, leaving them transparent in the ARGB_8888
        // output.
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return out;
    }

    /** A box blur of the given radius (horizontal then vertical pass) into a new bitmap. */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Uses four bytes per pixel, so a 1000x1000 bitmap needs two 4 MB arrays, this one and
        // tmp.
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Horizontal pass: each row is a line of w pixels one apart, and rows are w apart in the
        // array.
        boxPass(pixels, tmp, w, h, radius, 1, w);
        // Vertical pass, written back into pixels: each column is a line of h pixels w apart, and
        // columns are one apart.
        boxPass(tmp, pixels, h, w, radius, w, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Averages each line of len pixels (step apart; lines lineStep apart) over +-radius. */
    private static void boxPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is cut off at the ends of the line, so edge pixels average fewer
                // neighbours instead of reading past the line. For example, radius 2 at i = 0
                // averages k = 0..2, which is three pixels.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    // The unsigned shift keeps alpha in 0..255, where >> would carry the sign bit
                    // in.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Integer division truncates each channel's average, and each channel is averaged
                // on its own without premultiplying by alpha.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
