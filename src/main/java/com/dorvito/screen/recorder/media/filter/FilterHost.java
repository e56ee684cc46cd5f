/*
 * Keeps the geometry of one quad, its texture coordinates and two matrices, and hands them with
 * its texture to a GlRenderer on every draw. init() must run before any draw, since it creates the
 * texture and the filter. setFilter, setCrop, setFlipY and the transforms change what later draws
 * use, and release() undoes init.
 */
package com.dorvito.screen.recorder.media.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorvito.screen.recorder.media.gl.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Owns an external OES texture (for a SurfaceTexture) and draws it as a full-view quad through a
 * replaceable filter. All calls need the GL context current.
 */
public class FilterHost {
    /**
     * The four corners of the full view in clip space, x, y and z each, drawn as the two triangles
     * that INDICES names.
     */
    private static final float[] VERTICES = {-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final short[] INDICES = {0, 1, 2, 2, 1, 3};

    private final FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(VERTICES);
    private final FloatBuffer texBuffer = BufferUtils.createFloatBuffer(TEX_COORDS);
    private final ShortBuffer indexBuffer = BufferUtils.createShortBuffer(INDICES);
    private final float[] mvpMatrix = new float[16];
    /**
     * Texture transform, identity until drawFrame copies the SurfaceTexture's matrix into it.
     */
    private final float[] stMatrix = new float[16];
    private GlRenderer filter;
    private int textureId = -1;
    private boolean initialized;

    public FilterHost() {
        this(new OesIndexedFilter());
    }

    public FilterHost(GlRenderer filter) {
        this.filter = filter;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    public void init() {
        textureId = BufferUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        filter.create();
        initialized = true;
    }

    public int getTextureId() {
        return textureId;
    }

    public GlRenderer getFilter() {
        return filter;
    }

    /**
     * The new filter is created at once when the host is initialized, and the old one released.
     */
    public void setFilter(GlRenderer newFilter) {
        if (newFilter == null || newFilter == filter) {
            return;
        }
        if (initialized) {
            // Before init only the reference changes; init() then creates whichever filter is set.
            filter.release();
            newFilter.create();
        }
        filter = newFilter;
    }

    /** Turns the picture by degrees about the view centre. */
    public void rotate(int degrees) {
        // Rotation adds to the current transform, so two calls of rotate(90) give 180.
        Matrix.rotateM(mvpMatrix, 0, degrees, 0, 0, 1);
    }

    /** Replaces the position transform. */
    public void setTransform(float[] matrix, int offset) {
        System.arraycopy(matrix, offset, mvpMatrix, 0, 16);
    }

    /**
     * Draws only the part of the picture between left/right and top/bottom (fractions of its
     * width and height, from its top-left corner), upright.
     */
    public void setCrop(float left, float top, float right, float bottom) {
        // The two lower vertices take bottom and the two upper ones take top, in the order of
        // VERTICES.
        float[] coords = {left, bottom, right, bottom, left, top, right, top};
        texBuffer.put(coords);
        texBuffer.position(0);
    }

    public void setFlipY(boolean flipY) {
        BufferUtils.setFlipY(texBuffer, flipY);
    }

    /**
     * Draws the frame last latched by surfaceTexture.updateTexImage().
     */
    public void drawFrame(SurfaceTexture surfaceTexture) {
        surfaceTexture.getTransformMatrix(stMatrix);
        // Time 0 is passed, so a filter that depends on time gets no frame time from this path.
        draw(0L);
    }

    public void draw(long timeNs) {
        // The numbers match the buffers: 12 position floats in 4 vertices of 3, and 8 texture
        // floats.
        filter.draw(textureId, vertexBuffer, 12, 3, 4, texBuffer, 8, mvpMatrix, stMatrix, indexBuffer, timeNs);
    }

    public void release() {
        // Only an initialized host has a texture and a created filter to free, so a second call
        // frees nothing.
        if (initialized) {
            filter.release();
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        initialized = false;
        textureId = -1;
    }
}
