/*
 * Renders timeline overlay items as textured quads with OpenGL ES 2.0 on top of the current frame.
 * onSizeChanged must run first with a positive size: it releases old state, builds the shader
 * program and computes the projection, and drawItem throws while no program exists. Each draw call
 * asks the ItemTimeline for the items at a timestamp and enables premultiplied-alpha blending. For
 * each item it gets a DecorationTarget from a pool keyed by item; the target supplies the texture,
 * the vertex buffer and a transform. The caller's GL program is saved before each quad and
 * restored after it.
 */
package com.dorvito.screen.recorder.media.overlay.drawer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.encoder.CoordinateMapper;
import com.dorvito.screen.recorder.media.overlay.ItemTimeline;
import com.dorvito.screen.recorder.media.decoration.target.DecorationTarget;
import com.dorvito.screen.recorder.media.decoration.target.DecorationTargetSelector;
import com.dorvito.screen.recorder.media.overlay.item.TimelineItem;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 自定义装饰图
 */
public class DecorationDrawer {

    /**
     * Holds the last size given to onSizeChanged; it is passed to each target's drawDecoration.
     */
    private Size viewSize = new Size(0, 0);
    /**
     * Visible x range in model space, passed to targets; updateProjection sets left and right to
     * minus and plus the aspect ratio, and y stays at -1 to 1.
     */
    private CoordinateMapper.CoordinatesF bounds = new CoordinateMapper.CoordinatesF(
            -1f, 1f, -1f, 1f);

    private final FloatBuffer texCoordBuffer;
    private final ShortBuffer indexBuffer;

    /**
     * One texture coordinate per quad corner in the order shown; setFlipY may rewrite the buffer
     * built from this array.
     */
    private float[] texCoords = new float[]{
            0f, 0f,    // 左上
            0f, 1f,    // 左下
            1f, 1f,    // 右下
            1f, 0f     // 右上
    };

    /**
     * Two triangles, 0-1-2 and 2-3-0, that share the diagonal from corner 0 to corner 2 and
     * together cover the quad.
     */
    private short[] indices = new short[]{0, 1, 2, 2, 3, 0};

    // 变换矩阵
    private final float[] projectionMatrix = new float[16];
    /**
     * Projection multiplied by the current target's transform, rebuilt for each drawn item.
     */
    private final float[] mvpMatrix = new float[16];

    // shader
    private int program = -1;
    private int positionLoc;
    private int texCoordLoc;
    private int samplerLoc;
    private int mvpLoc;

    /**
     * Receives the program that was current before a quad is drawn, so endDraw can restore it.
     */
    private IntBuffer savedProgram = IntBuffer.allocate(1);

    private ItemTimeline timeline;

    private final TargetPool targetPool = new TargetPool();

    public DecorationDrawer(ItemTimeline timeline) {
        this.texCoordBuffer = BufferUtils.createFloatBuffer(texCoords);
        this.indexBuffer = BufferUtils.createShortBuffer(indices);
        this.timeline = timeline;
    }

    /**
     * A positive size also keeps the aspect-ratio division in updateProjection from dividing by
     * zero. release runs first, so a resize drops the old program and resets pooled targets before
     * building new ones.
     */
    public void onSizeChanged(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0" + " || height " + height + " <= 0");
        }

        release();

