/*
 * Abstract base that holds only public mutable fields, with subclasses supplying getType(). Both
 * scales start at 1, and every other field starts at zero or false until set.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style;

/**
 * One personalised watermark: its id, its centre in portrait and in landscape (fractions of the
 * screen), its size as fractions of the screen and the scale it was added with. getType() names
 * the subtype for storage.
 */
public abstract class WatermarkItem {
    public int id;
    public float portraitX;
    public float portraitY;
    public float landscapeX;
    public float landscapeY;
    public float widthRatio;
    public float heightRatio;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public boolean selected;

    public abstract String getType();
}
