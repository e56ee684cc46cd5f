/*
 * Stores video-edit flags in the private preferences file "sp_video_edit": one new-function prompt
 * flag per VideoEditToolList.NewFuncId, plus one save-board flag. A single lazily created instance
 * seeds the prompt flags when it is built. clearPromptFlag turns one prompt off and drops the
 * save-board flag once no prompt remains on.
 */
package com.dorvito.screen.recorder.main.videos.edit;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.main.videos.edit.activities.VideoEditToolList;

public class VideoEditPrefs extends BasePrefs {

    private Context appContext;
    private static VideoEditPrefs sInstance;

    /**
     * Creation uses double-checked locking, so the context passed to later calls is ignored.
     */
    public static VideoEditPrefs getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VideoEditPrefs.class) {
                if (sInstance == null) {
                    sInstance = new VideoEditPrefs(context);
                }
            }
        }
        return sInstance;
    }

    private VideoEditPrefs(Context context) {
        // Prefers the application context and falls back to the given context when
        // getApplicationContext returns null.
        appContext = context.getApplicationContext();
        appContext = appContext != null ? appContext : context;

        initPromptFlags(VideoEditToolList.NewFuncId.values());
    }

    @Override
    protected SharedPreferences getPreferences() {
        return appContext.getSharedPreferences("sp_video_edit", Context.MODE_PRIVATE);
    }

    /**
     * An empty id list clears the whole file. Otherwise, only ids with no stored key are set to
     * true; existing values, including prompts already cleared to false, are kept. The save-board
     * flag is raised only when at least one new key is added, and all writes go in one
     * beginEdit/commitEdit batch.
     */
    private void initPromptFlags(VideoEditToolList.NewFuncId[] newFuncIds) {
        if (newFuncIds.length == 0) {
            clearAll();
        } else {
            beginEdit();
            boolean hasNewFuncPrompt = false;
            for (VideoEditToolList.NewFuncId funcId : newFuncIds) {
                if (!contains("k_nfp_" + funcId.toString())) {
                    putBoolean("k_nfp_" + funcId.toString(), true);
                    hasNewFuncPrompt = true;
                }
            }
            if (hasNewFuncPrompt) {
                putBoolean("k_svebrd", true);
            }
            commitEdit();
        }
    }

    public void clearPromptFlag(VideoEditToolList.NewFuncId funcId) {
        putBoolean("k_nfp_" + funcId.toString(), false);
        // Rescans only while the save-board flag is set. With two ids both prompted, clearing one
        // keeps the board flag; clearing the second finds none prompted and clears it.
        if (isSaveBoardShown()) {
            VideoEditToolList.NewFuncId[] ids = VideoEditToolList.NewFuncId.values();
            boolean isSaveBoardToBeShown = false;
            for (VideoEditToolList.NewFuncId id : ids) {
                if (isPrompted(id)) {
                    isSaveBoardToBeShown = true;
                    break;
                }
            }
            if (!isSaveBoardToBeShown) {
                clearSaveBoardFlag();
            }
        }
    }

    public boolean isPrompted(VideoEditToolList.NewFuncId funcId) {
        return getBoolean("k_nfp_" + funcId.toString(), false);
    }

    public boolean isSaveBoardShown() {
        return getBoolean("k_svebrd", false);
    }

    public void clearSaveBoardFlag() {
        putBoolean("k_svebrd", false);
    }
}