        viewSize.setWidth(width);
        viewSize.setHeight(height);
        initShader();
        updateProjection(width, height);
    }

    public void setFlipY(boolean flipY) {
        BufferUtils.setFlipY(texCoordBuffer, flipY);
    }

    /**
     * Deletes the program only when it is a real id above 0. Resetting pooled targets means the
     * next draws start from fresh or reset targets.
     */
    public void release() {
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        this.program = -1;
        targetPool.releaseAll();
    }

    /**
     * GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects colors already multiplied by alpha; items are
     * drawn in the timeline's index order, each over the previous one.
     */
    public void draw(long timestampUs) {
        List<TimelineItem> items = timeline.takeItemsAt(timestampUs);
        if (items == null || items.isEmpty()) {
            return;
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (TimelineItem item : items) {
            drawItem(timestampUs, item);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void initShader() {

        final String vertexShader = "uniform mat4 u_MVPMatrix; \n" + " \n"
                + "attribute vec4 a_position; \n" + "attribute vec2 a_texCoord; \n"
                + "varying vec2 v_texCoord; \n" + "void main() \n" + "{ \n"
                + "gl_Position = u_MVPMatrix * a_position; \n"
                + "v_texCoord = a_texCoord; \n" + "} ";

        final String fragmentShader = "precision lowp float; \n"
                + " \n"
                + "varying vec2 v_texCoord; \n"
                + "uniform sampler2D u_samplerTexture; \n"
                + "void main() \n"
                + "{ \n"
                + "gl_FragColor = texture2D(u_samplerTexture, v_texCoord); \n"
                + "} ";

        // The locations below belong to this program and are looked up again on every rebuild.
        this.program = createProgram(vertexShader, fragmentShader);

        positionLoc = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "a_texCoord");
        samplerLoc = GLES20.glGetUniformLocation(program, "u_samplerTexture");
        mvpLoc = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
    }

    /**
     * Throws RuntimeException when creation or linking fails. The shaders are flagged for deletion
     * after linking; the linked program keeps working without them.
     */
    private int createProgram(String vertexSource, String fragmentSource) {
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        final int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("Error create mProgram.");
        }

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Error linking mProgram: " + GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Returns a compiled shader id, or throws RuntimeException when creation or compilation fails.
     */
    private static int compileShader(int type, String shaderCode) {
        final int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("Error create shader.");
        }
        int[] compiled = new int[1];
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private void beginDraw() {
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, savedProgram);
        GLES20.glUseProgram(program);
    }

    /**
     * For 1920x1080, ratio is about 1.778, so x spans -1.778 to 1.778 and y spans -1 to 1. The
     * camera sits at z 3.001, just behind the near plane at 3, so the z=0 plane fills the viewport
     * almost exactly.
     */
    private void updateProjection(int width, int height) {
        float ratio = (float) width / height;
        final float left = -ratio;
        final float right = ratio;
        final float top = -1f;
        final float bottom = 1f;

        this.bounds.left = left;
        this.bounds.right = right;

        float[] cameraMatrix = new float[16];
        float[] cameraPosMatrix = new float[16];
        float near = 3.0F;
        float far = 7.0F;
        Matrix.frustumM(cameraMatrix, 0, left, right, top, bottom, near, far);
        Matrix.setLookAtM(cameraPosMatrix, 0,
                0.0F, 0.0F, 3.001F,
                0.0F, 0.0F, 0.0F,
                0.0F, 1.0F, 0.0F);
        Matrix.multiplyMM(projectionMatrix, 0, cameraMatrix, 0, cameraPosMatrix, 0);
        Logger.debug("dder", "new " + bounds.toString());
    }

    private void endDraw() {
        GLES20.glUseProgram(savedProgram.get(0));
    }

    private void drawItem(long timestampUs, TimelineItem item) {
        if (program == -1) {
            throw new IllegalStateException("You should init DecorationDrawer first");
        }

        // May return null when the selector has no target for this item; the item is then skipped
        // with a warning.
        final DecorationTarget target = targetPool.acquire(item);
        if (target == null) {
            Logger.warn("dder", "No DecorationTarget found");
            return;
        }

        target.setTimestamp(timestampUs);
        // A target that reports ready is not drawn this frame; it only goes through finishItem.
        if (target.isReady()) {
            finishItem(timestampUs, item, target);
            return;
        }

        // Drawing stops here when the target cannot render or yields no texture, but finishItem
        // still runs so the target is reset or pooled.
        if (!target.drawDecoration(viewSize, bounds)) {
            Logger.warn("dder", "Decoration elgSetup failed");
            finishItem(timestampUs, item, target);
            return;
        }

        if (target.getTextureId() <= 0) {
            Logger.warn("dder", "Texture id <= 0");
            finishItem(timestampUs, item, target);
            return;
        }

        FloatBuffer vertexBuffer = target.getVertexBuffer();
        final int textureId = target.getTextureId();

        final int textureTarget = GLES20.GL_TEXTURE_2D;
        float[] textureTransform = target.getTransformMatrix();

        // texture transform matrix
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, textureTransform, 0);

        beginDraw();

        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glEnableVertexAttribArray(texCoordLoc);

        // The sampler reads texture unit 0.
        GLES20.glUniform1i(samplerLoc, 0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);

        int coordsPerVertex = 3;
        // Each vertex has three floats of four bytes, so the stride is 12 bytes; texture
        // coordinates below use 2 floats, an 8-byte stride.
        int stride = coordsPerVertex * 4;
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, stride, vertexBuffer);
        vertexBuffer.position(3);

        int coordsPerTexture = 2;
        stride = coordsPerTexture * 4;
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, coordsPerTexture,
                GLES20.GL_FLOAT,
                false, stride, texCoordBuffer);

        // 使用索引绘制 并传入索引的count(个数)
        int indicesCount = 6;
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indicesCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        endDraw();
        finishItem(timestampUs, item, target);
    }

    /**
     * Resets the target while its range still holds the timestamp. Otherwise it stores the target
     * in the pool under this item for a later acquire.
     */
    private void finishItem(long timestampUs, TimelineItem item, DecorationTarget target) {
        if (target.isTimestampInRange(timestampUs)) {
            target.reset();
        } else {
            targetPool.recycle(item, target);
        }
    }

    /**
     * A synchronized map from item to target. TimelineItem does not override equals or hashCode,
     * so items are matched by identity.
     */
    private class TargetPool {

        private final Map<TimelineItem, DecorationTarget> targets = new HashMap<>();

        /**
         * Removing the entry means only the current caller holds the target until it is recycled;
         * when no entry exists, a new target comes from DecorationTargetSelector.
         */
        synchronized DecorationTarget acquire(TimelineItem item) {
            DecorationTarget target = targets.remove(item);
            if (target == null) {
                return DecorationTargetSelector.create(item);
            }

            return target;
        }

        synchronized void recycle(TimelineItem item, DecorationTarget target) {
            targets.put(item, target);
        }

        /**
         * Resets every pooled target and then clears the map, so the next acquire creates new
         * targets.
         */
        synchronized void releaseAll() {
            Iterator<Map.Entry<TimelineItem, DecorationTarget>> it = targets.entrySet().iterator();

            DecorationTarget target;
            while (it.hasNext()) {
                target = it.next().getValue();
                if (target != null) {
                    target.reset();
                }
            }
            targets.clear();
        }
    }
}
