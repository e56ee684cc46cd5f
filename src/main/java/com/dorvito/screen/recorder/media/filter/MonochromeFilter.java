/*
 * Gives OesIndexedFilter a vertex shader that applies the position matrix and passes on the
 * texture coordinates, and a fragment shader that writes the weighted sum of red, green and blue
 * into all three channels while alpha is kept. For example, pure red (1, 0, 0) becomes a gray of
 * 0.299.
 */
package com.dorvito.screen.recorder.media.filter;

/**
 * Draws the external OES texture in grayscale (luma of the BT.601 weights).
 */
public class MonochromeFilter extends OesIndexedFilter {

    public MonochromeFilter() {
        super("uniform mat4 uMVPMatrix;\n" +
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
                        "  vec4 c = texture2D(sTexture, vTextureCoord);\n" +
                        "  float y = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n" +
                        "  gl_FragColor = vec4(y, y, y, c.a);\n" +
                        "}\n");
    }
}
