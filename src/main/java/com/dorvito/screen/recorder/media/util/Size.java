/*
 * Mutable width and height pair whose toString gives text such as "<1280x720>". Without an equals
 * or hashCode override, two instances compare by identity, not by value.
 */
package com.dorvito.screen.recorder.media.util;

public class Size {

    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "<" + width + "x" + height + ">";
    }
}
