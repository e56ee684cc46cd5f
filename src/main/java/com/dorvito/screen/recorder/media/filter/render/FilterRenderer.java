/*
 * Draws the filter active at a frame time over a full-screen quad. Each renderFrame asks the
 * timeline for a config and rebuilds the GlRenderer when needed. It then borrows that config's
 * texture target from TextureCache, uploads it at the current size, draws with alpha blending and
 * returns the target to the cache. size starts at 0x0 until setSize is called. release frees the
 * current filter and every cached target.
 */
package com.dorvito.screen.recorder.media.filter.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.filter.FadeFilter;
import com.dorvito.screen.recorder.media.filter.GlRenderer;
import com.dorvito.screen.recorder.media.filter.HexagonMosaicFilter;
import com.dorvito.screen.recorder.media.filter.FilterTimeline;
import com.dorvito.screen.recorder.media.filter.config.FilterConfig;
import com.dorvito.screen.recorder.media.filter.render.target.BitmapTexture;
import com.dorvito.screen.recorder.media.filter.render.target.TextureTarget;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class FilterRenderer {
    /**
     * Four vertices of three floats each, in the order bottom-left, bottom-right, top-left,
     * top-right. textureBuffer lists its corners in the same order.
     */
    private static final float[] VERTEX_COORDS = new float[]{-1.0f, -1.0f, 0.0f, 1.0f,
            -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f};
    private final TextureCache targetCache = new TextureCache();
    /**
     * Target drawn in the last frame; the same object is also stored back in targetCache.
     * Releasing it on a frame with no filter clears its texture and upload flag, so a later upload
     * creates a fresh texture.
     */
    TextureTarget target = null;
    private FilterTimeline timeline;
    private float[] viewMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    private GlRenderer currentFilter;
    /**
     * Type and duration of the filter last built. Each frame compares against them to decide
     * whether currentFilter is rebuilt.
     */
    private Object currentType;
    private long currentDuration;
    private static FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(VERTEX_COORDS);
    /**
     * v is flipped against the vertices: the bottom-left vertex (-1,-1) takes (0,1), and the
     * top-left vertex takes (0,0).
     */
    private static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,};
    private static final FloatBuffer textureBuffer = BufferUtils.createFloatBuffer(TEXTURE_COORDS);
    private Size size;

    public FilterRenderer(FilterTimeline timeline) {
        size = new Size(0, 0);
        this.timeline = timeline;
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        this.size.setWidth(width);
        this.size.setHeight(height);
    }

    /**
     * The old filter is released before the new one is created, so the two are never both live.
     */
    private void switchFilter(GlRenderer renderer) {
        if (currentFilter != null) {
            currentFilter.release();
        }
        renderer.create();
        currentFilter = renderer;
    }

    /**
     * Returns -2 when no filter is active or its source or range is missing, -3 when no target is
     * obtained, and 0 after drawing.
     */
    public int renderFrame(long timeInFrame) {
        FilterConfig filter = timeline.getFilterAt(timeInFrame);

        if (filter == null || filter.source == null || filter.timeRange == null) {
            if (target != null) {
                target.release();
                target = null;
            }
            return -2;
        }

        // start a localFilter by type
        long duration = (Long) filter.timeRange.second - (Long) filter.timeRange.first;
        // A filter is rebuilt when its class, the config type or the duration changes.
        boolean changed = duration != currentDuration
                || (filter.type == null ? currentType != null : !filter.type.equals(currentType));
        // A range of (1000, 4000) gives a duration of 3000. A later frame with the same type and
        // duration keeps the built filter. Any type name other than the two checked falls back to
        // a default FadeFilter.
        if ("TransparencyChangeFilter".equals(filter.type)) {
            if (changed || !(currentFilter instanceof FadeFilter)) {
                switchFilter(new FadeFilter(duration, true));
            }
        } else if ("MosaicFilter".equals(filter.type)) {
            if (changed || !(currentFilter instanceof HexagonMosaicFilter)) {
                switchFilter(new HexagonMosaicFilter(duration));
            }
        } else {
            if (changed || !(currentFilter instanceof FadeFilter)) {
                switchFilter(new FadeFilter());
            }
        }
        currentType = filter.type;
        currentDuration = duration;

        target = targetCache.take(filter);
        if (target != null) {
            target.upload(size);
        } else {
            Logger.error("csd", "No BackgroundTarget found");
            return -3;
        }

        // Blending with source alpha is switched on only around the draw and switched off right
        // after, so it does not carry into other GL work.
        GLES20.glEnable(3042);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The counts match the buffers: 12 vertex floats forming 4 vertices of 3 floats each, and
        // 8 texture floats.
        currentFilter.draw(target.getTextureId(), vertexBuffer, 12, 3, 4, textureBuffer, 8,
                viewMatrix, textureMatrix, null, timeInFrame);

        GLES20.glDisable(3042);

        targetCache.store(filter, target);
        return 0;
    }

    public void release() {
        if (currentFilter != null) {
            currentFilter.release();
        }
        targetCache.releaseAll();
    }

    /**
     * Keyed by FilterConfig, which defines no equals or hashCode, so entries match by object
     * identity. take removes the entry while the frame uses it, and store puts it back. Each
     * method locks the cache.
     */
    private class TextureCache {
        private final Map<FilterConfig, TextureTarget> cache = new HashMap<>();

        synchronized TextureTarget take(FilterConfig src) {
            TextureTarget inst = cache.remove(src);
            if (inst == null) {
                inst = new BitmapTexture();
                inst.setConfig(src);
            }
            return inst;
        }

        synchronized void store(FilterConfig src, TextureTarget inst) {
            cache.put(src, inst);
        }

        synchronized void releaseAll() {
            for (Map.Entry<FilterConfig, TextureTarget> entry : cache.entrySet()) {
                TextureTarget inst = entry.getValue();
                if (inst != null) {
                    inst.release();
                }
            }
            cache.clear();
        }
    }
}
