/*
 * Describes a floating window as an anchor box: the center comes from the window, and the size
 * from the content view captured at construction. Left and top subtract half the size from the
 * center; for example, a center of (500,800) and a size of 120x100 give (440,750).
 */
package com.dorvito.screen.recorder.main.recorder.floatingwindow.common;

import android.graphics.Point;
import android.view.View;

import com.dorvito.screen.recorder.ui.FloatingWindow;

public class ViewPositionHelper {

    private FloatingWindow window;
    private View view;

    public ViewPositionHelper(FloatingWindow window) {
        this.window = window;
        this.view = window.getContentView();
    }

    public Point getPosition() {
        return window.getCenter();
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    public int getLeft() {
        return getPosition().x - getWidth() / 2;
    }

    public int getTop() {
        return getPosition().y - getHeight() / 2;
    }

}
