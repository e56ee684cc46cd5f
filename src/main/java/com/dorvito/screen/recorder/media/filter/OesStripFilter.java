/*
 * Base pipeline for the timed filters: draws a texture as a triangle strip through a GL program
 * built from given or default shaders. create compiles and links the shaders, looks up the
 * position, texture-coordinate, MVP and texture-transform locations, then calls onInitialized.
 * draw makes the program current, binds the texture on unit 0, points both attributes at the
 * client buffers and uploads both matrices. It then calls onPreDraw and onPostDraw with the frame
 * timestamp around glDrawArrays before restoring the caller's program. release deletes the program
 * and sets it back to -1.
 */
package com.dorvito.screen.recorder.media.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dorvito.screen.recorder.media.gl.BufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class OesStripFilter implements GlRenderer {

    private int mvpMatrixLocation;
    private int stMatrixLocation;
    private int positionLocation;
    private int texCoordLocation;
    /**
     * Holds -1 until create succeeds and again after release. It is protected so subclasses can
     * look up their own uniforms in onInitialized.
     */
    protected int program = -1;
    /**
     * Holds the program that was current when draw began; the last line of draw restores it.
     */
    private IntBuffer previousProgram = IntBuffer.allocate(1);
    private final String vertexShaderSource;
    private final String fragmentShaderSource;

    /**
     * Sources must declare aPosition, aTextureCoord, uMVPMatrix and uSTMatrix, because create
     * requires each location.
     */
    public OesStripFilter(String vertexShader, String fragmentShader) {
        this.vertexShaderSource = vertexShader;
        this.fragmentShaderSource = fragmentShader;
    }

    public OesStripFilter() {
        // The default fragment shader uses samplerExternalOES, matching getTextureTarget here. The
        // subclasses that switch to sampler2D also override that method.
        this("uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                        "}\n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");
    }

    @Override
    public final void create() {
        program = BufferUtils.createProgram(vertexShaderSource, fragmentShaderSource);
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
        stMatrixLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
        BufferUtils.checkGlError("glGetUniformLocation uSTMatrix");
        BufferUtils.checkLocation(stMatrixLocation, "uSTMatrix");

        // Runs only after every location lookup above has passed, with program already assigned.
        onInitialized();
    }

    @Override
    public final void draw(int texName, FloatBuffer vertexBuffer, int vertexStripe,
                           int coordsPerVertex, int vertexCount,
                           FloatBuffer texBuffer, int texStride,
                           float[] mvpMatrix, float[] stMatrix, ShortBuffer indexBuffer,
                           long tsNano) {

        int target = getTextureTarget();
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, previousProgram);
        GLES20.glUseProgram(program);
        BufferUtils.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binds to whatever target getTextureTarget returns, so a subclass override decides
        // whether texName is external or 2D; the same target is unbound at the end.
        GLES20.glBindTexture(target, texName);

        ((Buffer) vertexBuffer).position(0);
        // Client-side attribute pointers read from the buffer's current position, so the rewind
        // above makes GL start at the first vertex. vertexStripe is the byte stride, where 0 means
        // tightly packed.
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex,
                GLES20.GL_FLOAT, false, vertexStripe, vertexBuffer);
        BufferUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionLocation);
        BufferUtils.checkGlError("glEnableVertexAttribArray maPositionHandle");

        ((Buffer) texBuffer).position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, 2,
                GLES20.GL_FLOAT, false, texStride, texBuffer);
        BufferUtils.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        BufferUtils.checkGlError("glEnableVertexAttribArray maTextureHandle");

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        BufferUtils.checkGlError("glUniformMatrix4fv");
        // uSTMatrix transforms each texture coordinate in the vertex shader before it reaches the
        // fragment shader.
        GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);
        BufferUtils.checkGlError("glUniformMatrix4fv");

        // Hooks run while this program is current, so uniforms a subclass sets there, as
        // FadeFilter does, are in place before the draw reads them.
        onPreDraw(tsNano);
        // Draws vertexCount vertices from index 0 as one strip, so four vertices give a quad.
        // indexBuffer is not used here.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        BufferUtils.checkGlError("glDrawArrays");
        onPostDraw(tsNano);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(previousProgram.get(0));
    }

    @Override
    public final void release() {
        GLES20.glFinish();
        // The guard, together with the reset to -1, means release before create or a second
        // release deletes nothing.
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
        onRelease();
    }

    @Override
    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    protected void onPreDraw(long tsnano) {
    }

    protected void onPostDraw(long tsnano) {
    }

    protected void onInitialized() {
    }

    protected void onRelease() {
    }

}
