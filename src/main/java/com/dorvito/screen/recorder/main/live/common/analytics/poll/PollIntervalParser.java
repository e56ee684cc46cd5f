/*
 * Reads a JSON object of per-platform poll intervals, given in seconds, and writes each positive
 * value into that platform's settings store. Only the "YouTube", "Facebook" and "Twitch" sections
 * are read. A missing section leaves that platform's settings untouched. Every setting is written
 * immediately, one at a time, as its key is read.
 */
package com.dorvito.screen.recorder.main.live.common.analytics.poll;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PollIntervalParser {
    public static void parseIntervals(String json) {
        // Null, empty or whitespace-only input changes nothing.
        if (json == null || json.trim().length() == 0) {
            return;
        }

        try {
            JSONObject data = new JSONObject(json);
            JSONObject ytb = data.optJSONObject("YouTube");
            if (ytb != null) {
                // optLong gives 0 for a missing key or one that cannot be read as a number, so the
                // t > 0 check skips it and the stored value stays; negative values are skipped the
                // same way.
                long t = ytb.optLong("MinInterval");
                Logger.log("lcpit", "YTB Chat poll interval:" + t + "s.");
                if (t > 0) {
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveCheckInterval(t);
                }

                long vt = ytb.optLong("VMinInterval");
                Logger.log("lcpit", "YTB Viewer poll interval:" + vt + "s.");
                if (vt > 0) {
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setLiveVideoInterval(vt);
                }

                // The three keys starting here have fallbacks, so when absent they still write 10,
                // 10 and 5. Example: {"YouTube":{"MinInterval":15}} stores 15 as the live check
                // interval, leaves the video interval alone, and sets the other three to 10, 10
                // and 5.
                long ovt = ytb.optLong("OtherLiveViewerCountInterval", 10);
                Logger.log("lcpit", "YTB 直播详情页 Viewer poll interval:" + ovt + "s.");
                if (ovt > 0) {
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setOnlineVideoPollInterval(ovt);
                }

                long oct = ytb.optLong("OtherLiveChatInterval", 10);
                Logger.log("lcpit", "YTB 直播详情页 Live chat poll interval:" + oct + "s.");
                if (oct > 0) {
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setOnlineChatPollInterval(oct);
                }


                long sync = ytb.optLong("SMinInterval", 5);
                Logger.log("lcpit", "YTB 直播订阅列表 poll interval:" + sync + "s.");
                if (sync > 0) {
                    YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).setSyncInterval(sync);
                }
            }

            JSONObject fb = data.optJSONObject("Facebook");
            if (fb != null) {
                long t = fb.optLong("MinInterval");
                Logger.log("lcpit", "FB Chat poll interval:" + t + "s.");
                if (t > 0) {
                    FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).setLiveCheckInterval(t);
                }
            }

            JSONObject twit = data.optJSONObject("Twitch");
            if (twit != null) {
                long t = twit.optLong("MinInterval");
                Logger.log("lcpit", "TT Chat poll interval:" + t + "s.");
                if (t > 0) {
                    TwitchPrefs.getInstance(DuRecorderApplication.getAppContext()).setCheckInterval(t);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
