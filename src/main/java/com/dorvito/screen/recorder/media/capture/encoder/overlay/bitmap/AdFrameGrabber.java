/*
 * Plays a video clip as a recurring insert on a fixed cycle. Starting at videoStartUs, each cycle
 * shows the clip for its full duration and then skips for adIntervalUs. A caller first passes each
 * recording timestamp to shouldSkipFrame, which stores that time and tracks when the current
 * showing began. When it returns false, grabFrame reads the clip frame at the offset since that
 * start and stamps the optional overlay bitmap onto its top-left corner. Either call lazily opens
 * the clip grabber, which also supplies the clip duration, and release frees the grabber together
 * with the overlay bitmap.
 */
package com.dorvito.screen.recorder.media.capture.encoder.overlay.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaFormat;

import com.dorvito.screen.recorder.media.VideoFrameGrabber;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.MediaFormatUtils;
import com.dorvito.screen.recorder.media.util.MediaTrackUtil;

import java.io.IOException;
import java.util.Locale;

// not thread safe
public class AdFrameGrabber  {
    private VideoFrameGrabber frameGrabber;
    private Bitmap overlayBitmap;
    private RectF overlayRect;
    private String sourcePath;
    private long grabTimeUs = 0;
    private long videoTimeUs = 0;
    private int width, height;
    private long adDurationUs = 0;
    private long adIntervalUs = 0;
    private long adStartUs = -1;
    private long videoStartUs;

    public AdFrameGrabber(int width, int height, String path, long videoStart, long interval) {
        this.width = width;
        this.height = height;
        this.sourcePath = path;
        this.adIntervalUs = interval;
        this.videoStartUs = videoStart;
        this.overlayRect = createOverlayRect(width, height);
    }

    public Bitmap grabFrame() {
        ensureGrabber();
        // Offset into the clip, clamped to the range 0 to adDurationUs; for example, video time
        // 12.5 s with the showing started at 12 s gives 500000 µs.
        grabTimeUs = Math.max(0, Math.min(videoTimeUs - adStartUs, adDurationUs));
        Bitmap bm = frameGrabber.getThumbnailBitmapAt(grabTimeUs, true);
        Logger.log("vdds", "grabber a bitmap = " + bm + ", time stamp = " + grabTimeUs + ", video stamp = " + videoTimeUs);
        return drawOverlay(bm);
    }

    /**
     * Integer division sets the margin before it becomes a float; at 1280x720 the rect spans 36,36
     * to 164,122.4.
     */
    private RectF createOverlayRect(int width, int height) {
        float margin = height / 20;
        float dstWidth = width * 0.1f;
        float dstHeight = height * 0.12f;
        return new RectF(margin, margin,
                dstWidth + margin, dstHeight + margin);
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    private Bitmap drawOverlay(Bitmap bm) {
        // Canvas cannot draw into an immutable bitmap, so such frames, and frames without a usable
        // overlay, come back unchanged.
        if (bm != null && bm.isMutable() && overlayBitmap != null && !overlayBitmap.isRecycled()) {
            Canvas canvas = new Canvas(bm);
            // A null source rect scales the whole overlay into overlayRect.
            canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
        }
        return bm;
    }

    /**
     * Returns true when the frame at t falls outside a showing of the clip; it must run before
     * grabFrame for the same frame, because grabFrame reads the videoTimeUs and adStartUs set
     * here.
     */
    public boolean shouldSkipFrame(long t) {
        ensureGrabber();
        videoTimeUs = t;
        // adDurationUs stays 0 when opening the clip threw, so every frame is skipped.
        if (adDurationUs <= 0) {
            return true;
        }
        if (adDurationUs + adIntervalUs <= 0) {
            return true;
        }
        if (videoTimeUs - videoStartUs < 0) {
            return true;
        }
        // Position within the current cycle; for example, start 0, duration 5 s and interval 10 s
        // give a 15 s cycle, so t = 17 s leaves 2 s (shown) and t = 22 s leaves 7 s (skipped).
        long left = (videoTimeUs - videoStartUs) % (adDurationUs + adIntervalUs);
        Logger.log("vdds", String.format(Locale.getDefault(), "video time = %d, video start = %d, ad duration = %d, ad interval = %d, left = %d", videoTimeUs, videoStartUs, adDurationUs, adIntervalUs, left));
        if (left <= adDurationUs) {
            if (adStartUs < 0) {
                adStartUs = videoTimeUs;
            }
            // If the recorded start is more than one clip length old, it is realigned to this
            // cycle's start, videoTimeUs minus left.
            if (videoTimeUs - adStartUs > adDurationUs) {
                adStartUs = videoTimeUs - left;
            }
            return false;
        } else {
            // Cleared so the next showing records a fresh start time.
            adStartUs = -1;
        }
        return true;
    }

    /**
     * Frame length in µs from the source track's frame rate, for example 30 fps gives 33333;
     * returns -1 when the rate is missing or not positive.
     */
    public long getFrameDurationUs() {
        MediaFormat[] formats = MediaTrackUtil.getTrackFormats(sourcePath);
        MediaFormat videoFormat = formats[1];
        int time = -1;
        if (videoFormat != null) {
            int frameRate = MediaFormatUtils.getInteger(videoFormat, MediaFormat.KEY_FRAME_RATE, -1);
            if (frameRate > 0) {
                time = 1000000 / frameRate;
            }
        }
        return time;
    }

    private void ensureGrabber() {
        if (frameGrabber == null) {
            frameGrabber = new VideoFrameGrabber();
            try {
                frameGrabber.setGrabSize(width, height);
                frameGrabber.setPath(sourcePath);
                adDurationUs = frameGrabber.getDuration();
                Logger.log("vdds", "grabber ready, duration = " + adDurationUs);
            } catch (IOException e) {
            }
        }
    }

    /**
     * The overlay bitmap handed in through setOverlayBitmap is recycled here, so callers must not
     * reuse it after release.
     */
    public void release() {
        if (frameGrabber != null) {
            frameGrabber.releaseThumbGrabber();
            frameGrabber = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }
    }
}
