/*
 * Holds one GL texture made from a filter config's source. The texture is created once per thread
 * on upload and deleted on release. setConfig must come first, and getTextureId only works on a
 * thread that has already called upload or release.
 */
package com.dorvito.screen.recorder.media.filter.render.target;

import android.opengl.GLES20;

import com.dorvito.screen.recorder.media.filter.config.FilterConfig;
import com.dorvito.screen.recorder.media.util.Size;

public abstract class TextureTarget<T> {
    /**
     * A plain ThreadLocal, so each thread starts with null. checkReady treats null as not set up,
     * while the false left by release still passes.
     */
    private final ThreadLocal<Boolean> uploaded = new ThreadLocal<>();
    protected FilterConfig<T> config;
    private int textureId = -12345;

    TextureTarget() {
    }

    public void setConfig(FilterConfig<T> config) {
        if (config == null || config.source == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }

    public final void upload(Size output) {
        if (config == null) {
            throw new IllegalArgumentException("You should init first");
        }
        if (uploaded.get() == null || !uploaded.get()) {
            deleteTexture();// 删除之前那个纹理，并生成新的纹理
            textureId = generateTexture(output)[0];
            uploaded.set(true);
        }
    }

    abstract int[] generateTexture(Size output);

    public void release() {
        uploaded.set(false);
        deleteTexture();
    }

    /**
     * Only ids of zero or above are deleted; the -12345 sentinel and any other negative id are
     * left alone.
     */
    private void deleteTexture() {
        if (textureId != -12345 && textureId >= 0) {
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
        if (uploaded.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }
}
