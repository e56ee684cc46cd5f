/*
 * Watermark item holding an image file path, typed as ImageItemInfo.
 */
package com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style;

public class ImageItemInfo extends WatermarkItem {
    public String path;

    @Override
    public String getType() {
        return "ImageItemInfo";
    }
}
