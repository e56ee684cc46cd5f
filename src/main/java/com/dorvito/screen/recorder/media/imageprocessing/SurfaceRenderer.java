/*
 * Renders each source frame onto the encoder surface through a DrawingSurface driven by an
 * OesIndexedFilter. Crop, rotation and scale type go to the filter host and init() before any
 * frame is drawn. Each optional background, filter or decoration drawer is built from its timeline
 * or queue and sized to the output. On each frame, onFrameAvailable draws backgrounds and then the
 * filter for that time, and onOverlayFrame draws decorations. Every setter releases the drawer it
 * replaces, and release() uses those setters to free all of them before the surface.
 */
package com.dorvito.screen.recorder.media.imageprocessing;

import android.graphics.RectF;

import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.encoder.timing.render.BackgroundRenderer;
import com.dorvito.screen.recorder.media.filter.OesIndexedFilter;
import com.dorvito.screen.recorder.media.filter.render.FilterRenderer;
import com.dorvito.screen.recorder.media.filter.FilterTimeline;
import com.dorvito.screen.recorder.media.gl.DrawingSurface;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.overlay.drawer.DecorationDrawer;
import com.dorvito.screen.recorder.media.util.ScaleUtil;

/**
 * Draws each source frame (sent to getSurface()) into the encoder's surface: cropped, rotated,
 * fitted by the scale type, then the timed backgrounds, the filter of the moment and the
 * decorations. Needs the encoder's GL context current on the calling thread (FrameWriter.open).
 */
class SurfaceRenderer extends DrawingSurface {
    /**
     * Output sizes are the encoder's frame size and are given to every drawer created later; input
     * sizes are the source frame size, used to turn pixel crops into fractions.
     */
    private final int outputWidth;
    private final int outputHeight;
    private final int inputWidth;
    private final int inputHeight;
    private ScaleUtil.ScaleType scaleType = ScaleUtil.ScaleType.FIT_XY;
    private RectF crop;
    private boolean cropNormalized;
    private DecorationDrawer decorations;
    private BackgroundRenderer backgrounds;
    private FilterRenderer filters;

    SurfaceRenderer(int outputWidth, int outputHeight, int inputWidth, int inputHeight) {
        super(new OesIndexedFilter());
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
        // Order matters: the output size is set first, then GL objects are made by initialize(),
        // and only then is the full-frame layout applied.
        onSizeChanged(outputWidth, outputHeight);
        initialize();
        updateLayout();
    }

    /**
     * Each of the three setters releases the drawer it replaces before building the new one, so a
     * GL object is never left behind; null only removes the current drawer.
     */
    void setAdsProvider(ItemTimeline timeline) {
        if (decorations != null) {
            decorations.release();
            decorations = null;
        }
        if (timeline != null) {
            decorations = new DecorationDrawer(timeline);
            decorations.onSizeChanged(outputWidth, outputHeight);
        }
    }

    void setWatermarkFilter(TimedItemQueue queue) {
        if (backgrounds != null) {
            backgrounds.release();
            backgrounds = null;
        }
        if (queue != null) {
            backgrounds = new BackgroundRenderer(queue);
            backgrounds.setSize(outputWidth, outputHeight);
        }
    }

    void setWatermarkProcessor(FilterTimeline timeline) {
        if (filters != null) {
            filters.release();
            filters = null;
        }
        if (timeline != null) {
            filters = new FilterRenderer(timeline);
            filters.setSize(outputWidth, outputHeight);
        }
    }

    void setScaleType(ScaleUtil.ScaleType scaleType) {
        // Null falls back to FIT_XY, and the layout is rebuilt at once with the new type.
        this.scaleType = scaleType != null ? scaleType : ScaleUtil.ScaleType.FIT_XY;
        updateLayout();
    }

    /** Turns the picture by degrees (0, 90, 180 or 270). */
    void setRotation(int degrees) {
        // At 0 no call is made. Any other angle is passed negated, so 90 becomes rotate(-90).
        if (degrees != 0) {
            getFilterHost().rotate(-degrees);
        }
    }

    /**
     * Keeps only crop of the source; with normalized the rect is in fractions of the source
     * size, else in source pixels. Null or empty keeps the whole picture.
     */
    void setCrop(RectF crop, boolean normalized) {
        // A rect with zero or negative width or height counts as no crop, so updateLayout uses the
        // whole frame.
        this.crop = crop != null && crop.width() > 0 && crop.height() > 0 ? crop : null;
        this.cropNormalized = normalized;
        updateLayout();
    }

    private void updateLayout() {
        // Crop edges are kept as fractions of the source, from (0,0,1,1) for the full frame; w and
        // h are the size of the kept area in source pixels.
        float l = 0, t = 0, r = 1, b = 1;
        int w = inputWidth;
        int h = inputHeight;
        if (crop != null) {
            // Pixel crops are scaled to fractions. For a 1920x1080 source and crop (0,0,960,540):
            // l=0, t=0, r=0.5, b=0.5, then w=round(0.5*1920)=960 and h=540. Normalized crops are
            // used as given.
            float sx = cropNormalized ? 1f : 1f / inputWidth;
            float sy = cropNormalized ? 1f : 1f / inputHeight;
            l = crop.left * sx;
            t = crop.top * sy;
            r = crop.right * sx;
            b = crop.bottom * sy;
            // Math.max keeps a very thin crop at 1 pixel or more, so init() is never handed a zero
            // size.
            w = Math.max(1, Math.round((r - l) * inputWidth));
            h = Math.max(1, Math.round((b - t) * inputHeight));
        }
        getFilterHost().setCrop(l, t, r, b);
        // init() is given the cropped content size, so the scale type fits the cropped area, not
        // the whole source, into the output.
        init(w, h, scaleType);
    }

    void renderFrame(long timeUs) {
        // Goes through DrawingSurface.drawFrame, which calls back onFrameAvailable and
        // onOverlayFrame below with the same time.
        drawFrame(timeUs);
    }

    @Override
    public void onFrameAvailable(long presentationTimeUs) {
        // Backgrounds are drawn before the filter of the moment; both steps are skipped when their
        // drawer is unset.
        if (backgrounds != null) {
            backgrounds.draw(presentationTimeUs);
        }
        if (filters != null) {
            filters.renderFrame(presentationTimeUs);
        }
    }

    @Override
    public void onOverlayFrame(long presentationTimeUs) {
        if (decorations != null) {
            decorations.draw(presentationTimeUs);
        }
    }

    @Override
    public void release() {
        // Passing null to each setter releases the drawer it holds; the surface itself is released
        // last.
        setAdsProvider(null);
        setWatermarkFilter(null);
        setWatermarkProcessor(null);
        releaseSurface();
    }
}
