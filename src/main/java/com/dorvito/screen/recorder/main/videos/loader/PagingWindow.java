/*
 * Holds an offset, a limit and a total; the offset starts at zero.
 */
package com.dorvito.screen.recorder.main.videos.loader;

public class PagingWindow {

    public int offset = 0;
    public int limit;
    public int total;
}
