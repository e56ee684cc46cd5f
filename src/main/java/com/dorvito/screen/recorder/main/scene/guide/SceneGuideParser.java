/*
 * Loads the remote scene-guide config, which has the shape
 * {"config":{"pkgEnable":bool,"clsEnable":bool},"data":{"<type>":{"pkg":[...],"cls":[...]}}}.
 * loadConfig parses it on a background thread, stores the two switches in AppPreferences and
 * replaces the stored rows. It then calls SceneGuideChecker.startPolling on the UI thread, so
 * polling starts only after the new rows are in the table.
 */
package com.dorvito.screen.recorder.main.scene.guide;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneGuideParser {
    /**
     * Replaces the table contents with the given list through logSaveResult.
     */
    static void saveScenes(List<SceneGuideEntry> guideList) {
        logSaveResult(guideList);
    }

    public static void loadConfig(String configString) {
        if (TextUtils.isEmpty(configString)) {
            Logger.debug("SceneGuideParser", "数据通道获取数据为空");
            return;
        }

        // The parse and the database writes run off the main thread; startPolling is posted back
        // to the UI thread only after the save has finished.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                List<SceneGuideEntry> guideList = SceneGuideParser.parseConfig(configString);
                saveScenes(guideList);

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SceneGuideChecker.startPolling(DuRecorderApplication.getAppContext());
                    }
                });
            }
        });
    }

    private static List<SceneGuideEntry> parseConfig(String configString) {
        // On a JSONException the entries added so far are still returned and saved. For example,
        // if the second type key lacks "cls", the first key's rows and its pkg rows are kept.
        List<SceneGuideEntry> resultList = new ArrayList();
        try {
            JSONObject json = new JSONObject(configString);

            JSONObject configJson = json.getJSONObject("config");
            // The switches are stored before "data" is read, so they are updated even if parsing
            // the data fails.
            boolean pkgEnable = configJson.getBoolean("pkgEnable");
            boolean clsEnable = configJson.getBoolean("clsEnable");
            AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setBackgroundPlaybackEnabled(pkgEnable);
            AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setBackgroundCameraEnabled(clsEnable);


            JSONObject entries = json.getJSONObject("data");
            Iterator<String> keysIterator = entries.keys();

            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // Each key under "data" becomes the type of its rows. For example,
                // "game":{"pkg":["a","b"],"cls":["c"]} yields three entries: two package rows and
                // one class row.
                JSONObject entry = entries.getJSONObject(key);
                JSONArray pkgArray = entry.getJSONArray("pkg");
                int size = pkgArray.length();
                for (int i = 0; i < size; i++) {
                    SceneGuideEntry guideEntry = new SceneGuideEntry();
                    guideEntry.setPkg((String) pkgArray.get(i));
                    guideEntry.setType(key);
                    resultList.add(guideEntry);
                }

                JSONArray clsArray = entry.getJSONArray("cls");
                int clssize = clsArray.length();
                for (int i = 0; i < clssize; i++) {
                    SceneGuideEntry guideEntry = new SceneGuideEntry();
                    guideEntry.setClassName((String) clsArray.get(i));
                    guideEntry.setType(key);
                    resultList.add(guideEntry);
                }
            }
        } catch (JSONException e) {
            Logger.debug("SceneGuideParser", "解析数据出错：e=" + e.getMessage());
        }

        return resultList;
    }

    private static void logSaveResult(List<SceneGuideEntry> guideList) {
        // Old rows are deleted first, so the table holds only the latest config. The two logged
        // values are the number of deleted rows and the id of the last inserted row.
        int rowid = SceneGuidePersistence.deleteAll();
        long lastRowId = SceneGuidePersistence.insertAll(guideList);

        Logger.debug("SceneGuideParser", "删除的数据最后一行id:" + rowid);
        Logger.debug("SceneGuideParser", "保存的数据最后一行id:" + lastRowId);
    }
}
