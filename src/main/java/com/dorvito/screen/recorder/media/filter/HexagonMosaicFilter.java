/*
 * Draws a hexagon mosaic shader, read from a raw resource, on top of the OesStripFilter pipeline.
 * It animates two uniforms from the first frame's timestamp. Over the duration, alpha falls from 1
 * to 0 while len grows from 0.0001 to 0.08, and both stay clamped once the duration has passed.
 * Both values are recomputed and uploaded in onPreDraw, which runs after the program is made
 * current and before the draw call.
 */
package com.dorvito.screen.recorder.media.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.dorvito.screen.recorder.media.MediaInitializer;
import com.dorvito.screen.recorder.media.MediaResources;
import com.dorvito.screen.recorder.media.gl.BufferUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HexagonMosaicFilter extends OesStripFilter {

    // Fragment shader loaded from a raw resource
    public static final String DEFAULT_FRAGMENT_SHADER = readRawResource(MediaInitializer.getAppContext(), MediaResources.RawIds.hexagon_mosaic_frag);

    private int alphaLocation;
    private int lengthLocation;
    private float alpha;
    private float length;
    private long startTime;
    private boolean started;
    private long durationUs;

    public HexagonMosaicFilter() {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", DEFAULT_FRAGMENT_SHADER);
        durationUs = 2000000;
    }

    public HexagonMosaicFilter(long durationUs) {
        super("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", DEFAULT_FRAGMENT_SHADER);
        // Non-positive durations fall back to 2000000, which keeps the divisions in updateAlpha
        // and updateLength finite.
        this.durationUs = durationUs > 0 ? durationUs : 2000000;
    }

    @Override
    protected void onInitialized() {
        // Both uniforms must be declared in the raw fragment shader. They are looked up once here
        // and reused on every frame.
        lengthLocation = GLES20.glGetUniformLocation(program, "len");
        BufferUtils.checkGlError("glGetUniformLocation len");
        BufferUtils.checkLocation(lengthLocation, "len");

        alphaLocation = GLES20.glGetUniformLocation(program, "s_alpha");
        BufferUtils.checkGlError("glGetUniformLocation s_alpha");
        BufferUtils.checkLocation(alphaLocation, "s_alpha");
    }

    @Override
    protected void onPreDraw(long tsNanos) {
        // The start time comes from the first drawn frame and is never reset here, so the
        // animation plays once per instance.
        if (!started) {
            started = true;
            startTime = tsNanos;
        }
        updateAlpha(tsNanos);
        updateLength(tsNanos);
        GLES20.glUniform1f(lengthLocation, length);
        BufferUtils.checkGlError("glUniform1f");
        GLES20.glUniform1f(alphaLocation, alpha);
        BufferUtils.checkGlError("glUniform1f");
    }

    private void updateAlpha(long tsNanos) {
        alpha = (float) (tsNanos - startTime) / durationUs * 1.0f;
        alpha = Math.max(0f, Math.min(1f, alpha));

        // There is no reverse flag, so alpha always falls; a quarter of the way through, for
        // example, gives 1 - 0.25 = 0.75.
        alpha = (1.0f - alpha);
    }

    private void updateLength(long tsNanos) {
        // Halfway through the duration this gives 0.5 * 0.08 + 0.0001 = 0.0401. At the end the raw
        // 0.0801 clamps to 0.08, and a timestamp before the start clamps to 0.0001.
        length = (float) (tsNanos - startTime) / durationUs * 0.08f + 0.0001f;
        length = Math.max(0.0001f, Math.min(0.08f, length));
    }


    /**
     * Runs during static initialization, so the context must be non-null when the class first
     * loads. Lines are read one by one with a newline appended to each, which keeps the shader's
     * line structure. An IOException while reading returns null, and that null then reaches the
     * constructors as the fragment source. The reader is closed whether reading succeeds or fails.
     */
    private static String readRawResource(Context context, int rawResId) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(rawResId);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

}
