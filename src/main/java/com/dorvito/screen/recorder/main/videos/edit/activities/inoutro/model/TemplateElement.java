/*
 * Public data for one text element, plus copy(), which copies Style and Bounds value by value.
 * Changes to a copy's style or bounds never reach the original. Strings are shared, which is
 * harmless since they cannot change. A null style or bounds is copied as null.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.inoutro.model;

/**
 * An editable text of an intro/outro template. Bounds are fractions of the frame; style.size is
 * in dp on a 1920x1080 frame (1080x1920 for the vertical layout).
 */
public class TemplateElement {
    public String id;
    public int index;
    public String text;
    public boolean closed;
    /** Key of the font in FontFileManager's cache. */
    public String font;
    public Style style = new Style();
    public Bounds bounds = new Bounds();

    public static class Style {
        public float size;
        /**
         * Defaults are white text, centered, with single line spacing; size and bounds start at 0.
         */
        public String color = "#FFFFFF";
        /** 0 left, 1 center, 2 right. */
        public int alignment = 1;
        public float lineSpacing = 1f;
    }

    public static class Bounds {
        public float left;
        public float top;
        public float width;
        public float height;
    }

    public TemplateElement copy() {
        TemplateElement c = new TemplateElement();
        c.id = id;
        c.index = index;
        c.text = text;
        c.closed = closed;
        c.font = font;
        // A new element already holds its own Style and Bounds, so values are copied into them. A
        // null source replaces them with null instead of leaving the defaults.
        if (style != null) {
            c.style.size = style.size;
            c.style.color = style.color;
            c.style.alignment = style.alignment;
            c.style.lineSpacing = style.lineSpacing;
        } else {
            c.style = null;
        }
        if (bounds != null) {
            c.bounds.left = bounds.left;
            c.bounds.top = bounds.top;
            c.bounds.width = bounds.width;
            c.bounds.height = bounds.height;
        } else {
            c.bounds = null;
        }
        return c;
    }
}
