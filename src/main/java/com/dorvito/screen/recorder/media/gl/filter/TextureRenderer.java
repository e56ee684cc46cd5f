/*
 * Draws a texture bound to GL_TEXTURE_2D, reusing the OesStripFilter drawing path with its own
 * shader pair. The vertex shader moves each position by uMVPMatrix and each texture coordinate by
 * uSTMatrix, and the fragment shader samples a sampler2D at the interpolated coordinate.
 */
package com.dorvito.screen.recorder.media.gl.filter;

import android.opengl.GLES20;

import com.dorvito.screen.recorder.media.filter.OesStripFilter;

/**
 * Draws a plain 2D texture (GL_TEXTURE_2D) as a triangle strip.
 */
public class TextureRenderer extends OesStripFilter {

    public TextureRenderer() {
        // The fragment shader declares sTexture as sampler2D, which only reads from a texture
        // bound to GL_TEXTURE_2D.
        super("uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                        "}\n",
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");
    }

    /**
     * Reports GL_TEXTURE_2D in place of the target OesStripFilter reports, so the target matches
     * the sampler2D in the fragment shader.
     */
    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }
}
