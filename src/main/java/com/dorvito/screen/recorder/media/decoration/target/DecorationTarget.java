/*
 * Moves one overlay decoration through four stages on a GL thread: create a texture, fill it
 * through the subclass drawTexture, compute a screen quad, and build a rotation matrix.
 * drawDecoration runs whichever stages are still pending and returns true only once all four are
 * done, so it can be called repeatedly until it succeeds. The quad, texture id and matrix are then
 * read through getters, which throw until config is set and drawDecoration has run on the calling
 * thread. Subclasses pick the content source and may override the pending checks to redraw on
 * every call.
 */
package com.dorvito.screen.recorder.media.decoration.target;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.encoder.CoordinateMapper;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.media.util.FlagThreadLocal;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.RangeUtil;
import com.dorvito.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;

/**
 * Templet method class for decoration component initialization and maintenance
 */
public abstract class DecorationTarget<T> {

    /**
     * These flags are ThreadLocal, so progress recorded on one thread is invisible to calls from
     * another.
     */
    private final ThreadLocal<Boolean> setupDone = new FlagThreadLocal();
    private final ThreadLocal<Boolean> drawDone = new FlagThreadLocal();
    private final ThreadLocal<Boolean> layoutDone = new FlagThreadLocal();
    private final ThreadLocal<Boolean> renderDone = new FlagThreadLocal();

    /**
     * Set after every drawDecoration call, even an unfinished one; the getters require it.
     */
    private final ThreadLocal<Boolean> initDone = new FlagThreadLocal();


    /**
     * -12345 means no texture; releaseResources deletes only other ids.
     */
    private int textureId = -12345;
    /**
     * Default quad until updateVertices replaces it.
     */
    private float[] vertexCoords = {0.7f, 0.9f, 0,
            0.7f, 0.8f, 0,
            0.9f, 0.8f, 0,
            0.9f, 0.9f, 0};

    private final float[] transformMatrix = new float[16];
    private FloatBuffer vertexBuffer; //copy from vertexCoords forcelly
    protected TimelineItem<T> config;

    protected long timestamp;

