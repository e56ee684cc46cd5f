/*
 * Mutable input for FilterEngine.process; each field stays 0 until set.
 */
package com.dorvito.screen.recorder.utils.image.filter;

/**
 * What FilterEngine does to a bitmap: the filter type, its strength and the working size.
 */
public class FilterParams {
    public int width;
    public int height;
    public int type;
    public int level;
}
