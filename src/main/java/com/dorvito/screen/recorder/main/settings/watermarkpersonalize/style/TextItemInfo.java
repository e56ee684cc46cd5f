/*
 * Watermark item holding its text, color and size, and reporting its type as TextItemInfo.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style;

public class TextItemInfo extends WatermarkItem {
    public String text;
    public int color;
    public float size;

    @Override
    public String getType() {
        return "TextItemInfo";
    }
}
