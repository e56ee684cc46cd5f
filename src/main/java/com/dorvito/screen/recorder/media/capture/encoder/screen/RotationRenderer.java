/*
 * Draws the captured screen texture through a DrawingSurface and applies several optional effects.
 * It rotates the picture to match the device orientation, switches between a grayscale filter and
 * a plain OES filter, and draws two optional overlays: a BackgroundRenderer fed by a
 * TimedItemQueue and a DecorationDrawer fed by an ItemTimeline. setOrientation only records the
 * wanted rotation. updateMatrix runs at the start of each onFrameAvailable and rebuilds the
 * transform only when the wanted rotation differs from the applied one, so a change takes effect
 * on the next frame. Overlays are sized to the dimensions given at construction and are released
 * whenever they are replaced.
 */
package com.dorvito.screen.recorder.media.capture.encoder.screen;

import android.content.res.Configuration;
import android.opengl.Matrix;

import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.overlay.drawer.DecorationDrawer;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.encoder.timing.render.BackgroundRenderer;
import com.dorvito.screen.recorder.media.gl.DrawingSurface;
import com.dorvito.screen.recorder.media.filter.FilterHost;
import com.dorvito.screen.recorder.media.filter.GlRenderer;
import com.dorvito.screen.recorder.media.filter.MonochromeFilter;
import com.dorvito.screen.recorder.media.filter.OesIndexedFilter;

class RotationRenderer extends DrawingSurface {

    private BackgroundRenderer textureOverlay;
    private DecorationDrawer bitmapOverlay;
    private int viewWidth, viewHeight;

    /**
     * The previous drawer is released before it is replaced; passing null just removes the
     * decoration overlay.
     */
    public void setBitmapPool(ItemTimeline source) {
        if (bitmapOverlay != null) {
            bitmapOverlay.release();
            bitmapOverlay = null;
        }
        if (source != null) {
            bitmapOverlay = new DecorationDrawer(source);
            bitmapOverlay.onSizeChanged(viewWidth, viewHeight);
        }
    }

    /**
     * Same replace-and-release rule as setBitmapPool, for the texture overlay.
     */
    public void setTextureOverlay(TimedItemQueue overlaySource) {
        if (textureOverlay != null) {
            textureOverlay.release();
            textureOverlay = null;
        }
        if (overlaySource != null) {
            textureOverlay = new BackgroundRenderer(overlaySource);
            textureOverlay.setSize(viewWidth, viewHeight);
        }
    }


    /**
     * Keeps the current filter when it already matches the request and otherwise swaps it. Turning
     * grayscale on uses a MonochromeFilter; turning it off keeps any non-monochrome filter or
     * creates an OesIndexedFilter. Nothing happens while getFilterHost returns null.
     */
    public void setGrayscale(boolean gray) {
        FilterHost filterHost = getFilterHost();
        if (filterHost != null) {
            GlRenderer oldFilter = filterHost.getFilter();
            GlRenderer filter;
            if (gray) {
                if (oldFilter != null && oldFilter instanceof MonochromeFilter) {
                    filter = oldFilter;
                } else {
                    filter = new MonochromeFilter();
                }
            } else {
                if (oldFilter != null && !(oldFilter instanceof MonochromeFilter)) {
                    filter = oldFilter;
                } else {
                    filter = new OesIndexedFilter();
                }
            }
            filterHost.setFilter(filter);
        }
    }

    public enum Rotation {
        NOROTATE,
        LANDSCAPE,
        VERTICAL,
        UPSIDEDOWN_LANDSCAPE,
        UPSIDEDOWN_VERTICAL
    }

    private Rotation requestedRotation = Rotation.NOROTATE;
    private Rotation appliedRotation = Rotation.NOROTATE;
    private float aspectScale = 1;
    private final float[] rotationMatrix = new float[16];

    /**
     * The view size is stored before the overlay setters run, because they size new overlays from
     * it.
     */
    RotationRenderer(int width, int height) {
        super(new OesIndexedFilter());
        this.viewWidth = width;
        this.viewHeight = height;
        onSizeChanged(width, height);
        int max = Math.max(width, height);
        int min = Math.min(width, height);
        // Square of the long-to-short side ratio; for example, 1920x1080 gives about 3.16. The
        // rotated branches use it to stretch one axis.
        aspectScale = max * max / (min * min * 1f);
        setFlipY(true);
    }

    /**
     * Rotation is needed only when the view and the device disagree: a landscape view in portrait
     * gets VERTICAL, and a portrait view in landscape gets LANDSCAPE. Every other case, including
     * a square view, resets to NOROTATE.
     */
    public void setOrientation(int orientation) {
        if(viewWidth > viewHeight) {
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                requestedRotation = Rotation.VERTICAL;
                return;
            }
        } else if(viewWidth < viewHeight) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestedRotation = Rotation.LANDSCAPE;
                return;
            }
        }
        requestedRotation = Rotation.NOROTATE;
    }

    public void updateMatrix() {
        if (appliedRotation != requestedRotation) {
            appliedRotation = requestedRotation;
            // Starting from identity keeps an earlier rotation from compounding with the new one.
            Matrix.setIdentityM(rotationMatrix, 0);
            switch (appliedRotation) {
                case VERTICAL:
                    Matrix.rotateM(rotationMatrix, 0, 90, 0, 0, 1);
                    Matrix.scaleM(rotationMatrix, 0, aspectScale, 1, 1);
                    break;
                case LANDSCAPE:
                    Matrix.rotateM(rotationMatrix, 0, -90, 0, 0, 1);
                    Matrix.scaleM(rotationMatrix, 0, 1, aspectScale, 1);
                    break;
                case UPSIDEDOWN_LANDSCAPE:
                    // A half turn keeps the aspect ratio, so no scaling follows.
                    Matrix.rotateM(rotationMatrix, 0, -180, 0, 0, 1);
                    break;
                case UPSIDEDOWN_VERTICAL:
                    Matrix.rotateM(rotationMatrix, 0, 90, 0, 0, 1);
                    Matrix.scaleM(rotationMatrix, 0, aspectScale, 1, 1);
                    break;
                case NOROTATE:
                default:
                    break;
            }
            applyTransform(rotationMatrix, 0);
        }
    }

    @Override
    public void onFrameAvailable(long presentationTimeUs) {
        updateMatrix();
        if (isReady() && textureOverlay != null) {
            textureOverlay.draw(0l);
        }
    }

    @Override
    public void onOverlayFrame(long presentationTimeUs) {
        if (bitmapOverlay != null) {
            // Decorations are drawn at the frame's presentation time, so each frame shows the
            // items active at that moment.
            bitmapOverlay.draw(presentationTimeUs);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void release() {
        if (bitmapOverlay != null) {
            bitmapOverlay.release();
            bitmapOverlay = null;
        }
        if (textureOverlay != null) {
            textureOverlay.release();
            textureOverlay = null;
        }
    }
}
