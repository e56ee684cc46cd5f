/*
 * Receives viewer counts either as old and new totals or as a change together with the new total.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

public interface ViewerCountListener {
    void onViewerCount(int oldCount, int newCount);
    void onViewerChange(int delta, int totalCount);
}
