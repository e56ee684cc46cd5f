/*
 * Plain holder for one selectable entry: a display label, an int value and the platform type it
 * stands for, all public and mutable.
 */
package com.dorvito.screen.recorder.main.live.common.ui.select;

import com.dorvito.screen.recorder.main.live.common.LiveController;

public class SelectItem {
    public String label;
    public int value;
    public LiveController.PlatformType callback;

    public SelectItem() {
    }

    public SelectItem(LiveController.PlatformType callback, String label, int value) {
        this.callback = callback;
        this.label = label;
        this.value = value;
    }

}
