package com.dorvito.screen.recorder.media;

/**
 * Raw resource ids of the hexagon mosaic shaders.
 */
public final class MediaResources {

    /**
     * Fixed numeric ids for the fragment and vertex shader raw resources.
     */
    public static final class RawIds {
        public static final int hexagon_mosaic_frag = 2131623942;
        public static final int hexagon_mosaic_vert = 2131623943;
    }
}
