/*
 * Adds no behavior of its own: both constructors hand their arguments straight to
 * CircleProgressBar, so drawing and setProgress work exactly as in that class, and layouts can
 * inflate it from XML.
 */
package com.dorvito.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvito.screen.recorder.main.videos.youtube.controller.CircleProgressBar;

/**
 * The editor's progress ring (0..100): the player's CircleProgressBar under the name the edit
 * screens use.
 */
public class CircleProgressView extends CircleProgressBar {

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
