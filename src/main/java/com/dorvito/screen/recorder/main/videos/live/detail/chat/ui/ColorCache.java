/*
 * Gives each key a random color once and keeps it in an LRU cache of up to 2000 keys. A key keeps
 * the same color until it is evicted.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.chat.ui;

import android.graphics.Color;
import android.util.LruCache;

class ColorCache {
    private static LruCache<String, Integer> cache = new LruCache<String, Integer>(2000);
    public static int colorFor(String key) {
        if (cache.get(key) != null) {
            return cache.get(key);
        } else {
            Integer value = randomColor();
            cache.put(key, value);
            return value;
        }
    }
    private static int randomColor() {
        // Only the hue varies, from 0 to 360. Every color shares saturation 0.9 and brightness
        // 0.75.
        float h = (float) (Math.random() * 360f);
        float s = 0.9f;
        float v = 0.75f;
        return Color.HSVToColor(new float[] { h, s, v });
    }
}
