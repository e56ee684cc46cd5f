/*
 * An abstract class that extends LiveStreamer and adds no members of its own.
 */
package com.dorvito.screen.recorder.main.live.platforms.base;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.LiveStreamer;

public abstract class PlatformBase extends LiveStreamer {
}
