/*
 * Creates a GL texture for a timed background source and fills it through the subclass's render,
 * tracking progress in per-thread flags. setConfig must come first. Each draw creates the texture
 * if this thread has none, renders into it until render succeeds, then marks setup done so
 * getTextureId can return the id. release deletes the texture and clears the flags, so the next
 * draw starts over.
 */
package com.dorvito.screen.recorder.media.background.target;

import android.opengl.GLES20;

import com.dorvito.screen.recorder.media.gl.BufferUtils;
import com.dorvito.screen.recorder.media.encoder.timing.TimedItem;
import com.dorvito.screen.recorder.media.util.FlagThreadLocal;
import com.dorvito.screen.recorder.media.util.RangeUtil;
import com.dorvito.screen.recorder.media.util.Size;

public abstract class BackgroundTarget<T> {
    private final ThreadLocal<Boolean> textureReady = new FlagThreadLocal();
    private final ThreadLocal<Boolean> rendered = new FlagThreadLocal();
    private final ThreadLocal<Boolean> setupDone = new FlagThreadLocal();
    protected TimedItem<T> config;
    /**
     * -12345 marks that no texture is held. Unlike the flags, this id is one field shared by all
     * threads.
     */
    private int textureId = -12345;

    BackgroundTarget() {
    }

    public void setConfig(TimedItem<T> config) {
        if (config == null || config.data == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;

    }

    /**
     * Returns true only once the texture exists and render has succeeded on this thread. A failed
     * render is retried on the next call. A created id of zero or below leaves the upload pending,
     * so the next call rebuilds the texture.
     */
    public final boolean draw(Size output) {
        if (config == null) {
            throw new IllegalArgumentException("You should init first");
        }
        if (needsUpload()) {
            resetTexture();
            textureId = createTexture()[0];
            if (textureId > 0) {
                markUploaded();
            }
        }
        if (textureReady.get() && needsRender()) {
            if (render(textureId, output)) {
                markRendered();
            }
        }
        setupDone.set(true);
        return textureReady.get() && rendered.get();
    }

    private void markUploaded() {
        textureReady.set(true);
    }

    private void markRendered() {
        rendered.set(true);
    }

    boolean needsUpload() {
        return !textureReady.get();
    }

    boolean needsRender() {
        return !rendered.get();
    }

    int[] createTexture() {
        return new int[]{BufferUtils.createTexture(3553)};
    }

    abstract boolean render(int textureId, Size output);

    public void release() {
        setupDone.set(false);
        resetTexture();
    }

    private void resetTexture() {
        textureReady.set(false);
        rendered.set(false);
        if (textureId != -12345) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -12345;
        }
    }

    public int getTextureId() {
        checkReady();
        return textureId;
    }

    private void checkReady() {
        if (config == null) {
            throw new IllegalStateException("You should init BackgroundTarget first");
        }
        if (setupDone.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * True when no config is set; otherwise the answer comes from RangeUtil.isAfterEnd on the
     * frame time and config.timeRange.
     */
    public boolean isActiveAt(long timeInFrame) {
        return config == null || RangeUtil.isAfterEnd(timeInFrame, config.timeRange);
    }
}
