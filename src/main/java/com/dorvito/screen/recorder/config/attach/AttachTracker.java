/*
 * Keeps per-file notes in one private preferences file, addressed by key + path. Every store, copy
 * and remove goes through write, which either adds to the open batch editor or applies a one-off
 * edit. Reads go straight to the preferences. The many public names are thin aliases of these few
 * operations.
 */
package com.dorvito.screen.recorder.config.attach;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

/**
 * What was on screen when a recording or screenshot was made (the foreground app's class,
 * package and name; the first and last app of a recording), stored per file under
 * key + file path and kept up as files are edited, renamed, merged or deleted. Writes between a
 * begin and an end call are applied together at the end. Callers use several names for each.
 */
public class AttachTracker {
    /**
     * Built once from the application context; getInstance is synchronized, so two threads never
     * create two instances.
     */
    private static AttachTracker instance;

    private final SharedPreferences prefs;
    /**
     * Non-null only between beginBatch and endBatch.
     */
    private SharedPreferences.Editor batch;

    public static synchronized AttachTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AttachTracker(context.getApplicationContext());
        }
        return instance;
    }

    private AttachTracker(Context context) {
        prefs = context.getSharedPreferences("sp_attach", Context.MODE_PRIVATE);
    }

    // ---- batches ----

    public synchronized void beginBatch() {
        // A nested begin reuses the open editor. There is no count, so the first endBatch applies
        // everything and closes the batch.
        if (batch == null) {
            batch = prefs.edit();
        }
    }

    public synchronized void endBatch() {
        if (batch != null) {
            // apply updates the in-memory values at once and writes the file in the background.
            batch.apply();
            batch = null;
        }
    }

    public void beginTransaction() { beginBatch(); }
    public void endTransaction() { endBatch(); }
    public void startTracking() { beginBatch(); }
    public void stopTracking() { endBatch(); }
    public void beginTracking() { beginBatch(); }
    public void endTracking() { endBatch(); }
    public void beginEdit() { beginBatch(); }
    public void endEdit() { endBatch(); }
    public void flushPending() { beginBatch(); }
    public void commitPending() { endBatch(); }

    @SuppressLint("CommitPrefEdits")
    private synchronized void write(String key, String value) {
        SharedPreferences.Editor editor = batch != null ? batch : prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // Outside a batch each write is applied on its own.
        if (batch == null) {
            editor.apply();
        }
    }

    public String get(String path, String key) {
        // Values are stored under key followed by path: key "attach_app_first" and path "/a.mp4"
        // give "attach_app_first/a.mp4". Edits still held in an open batch are not seen here until
        // endBatch applies them.
        return prefs.getString(key + path, null);
    }

    // ---- store ----

    public void putAttachInfo(String path, String key, String value) {
        write(key + path, value);
    }

    public void logKeyValue(String path, String key, String value) {
        putAttachInfo(path, key, value);
    }

    // ---- copy to a new file ----

    public void copyAttachInfo(String src, String dst, String key) {
        String value = get(src, key);
        // A source with no value leaves any value already stored for the destination in place.
        if (value != null) {
            write(key + dst, value);
        }
    }

    public void trackAttach(String src, String dst, String key) {
        copyAttachInfo(src, dst, key);
    }

    public void recordAttach(String src, String dst, String key) {
        copyAttachInfo(src, dst, key);
    }

    /** A merged file takes the "first" value of its first source and the other values of the last. */
    public void trackAttach(List<String> sources, String dst, String key) {
        if (sources == null || sources.isEmpty()) {
            return;
        }
        // With sources [a, b, c], "attach_app_first" comes from a and every other key from c.
        if (TextUtils.equals(key, "attach_app_first")) {
            copyAttachInfo(sources.get(0), dst, key);
        } else {
            copyAttachInfo(sources.get(sources.size() - 1), dst, key);
        }
    }

    // ---- remove ----

    public void remove(String path, String key) {
        // Passing null to write removes the entry.
        write(key + path, null);
    }

    public void updateAttachInfo(String path, String key) {
        remove(path, key);
    }

    public void recordAttach(String path, String key) {
        remove(path, key);
    }
}
