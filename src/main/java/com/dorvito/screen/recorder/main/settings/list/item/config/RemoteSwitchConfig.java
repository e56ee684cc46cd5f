/*
 * Reads an enabled flag and a force flag from a JSON string and stores the enabled flag in
 * AppPreferences, either when forced or when isConfigFetchedOnce reports false.
 */
package com.dorvito.screen.recorder.main.settings.list.item.config;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSwitchConfig {

    public static final String TAG = "a";
    /**
     * These are static, so a failed parse leaves the values from the last successful one, and a
     * string with enabled but no force updates only enabled.
     */
    private static boolean enabled = false;
    private static boolean forced = false;

    public static void apply(String settings) {
        parseJson(settings);
        if (forced || !AppPreferences.getInstance(DuRecorderApplication.getAppContext())
                .isConfigFetchedOnce()) {
            AppPreferences.getInstance(DuRecorderApplication.getAppContext())
                    .setOnlineConfigFetched(enabled);
        }
    }


    private static void parseJson(String configOptions) {
        try {
            JSONObject jsonObject = new JSONObject(configOptions);
            enabled = jsonObject.getBoolean("enabled");
            forced = jsonObject.getBoolean("force");
        } catch (JSONException e) {
            Logger.error(TAG, "json error , string content = " + configOptions, e);
        }
    }
}
