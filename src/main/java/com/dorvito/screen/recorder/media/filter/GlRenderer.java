/*
 * Contract for a GL drawing stage: create builds its GPU program, draw renders one frame from
 * caller-supplied buffers and matrices, and release frees it.
 */
package com.dorvito.screen.recorder.media.filter;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public interface GlRenderer {

    int getTextureTarget();

    void draw(int texName, FloatBuffer vertexBuffer, int vertexStripe,
              int coordsPerVertex, int vertexCount,
              FloatBuffer texCoordBuffer, int texCoordStripe,
              float[] mvpMatrix, float[] stMatrix,
              ShortBuffer indexBuffer, long tsNanos);

    void create();

    void release();
}
