/*
 * Callbacks the presenter uses to drive the positioning screen: mode, per-view visibility,
 * rectangle map, switch states, reset and opening settings.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.graphics.RectF;
import android.util.SparseArray;

public interface LocationView {

    void setMode(int newsMode);

    void setViewVisible(int viewId, boolean visible);

    void setLocations(SparseArray<RectF> locations);

    void setSwitches(boolean donation, boolean news);

    void resetView();

    void showSettings();
}
