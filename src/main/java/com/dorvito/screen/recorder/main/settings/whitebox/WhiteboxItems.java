/*
 * Maps white-box keys to display labels. The LinkedHashMap keeps the order in which fillLabels
 * adds them, and the list shows the keys in that order.
 */
package com.dorvito.screen.recorder.main.settings.whitebox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WhiteboxItems {
    private static Map<String, String> labels = new LinkedHashMap<>();

    public static void fillLabels() {
        labels.put(WhiteboxEventKeys.tenSecondEvent, "白盒测试界面崩溃分支");
        labels.put(WhiteboxEventKeys.youtubeStartFailEvent, "youtube请求失败");
        labels.put(WhiteboxEventKeys.encodeErrorEvent, "推流编码失败");
        labels.put(WhiteboxEventKeys.publishErrorEvent, "推流连接失败");
    }

    public static List<String> loadItemKeys() {
        // Runs on every load; putting the same keys again replaces their values, so repeated loads
        // add no duplicates.
        fillLabels();
        return new ArrayList<>(labels.keySet());
    }

    public static String getLabel(String key) {
        String label = labels.get(key);
        // A key without a label is shown as the key itself.
        return label != null ? label : key;
    }
}
