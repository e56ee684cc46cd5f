/*
 * Draws an external OES texture as two indexed triangles through a small GL program. create
 * compiles and links the shaders, looks up the position, texture-coordinate and MVP locations,
 * then calls onInitialized. draw binds everything for one frame, calls onPreDraw and onPostDraw
 * around a fixed six-index glDrawElements, and restores the previously current program. No texture
 * transform is applied: texture coordinates reach the fragment shader as given.
 */
package com.dorvito.screen.recorder.media.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dorvito.screen.recorder.media.gl.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class OesIndexedFilter implements GlRenderer {

    private int program;
    private int mvpMatrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    /**
     * Scratch slot for the caller's active program, read at the start of draw and restored at its
     * end so the caller's program stays current afterwards.
     */
    private IntBuffer previousProgram = IntBuffer.allocate(1);
    private final String vertexShaderSource;
    private final String fragmentShaderSource;

    public OesIndexedFilter() {
        this("uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");
    }

    /**
     * Custom shaders must declare aPosition, aTextureCoord and uMVPMatrix, since create looks up
     * and checks each of them.
     */
    public OesIndexedFilter(String vertexShader, String fragmentShader) {
        this.vertexShaderSource = vertexShader;
        this.fragmentShaderSource = fragmentShader;
    }

    @Override
    public final void create() {
        program = BufferUtils.createProgram(vertexShaderSource, fragmentShaderSource);
        // A 0 from createProgram is treated as failure, so create throws before any location is
        // looked up.
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }

        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        BufferUtils.checkGlError("glGetAttribLocation aPosition");
        BufferUtils.checkLocation(positionLocation, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        BufferUtils.checkGlError("glGetAttribLocation aTextureCoord");
        BufferUtils.checkLocation(texCoordLocation, "aTextureCoord");

        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        BufferUtils.checkGlError("glGetUniformLocation uMVPMatrix");
        BufferUtils.checkLocation(mvpMatrixLocation, "uMVPMatrix");

        // Subclass hook, reached only after linking and every lookup above have passed.
        onInitialized();
    }

    @Override
    public final void draw(int texName, FloatBuffer vertexBuffer, int vertexStripe,
                           int coordsPerVertex, int vertexCount,
                           FloatBuffer texBuffer, int texStride,
                           float[] mvpMatrix, float[] stMatrix, ShortBuffer indexBuffer,
                           long tsNanos) {

        int target = getTextureTarget();
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, previousProgram);
        GLES20.glUseProgram(program);
        BufferUtils.checkGlError("glUseProgram");

        // The texture goes on unit 0, which sampler uniforms point at by default in GL, since no
        // sampler uniform is set here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texName);

        ((Buffer) vertexBuffer).position(0);
        // Android's client-side glVertexAttribPointer reads from the buffer's current position, so
        // the rewind above makes GL start at the first vertex.
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex,
                GLES20.GL_FLOAT, false, vertexStripe, vertexBuffer);
        BufferUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionLocation);
        BufferUtils.checkGlError("glEnableVertexAttribArray maPositionHandle");

        ((Buffer) texBuffer).position(0);
        // Texture coordinates are always read as two floats per vertex, whatever coordsPerVertex
        // is.
        GLES20.glVertexAttribPointer(texCoordLocation, 2,
                GLES20.GL_FLOAT, false, texStride, texBuffer);
        BufferUtils.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        BufferUtils.checkGlError("glEnableVertexAttribArray maTextureHandle");

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        BufferUtils.checkGlError("glUniformMatrix4fv");

        // Runs with this program current, so glUniform calls in a subclass land on it. stMatrix,
        // vertexCount and tsNanos are not used by this class.
        onPreDraw();

        ((Buffer) indexBuffer).position(0);
        // The count is fixed at 6, so indexBuffer must hold at least six unsigned shorts, for
        // example 0,1,2 and 0,2,3 for a quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        BufferUtils.checkGlError("glDrawElements");

        onPostDraw();

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(previousProgram.get(0));
    }

    @Override
    public final void release() {
        // Waits for queued GL commands to complete before the program is deleted.
        GLES20.glFinish();
        GLES20.glDeleteProgram(program);
        onRelease();
    }

    @Override
    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    protected void onInitialized() {
    }

    protected void onPreDraw() {
    }

    protected void onPostDraw() {
    }

    protected void onRelease() {
    }

}
