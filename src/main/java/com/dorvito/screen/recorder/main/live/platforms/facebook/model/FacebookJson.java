/*
 * Builds a one-field JSON object, {"value":"..."}, and uses it to wrap the privacy setting saved
 * in FbLivePrefs.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.model;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;

public class FacebookJson {

    public static String wrapValue(String value) {
        StringBuilder builder = new StringBuilder();
        // The value is inserted as given. For example, "SELF" gives {"value":"SELF"}, and null
        // gives {"value":"null"}.
        builder.append("{\"").append("value").append("\":\"").append(value).append("\"}");
        return builder.toString();
    }

    public static String getUserIdJson() {
        return wrapValue(FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getPrivacy());
    }

}
