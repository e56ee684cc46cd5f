/*
 * Static helpers for the GL drawing code: direct native-order buffers for vertex data, shader and
 * program building, texture creation and bitmap upload. Failures throw RuntimeException carrying
 * the GL info log or error code, except in uploadBitmap, which turns them into false. The flip
 * state of texture buffers lives in a static weak map, used only under the class lock, so an entry
 * goes away with its buffer.
 */
package com.dorvito.screen.recorder.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dorvito.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * GL helpers of the media code: buffers, programs, textures and error checks. All but the buffer
 * helpers need a current GL context.
 */
public class BufferUtils {
    private static final String TAG = "BufferUtils";
    /** The flip state each texture coordinate buffer is in, so setFlipY can be repeated. */
    private static final Map<FloatBuffer, Boolean> flipStates = new WeakHashMap<>();

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Direct memory in native byte order, so GL can read the floats; the position is reset to
        // 0 so the first read starts at the beginning.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        ShortBuffer sb = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        sb.put(values);
        sb.position(0);
        return sb;
    }

    /**
     * Flips the t coordinates of a buffer of (s, t) pairs when flipped differs from its current
     * state; the buffer starts unflipped.
     */
    public static synchronized void setFlipY(FloatBuffer texCoords, boolean flipped) {
        Boolean current = flipStates.get(texCoords);
        // A buffer that is not in the map counts as unflipped, so setFlipY(buf, false) on a new
        // buffer does nothing and two calls of setFlipY(buf, true) flip it once.
        if ((current != null && current) == flipped) {
            return;
        }
        // Odd indices hold t, and each becomes 1 - t, so 0 turns into 1 and 0.25 into 0.75, and
        // applying it twice restores the values; absolute get and put leave the position
        // unchanged.
        for (int i = 1; i < texCoords.capacity(); i += 2) {
            texCoords.put(i, 1f - texCoords.get(i));
        }
        flipStates.put(texCoords, flipped);
    }

    /**
     * Throws when GL reports an error after op.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // GL_INVALID_ENUM, for example, gives "op: glError 0x500".
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Logger.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Compiles and links a program; throws when either step fails, so it never returns 0.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        // Both shaders compile first, so a compile failure throws before any program exists.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        if (program == 0) {
            throw new RuntimeException("Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            // The info log is read before the program is deleted, since it goes with it.
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        // After a successful link the shaders are only flagged for deletion; GL frees them once no
        // program holds them.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        checkGlError("glCreateShader type=" + type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // 0 is GL_FALSE; the log is read before the shader is deleted.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    /**
     * A new texture of target (GL_TEXTURE_2D or the external OES target) with linear filtering and
     * edge clamping.
     */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinds the texture so later texture calls cannot change it by mistake.
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    public static int getMaxTextureSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        // Falls back to 2048 when the query gives nothing, for example without a current context.
        return size[0] > 0 ? size[0] : 2048;
    }

    /**
     * A new 2D texture holding bitmap, or 0 when there is no bitmap.
     */
    public static int createBitmapTexture(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int textureId = createTexture(GLES20.GL_TEXTURE_2D);
        uploadBitmap(textureId, bitmap, false);
        return textureId;
    }

    public static boolean uploadBitmap(int textureId, Bitmap bitmap) {
        return uploadBitmap(textureId, bitmap, false);
    }

    /**
     * Loads bitmap into the 2D texture textureId; with recycle the bitmap is recycled afterwards.
     * False when there is no bitmap or GL fails.
     */
    public static boolean uploadBitmap(int textureId, Bitmap bitmap, boolean recycle) {
        // Refuses an id of 0 or below, since no texture made by createTexture has one.
        if (bitmap == null || bitmap.isRecycled() || textureId <= 0) {
            return false;
        }
        try {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // The bitmap's own size and format define level 0 of the texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            checkGlError("texImage2D");
            return true;
        } catch (RuntimeException e) {
            Logger.w(TAG, "uploadBitmap failed", e);
            return false;
        } finally {
            // When recycle is set the bitmap is recycled on every path, failures included.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }
}
