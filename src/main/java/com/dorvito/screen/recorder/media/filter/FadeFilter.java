/*
 * Fades a texture in or out by drawing it through the OesStripFilter strip pipeline and replacing
 * the output alpha with a value taken from the frame timestamp. The first timestamp seen becomes
 * the start. On each later frame, the elapsed time is divided by the duration and clamped to 0..1,
 * then optionally inverted so the image goes from opaque to transparent.
 */
package com.dorvito.screen.recorder.media.filter;

import android.opengl.GLES20;

import com.dorvito.screen.recorder.media.gl.BufferUtils;

public class FadeFilter extends OesStripFilter {
    private int alphaLocation;
    private float alpha;
    private long startTime;
    private boolean started;
    private long durationUs;
    private boolean reverse;

    /**
     * Defaults to a duration of 2000000 and reverse mode, so alpha starts at 1 and falls to 0.
     */
    public FadeFilter() {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform float s_alpha;\n" +
                "void main() {\n" +
                "    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "    gl_FragColor = vec4(textureColor.rgb, s_alpha);\n" +
                "}\n");
        durationUs = 2000000;
        reverse = true;
    }

    public FadeFilter(long durationUs, boolean reverse) {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform float s_alpha;\n" +
                "void main() {\n" +
                "    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "    gl_FragColor = vec4(textureColor.rgb, s_alpha);\n" +
                "}\n");
        // A zero duration would make the float division in onPreDraw give infinity or NaN, so any
        // non-positive value falls back to 2000000.
        this.durationUs = durationUs > 0 ? durationUs : 2000000;
        this.reverse = reverse;
    }

    @Override
    protected void onInitialized() {
        // Called from OesStripFilter.create once the program is linked and its own locations are
        // checked; s_alpha must exist in the fragment shader above.
        alphaLocation = GLES20.glGetUniformLocation(program, "s_alpha");
        BufferUtils.checkGlError("glGetUniformLocation s_alpha");
        BufferUtils.checkLocation(alphaLocation, "s_alpha");
    }

    @Override
    protected void onPreDraw(long tsNanos) {
        // The start time latches on the first drawn frame and nothing in this class clears it, so
        // a reused instance keeps measuring from that first frame.
        if (!started) {
            started = true;
            startTime = tsNanos;
        }
        // With durationUs 2000000, an elapsed 500000 gives 0.25, which reverse turns into 0.75;
        // elapsed values beyond the duration clamp to 1 and, reversed, to 0.
        alpha = (float) (tsNanos - startTime) / durationUs * 1.0f;
        alpha = Math.max(0f, Math.min(1f, alpha));
        if (reverse) {
            alpha = (1.0f - alpha);
        }
        GLES20.glUniform1f(alphaLocation, alpha);
        BufferUtils.checkGlError("glUniform1f");
    }


    @Override
    public int getTextureTarget() {
        // Matches the sampler2D in this fragment shader, so draw binds texName as a plain 2D
        // texture instead of an external one.
        return GLES20.GL_TEXTURE_2D;
    }
}
