package com.dorvito.screen.recorder.ui.notification;

import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-tag record of notification ids handed out, held as lists in a concurrent map. nextId counts
 * down from Integer.MAX_VALUE - 1 for each tag and appends each id it returns. The other methods
 * read the list, drop a whole tag, or remove one id.
 */
class NotificationIds {
    static final Map<String, List<Integer>> tagIds = new ConcurrentHashMap<>();

    static int nextId(String tag) {
        final int defaultId = Integer.MAX_VALUE - 1;
        if (tagIds.get(tag) == null) {
            List<Integer> newIds = new ArrayList<>();
            newIds.add(defaultId);
            tagIds.put(tag, newIds);
        }else {
            if (tagIds.get(tag).size() > 0){
                // The next id is derived from the last element, not from the smallest id. For
                // example, with [2147483646, 2147483645], removing 2147483645 makes the next call
                // return 2147483645 again.
                int lastId = tagIds.get(tag).get(tagIds.get(tag).size() -1);
                // Example: a last id of 2147483646 gives 2147483645. A last id of 0 starts again
                // at Integer.MAX_VALUE - 1.
                int currentId = lastId == 0? defaultId:lastId - 1;
                tagIds.get(tag).add(currentId);
                return currentId;
            }else tagIds.get(tag).add(defaultId);
        }
        return defaultId;
    }

    static List<Integer> getIds(String tag) {
        return tagIds.get(tag);
    }

    static void clearTag(String tag) {
        if (tagIds.get(tag) != null) {
            // Drops the whole list, so the next nextId for this tag starts again at the default.
            tagIds.remove(tag);
            Logger.log("dnime", "Remove by tag:" + tag);
        }else {
            Logger.log("dnime", "Map doesnot contain the tag:" + tag);
        }
    }

    static void removeId(String tag,Integer id) {
        if (tagIds.get(tag) != null) {
            Logger.log("dnime", "Remove notification id by tag : "+ tag + ", id:" + id);
            // List.remove(Object) removes the first matching value and reports whether one was
            // found.
            boolean isSuccessed = tagIds.get(tag).remove(id);
            Logger.log("dnime", "Remove notification id : " + isSuccessed);
        }else{
            Logger.log("dnime", "Map doesnot contain the tag:" + tag);
        }
    }

}
