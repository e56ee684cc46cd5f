/*
 * Draws the timed background that is due at a presentation time as a full-screen textured quad,
 * alpha-blended over what is already drawn. draw polls the TimedItemQueue, gets a BackgroundTarget
 * for the item from a cache or from BackgroundTargetSelector, has the target render a texture at
 * the current size, and then draws that texture. Afterwards, recycle either releases the target or
 * caches it for the same item. setSize must run before draw because it is what creates the
 * renderer. draw returns 0 when drawn, -1 for a done item, -2 when nothing is due and -3 on
 * failure.
 */
package com.dorvito.screen.recorder.media.encoder.timing.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItemQueue;
import com.dorvito.screen.recorder.media.background.target.BackgroundTarget;
import com.dorvito.screen.recorder.media.background.target.BackgroundTargetSelector;
import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.filter.GlRenderer;
import com.dorvito.screen.recorder.media.gl.filter.TextureRenderer;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class BackgroundRenderer {


    /**
     * Four vertices in triangle-strip order covering the whole -1..1 clip space, with 3 floats
     * each.
     */
    private static final float[] VERTEX_COORDS = new float[]{
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f
    };
    /**
     * Static, so all instances share the same buffer.
     */
    private static FloatBuffer vertexBuffer =
            BufferUtils.createFloatBuffer(VERTEX_COORDS);
    /**
     * Texture v is 1 at the bottom vertices and 0 at the top, so the texture is mapped upside down
     * relative to GL's bottom-left texture origin. The buffer is static, so setFlipped affects
     * every instance.
     */
    private static final float[] TEXTURE_COORDS = new float[]{
            0f,1f,
            1f,1f,
            0f,0f,
            1f,0f
    };
    private static final FloatBuffer textureBuffer =
            BufferUtils.createFloatBuffer(TEXTURE_COORDS);
    private TimedItemQueue source;
    /**
     * Both matrices are set to identity in the constructor and are not changed here.
     */
    private float[] projectionMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    /**
     * Stays 0x0 until setSize.
     */
    private Size size = new Size(0, 0);
    private final TargetCache
            targetCache = new TargetCache();
    private GlRenderer renderer =
            new TextureRenderer();

    /**
     * Targets are keyed by the TimedItem object itself, since TimedItem does not override equals
     * or hashCode. acquire removes the entry, so the caller owns the target until it is stored
     * back or released. All methods synchronize on the cache.
     */
    private class TargetCache {
        private final Map<TimedItem,BackgroundTarget>
                targets = new HashMap<TimedItem, BackgroundTarget>();

        synchronized BackgroundTarget acquire(final TimedItem timedBackground) {
            BackgroundTarget target = targets.remove(timedBackground);
            if (target == null) {
                // The selector may return null, which draw reports as -3.
                target = BackgroundTargetSelector.select(timedBackground);
            }
            return target;
        }

        synchronized void store(TimedItem timedItem, BackgroundTarget target) {
            targets.put(timedItem, target);
        }

        synchronized void releaseAll() {
            for (Map.Entry<TimedItem, BackgroundTarget> entry : targets.entrySet()) {
                BackgroundTarget target = entry.getValue();
                if (target == null) {
                    continue;
                }
                target.release();
            }
            targets.clear();
        }
    }

    public BackgroundRenderer(TimedItemQueue source) {
        this.source = source;
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * Rejects non-positive sizes, then releases the renderer and every cached target before
     * recreating the renderer, so targets built for an old size are not reused.
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        release();
        size.setWidth(width);
        size.setHeight(height);
        renderer.create();
    }

    public void setFlipped(boolean flipped) {
        BufferUtils.setFlipY(textureBuffer, flipped);
    }

    /**
     * Creates the new renderer before swapping it in; the old one is released first.
     */
    private void setRenderer(GlRenderer renderer) {
        this.renderer.release();
        renderer.create();
        this.renderer = renderer;
    }

    public int draw(long presentationTimeUS) {
        TimedItem timedItem = source.pollDue(presentationTimeUS);
        if (timedItem == null) {
            return -2;
        }
        // A done item is not drawn, but it stays in the queue because pollDue only removes expired
        // items.
        if (timedItem.done) {
            return -1;
        }
        if (!(renderer instanceof TextureRenderer)) {
            setRenderer(new TextureRenderer());
        }
        BackgroundTarget target = targetCache.acquire(timedItem);
        if (target == null) {
            Logger.w("bgd", "No BackgroundTarget found");
            return -3;
        }
        // Both failure paths still recycle the target so it is either released or kept, not lost.
        if (!target.draw(size)) {
            Logger.w("bgd", "Background elgSetup failed");
            recycle(presentationTimeUS, timedItem, target);
            return -3;
        }
        if (target.getTextureId() <= 0) {
            Logger.w("bgd", "Texture id <= 0");
            recycle(presentationTimeUS, timedItem, target);
            return -3;
        }
        // Blending is enabled only around this draw so the background's alpha composes over
        // existing pixels, and it is disabled again so later drawing is unaffected.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // 12 vertex floats make 4 vertices of 3 components each; 8 texture floats give 2 per
        // vertex.
        renderer.draw(target.getTextureId(),
                vertexBuffer, 12,
                3, 4,
                textureBuffer, 8,
                projectionMatrix, textureMatrix, null, presentationTimeUS);
        GLES20.glDisable(GLES20.GL_BLEND);
        recycle(presentationTimeUS, timedItem, target);
        return 0;
    }

    /**
     * Frees the renderer and all cached targets; draw needs setSize again to recreate the
     * renderer.
     */
    public void release() {
        //release renderer
        renderer.release();
        //release targets
        targetCache.releaseAll();
    }

    // Releases the target once it reports true for this time, otherwise keeps it cached for reuse
    private void recycle(long presentationTimeUs, TimedItem timedItem,
                         BackgroundTarget target) {
        if (target.isActiveAt(presentationTimeUs)) {
            target.release();
        } else {
            targetCache.store(timedItem, target);
        }
    }
}
