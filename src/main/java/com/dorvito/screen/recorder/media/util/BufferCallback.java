/*
 * The callback a FrameBuffer's release invokes on its owner; FrameBuffer always passes error as
 * false.
 */
package com.dorvito.screen.recorder.media.util;

/**
 * Told when the consumer of a {@link FrameBuffer} hands it back, so the owner can reuse it.
 */
public interface BufferCallback {
    void onBufferReleased(FrameBuffer buffer, boolean error);
}
