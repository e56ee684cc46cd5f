/*
 * Reads the TamagoLiveEnabled flag from a JSON config string and stores it in the app preferences.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.util;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveEnabledParser {
    public static void applyTamagoEnabled(String config) {
        // A null or empty config leaves the stored flag as it was, and so does unparsable JSON,
        // which is only logged.
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject json = new JSONObject(config);
                // optBoolean gives false when the key is absent or can't be read as a boolean, so
                // a config of {} turns the feature off.
                boolean tmglIsEnabled = json.optBoolean("TamagoLiveEnabled");
                Logger.log("tse", "TamagoLiveEnabled:" + tmglIsEnabled);
                AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setTmgleEnabled(tmglIsEnabled);
            } catch (JSONException e) {
                Logger.log("tse", "get TamagoLiveEnabled from data pipe failed:");
            }
        }
    }
}
