/*
 * Stores tool-page flags in a private SharedPreferences file and decides whether video editing is
 * available by asking VideoEditPrefs. A single instance is created lazily and keeps the
 * application context where one exists, so callers may pass any context.
 */
package com.dorvito.screen.recorder.main.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.main.videos.edit.VideoEditPrefs;

public class ToolsPrefs extends BasePrefs {
    private static ToolsPrefs instance;
    private Context context;

    /**
     * Double-checked locking. Only the context from the first call is used; contexts passed in
     * later calls are ignored.
     */
    public static ToolsPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (ToolsPrefs.class) {
                if (instance == null) {
                    instance = new ToolsPrefs(context);
                }
            }
        }
        return instance;
    }

    private ToolsPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        this.context = appContext != null ? appContext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("sp_tools_new", Context.MODE_PRIVATE);
    }

    public boolean isToolsEnabled() {
        // Requires both the stored flag, which is true until disableTools writes false, and
        // video-edit availability.
        return getBoolean("k_stnrd_v170", true) && isStreamingAvailable();
    }

    public void disableTools() {
        putBoolean("k_stnrd_v170", false);
    }

    private boolean isStreamingAvailable() {
        return isVideoEditAvailable();
    }


    /**
     * Returns whatever VideoEditPrefs reports for its save-board flag. ToolsFragment uses this
     * value to show or hide the new mark.
     */
    public boolean isVideoEditAvailable() {
        VideoEditPrefs prefs = VideoEditPrefs.getInstance(context);

        return prefs.isSaveBoardShown();
    }

    public void resetVideoEdit() {
        VideoEditPrefs prefs = VideoEditPrefs.getInstance(context);
        prefs.clearSaveBoardFlag();
    }
}
