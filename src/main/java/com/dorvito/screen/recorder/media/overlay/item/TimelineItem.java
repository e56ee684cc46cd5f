/*
 * Mutable record of one overlay on the timeline: a time range in microseconds, a center, a size,
 * an aspect ratio, a rotation, a selection flag and a source of generic type. ItemTimeline sorts
 * and matches items by rangeUs, and DecorationDrawer pools targets keyed by item identity.
 */
package com.dorvito.screen.recorder.media.overlay.item;

import android.util.Pair;

public class TimelineItem<T> {

    // 时间戳设置
    public Pair<Long, Long> rangeUs;  // 时间线范围

    // 中心点
    public float centerX;
    public float centerY;

    // 宽高设置
    public float width;
    public float height;
    public float aspectRatio;

    public float rotation;

    public boolean selected; // 是否被选中

    public T source;
    /**
     * ItemTimeline overwrites this with the item's position in its input list; a lower value is
     * drawn first.
     */
    public int index; // 覆盖的时候使用的序

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints one field per line and writes null when rangeUs is unset.
        builder.append("width:").append(width).append("\n")
                .append("height:").append(height).append("\n")
                .append("aspectRatio:").append(aspectRatio).append("\n")
                .append("centerX:").append(centerX).append("\n")
                .append("centerY:").append(centerY).append("\n")
                .append("src:").append(source).append("\n")
                .append("rotation:").append(rotation).append("\n")
                .append("rangeUs:")
                .append(rangeUs == null ? "null" : "" + rangeUs.first + "/" + rangeUs.second);
        return builder.toString();
    }

    public boolean isPlaceholder() {
        return false;
    }

}