    public boolean isReady() {
        return config.isPlaceholder();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    DecorationTarget() {}

    abstract boolean drawTexture(int textureId, Size viewport);

    /**
     * Rejecting a null source lets every stage use config.source unchecked.
     */
    public void setConfig(TimelineItem<T> config) {
        if (config == null || config.source == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }

    /**
     * Return whether this scope finished
     *
     * @return finished or not
     */
    public final boolean drawDecoration(Size screenViewport, CoordinateMapper.CoordinatesF absCoord) {
        if (config == null) {
            throw new IllegalArgumentException("You should init DecorationTarget first");
        }
        // Setup first deletes any old texture and clears the draw flag, so old content is never
        // kept; a non-positive id leaves setup pending for the next call.
        if (isSetupPending()) {
            releaseResources(); //try clean first
            textureId = createTextureIds()[0];
            if (textureId > 0) {
                markSetupDone();
            }
        }
        // Draw waits for a texture; a false result from drawTexture keeps it pending for a retry
        // on the next call.
        if (setupDone.get() && isDrawPending()) {
            if (drawTexture(textureId, screenViewport))
                markDrawDone();
        }
        if (isLayoutPending()) {
            updateVertices(screenViewport, absCoord);
            markLayoutDone();
        }
        // Render follows layout because updateTransform reads the vertexCoords just written.
        if (isRenderPending()) {
            updateTransform();
            markRenderDone();
        }

        initDone.set(true);

        // E.g. setup is done but drawTexture returned false: this returns false although quad and
        // matrix are ready.
        return setupDone.get() && drawDone.get() &&
                layoutDone.get() && renderDone.get();
    }

    private void markSetupDone() {
        setupDone.set(true);
    }

    private void markDrawDone() {
        drawDone.set(true);
    }

    private void markRenderDone() {
        renderDone.set(true);
    }

    private void markLayoutDone() {
        layoutDone.set(true);
    }


    boolean isRenderPending() {
        return !renderDone.get();
    }

    boolean isLayoutPending() {
        return !layoutDone.get();
    }

    boolean isSetupPending() {
        return !setupDone.get();
    }

    boolean isDrawPending() {
        return !drawDone.get();
    }

    int[] createTextureIds() {
        return new int[]{BufferUtils.createTexture(GLES20.GL_TEXTURE_2D)};
    }

    /**
     * This method must be called on CGL thread
     */
    public void reset() {
        // Layout and render flags stay set, so the old quad and matrix are kept after the next
        // setup.
        initDone.set(false);
        releaseResources();
    }

    /**
     * This method must be called on CGL thread
     */
    private void releaseResources() {
        setupDone.set(false);
        drawDone.set(false);
        if (textureId != -12345) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -12345;
        }
    }

    public FloatBuffer getVertexBuffer() {
        checkInitialized();
        return vertexBuffer;
    }

    public int getTextureId() {
        checkInitialized();
        return textureId;
    }

    /**
     * Returns the live array that updateTransform overwrites in place.
     */
    public float[] getTransformMatrix() {
        checkInitialized();
        return transformMatrix;
    }

    private void checkInitialized() {
        if (config == null) {
            throw new IllegalStateException("You should init DecorationTarget first");
        }
        if (!initDone.get()) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * Selected items map config values through absCoord alone, others relative to the viewport
     * size. Height is config.height or width over aspectRatio, e.g. width 0.4 and ratio 2 give
     * 0.2; if neither is positive it throws.
     */
    private static RectF computeDecorationRect(TimelineItem config, Size viewport, CoordinateMapper.CoordinatesF absCoord) {
        final PointF originalCenter;
        float originalWidth, originalHeight;
        if (config.selected) {
            originalCenter = CoordinateMapper.mapPoint(config.centerX, config.centerY, absCoord);
            originalWidth = CoordinateMapper.scaleX(config.width, absCoord);
            if (config.height > 0) {
                originalHeight = CoordinateMapper.scaleY(config.height, absCoord);
            } else if (config.aspectRatio > 0) {
                originalHeight = originalWidth / config.aspectRatio;
            } else {
                throw new IllegalArgumentException("config.height and config.aspectRatio <= 0");
            }
        } else {
            originalCenter = CoordinateMapper.mapPoint(config.centerX, config.centerY, viewport, absCoord);
            originalWidth = CoordinateMapper.scaleX(config.width, viewport.getWidth(), absCoord);
            if (config.height > 0) {
                originalHeight = CoordinateMapper.scaleY(config.height, viewport.getHeight(), absCoord);
            } else if (config.aspectRatio > 0) {
                originalHeight = originalWidth / config.aspectRatio;
            } else {
                throw new IllegalArgumentException("config.height and config.aspectRatio <= 0");
            }
        }
        // Corners follow the axis direction of absCoord: with both axes rising, center (0,0) and
        // size 0.4x0.2 give left -0.2, top 0.1, right 0.2, bottom -0.1; a reversed x axis swaps
        // left and right.
        boolean isX2Positive = absCoord.left < absCoord.right;
        boolean isY2Positive = absCoord.bottom < absCoord.top;

        RectF decoration = new RectF();
        decoration.left = isX2Positive ? originalCenter.x - originalWidth / 2 : originalCenter.x + originalWidth / 2;
        decoration.top = isY2Positive ? originalCenter.y + originalHeight / 2 : originalCenter.y - originalHeight / 2;
        decoration.right = isX2Positive ? decoration.left + originalWidth : decoration.left - originalWidth;
        decoration.bottom = isY2Positive ? decoration.top - originalHeight : decoration.top + originalHeight;

        Logger.debug("dct", "decoration gl " + decoration.toString());
        return decoration;
    }

    private void updateVertices(Size screenViewport, CoordinateMapper.CoordinatesF absCoord) {
        RectF decoration = computeDecorationRect(config, screenViewport, absCoord);
        float x1 = decoration.left;
        float y1 = decoration.top;
        float x2 = decoration.right;
        float y2 = decoration.bottom;
        // Order is (left,top), (left,bottom), (right,bottom), (right,top), so vertices 0 and 2 lie
        // on a diagonal.
        vertexCoords = new float[]{
                x1, y1, 0,
                x1, y2, 0,
                x2, y2, 0,
                x2, y1, 0
        };

        vertexBuffer = BufferUtils.createFloatBuffer(vertexCoords);
    }

    private void updateTransform() {
        // Reset on each pass so a rotation of 0 leaves identity, not an older rotation.
        Matrix.setIdentityM(transformMatrix, 0);
        if (config.rotation != 0) {
            // The diagonal midpoint is the quad center, e.g. (0.2,0.6) and (0.6,0.2) give
            // (0.4,0.4).
            float centerX = (vertexCoords[0] + vertexCoords[6]) / 2;
            float centerY = (vertexCoords[1] + vertexCoords[7]) / 2;
            // Translate, rotate about z by config.rotation degrees, translate back: the quad turns
            // around its own center, not the origin.
            Matrix.translateM(transformMatrix, 0,
                    centerX, centerY, 0);
            Matrix.rotateM(transformMatrix, 0,
                    config.rotation, 0, 0, 1);
            Matrix.translateM(transformMatrix, 0,
                    -centerX, -centerY, 0);
        }
    }


    public boolean isTimestampInRange(long timestamp) {
        return config == null || RangeUtil.isAfterEnd(timestamp, config.rangeUs);
    }
}
