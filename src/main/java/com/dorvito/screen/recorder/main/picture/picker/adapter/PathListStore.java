/*
 * Holds path lists in one static map shared by the whole process, so a list can be handed between
 * screens by key; entries stay until removed or cleared.
 */
package com.dorvito.screen.recorder.main.picture.picker.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PathListStore {
    private static Map<String, ArrayList<String>> pathLists = new HashMap<>();

    public static ArrayList<String> getPathList(String key) {
        // Returns null for an unknown key.
        return pathLists.get(key);
    }

    public static void putPathList(String key, ArrayList<String> pathList) {
        pathLists.put(key, pathList);
    }

    public static void removePathList(String key) {
        pathLists.remove(key);
    }

    public static void clearAll() {
        pathLists.clear();
    }

}
