/*
 * Static lookup from an item count to row sizes that sum to that count; for example, 5 gives rows
 * of 3 then 2.
 */
package com.dorvito.screen.recorder.main.live.common.ui.select;

import java.util.HashMap;
import java.util.Map;

public class SplitTable {

    private static Map<Integer, Integer[]> table = new HashMap<>();

    static {
        table.put(2, new Integer[]{2});
        table.put(3, new Integer[]{3});
        table.put(4, new Integer[]{2, 2});
        table.put(5, new Integer[]{3, 2});
        table.put(6, new Integer[]{3, 3});
        table.put(7, new Integer[]{4, 3});
    }

    /**
     * Returns the shared map itself, and counts outside 2 to 7 have no entry and get null.
     */
    public static Map<Integer, Integer[]> getTable() {
        return table;
    }
}
