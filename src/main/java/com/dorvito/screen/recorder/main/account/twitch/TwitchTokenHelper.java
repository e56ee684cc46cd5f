/*
 * Keeps the Twitch OAuth access token in the TwitchPrefs stream-key slot, which
 * TwitchLoginManager.isLoggedIn reads.
 */
package com.dorvito.screen.recorder.main.account.twitch;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;

public class TwitchTokenHelper {
    public static String getAuthorizationHeader() {

        // Builds an Authorization header value; for example, token abc gives "OAuth abc".
        return "OAuth " + getAccessToken();
    }

    public static void saveAccessToken(String token) {
        TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).setStreamKey(token);
    }

    public static String getAccessToken() {
        return TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).getStreamKey();
    }
}
