/*
 * Applies a JSON configuration string to several preference stores, one flag per key. optBoolean
 * never throws, so the catch can only be reached when the JSONObject constructor fails, and in
 * that case nothing is written. Once parsing succeeds every setter runs, and any missing key falls
 * back to its optBoolean default. That default is false except for MulticaseFacebookEnabled and
 * MessageRobotEntranceShow, which default to true.
 */
package com.dorvito.screen.recorder.main.misc;

import android.content.Context;

import com.dorvito.capturefree.recorder.module.receivead.ReceiveAdConfig;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.scene.result.extrainfo.model.ExtraInfoPrefs;
import com.dorvito.screen.recorder.main.videos.live.LiveFeedPrefs;
import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigParser {
    public static void applyConfig(String data) {
        // The labeled block lets null input jump past everything, with the same effect as
        // returning.
        TAG:
        {
            if (data == null) {
                break TAG;
            }

            try {
                Context context = DuRecorderApplication.getAppContext();
                JSONObject object = new JSONObject(data);
                // Without an explicit default, optBoolean returns false for a missing key or a
                // value that is neither a boolean nor the string "true" or "false".
                boolean enabled = object.optBoolean("YouTubeLiveEnabled");
                Logger.debug("fse","YouTubeLiveEnabled:" + enabled);
                AppPreferences.getInstance(context).setYoutubeLoginEnabled(enabled);
                boolean recomEnabled = object.optBoolean("RecomRecedEnabled");
                Logger.debug("fse","RecomRecedEnabled:" + recomEnabled);
                ExtraInfoPrefs.getInstance(context).setRarFlag(recomEnabled);
                boolean rateEnabled = object.optBoolean("RateEnabled");
                Logger.debug("fse", "RateEnabled:" + rateEnabled);
                AppPreferences.getInstance(context).setRateEnabled(rateEnabled);
                boolean twitchLiveEnabled = object.optBoolean("TwitchLiveEnabled");
                Logger.debug("fse", "TwitchLiveEnabled:" + twitchLiveEnabled);
                // Keys and setters are not paired by name; the TwitchLiveEnabled flag is written
                // through setReEnabled.
                AppPreferences.getInstance(context).setReEnabled(twitchLiveEnabled);
                boolean youTubeTagEnabled = object.optBoolean("YouTubeTagEnable");
                Logger.debug("fse", "YouTubeTagEnable:" + youTubeTagEnabled);
                YouTubeLiveSettings.getInstance(context).setLiveTextEnabled(youTubeTagEnabled);
                boolean liveCommentEnabled = object.optBoolean("LiveCommentEnable");
                Logger.debug("fse", "LiveCommentEnable:" + liveCommentEnabled);
                YouTubeLiveSettings.getInstance(context).setLiveChatEnabled(liveCommentEnabled);
                boolean liveCheckSubscribeNumber = object.optBoolean("LiveCheckSubscribeNumber");
                Logger.debug("fse", "LiveCheckSubscribeNumber:" + liveCheckSubscribeNumber);
                // The LiveCheckSubscribeNumber flag is written through setVideoSensitiveEnabled.
                YouTubeLiveSettings.getInstance(context).setVideoSensitiveEnabled(liveCheckSubscribeNumber);
                boolean liveFeedEnabled = object.optBoolean("LiveVideoFeedEnable");
                Logger.debug("fse", "LiveVideoFeedEnable:" + liveFeedEnabled);
                LiveFeedPrefs.getInstance(context).setLiveFeedEnabled(liveFeedEnabled);

                // Not read from the data; true is written on every successful parse.
                boolean recomYouTubeEndEnabled = true;
                Logger.debug("fse", "RecomYoutubeEndEnabled:" + recomYouTubeEndEnabled);
                ExtraInfoPrefs.getInstance(context).setRayeEnabled(recomYouTubeEndEnabled);
                // Defaults to true, so an absent key enables the setting.
                boolean faceBookLiveEnabled = object.optBoolean("MulticaseFacebookEnabled", true);
                Logger.debug("fse", "MulticaseFacebookEnabled:" + faceBookLiveEnabled);
                MultiCastSettings.getInstance(context).setShowFloatingPanelMode(faceBookLiveEnabled);
                boolean toolsEntranceVisible = object.optBoolean("MessageRobotEntranceShow", true);
                Logger.debug("fse", "MessageRobotEntranceShow:" + toolsEntranceVisible);
                LiveToolsPrefs.getInstance(context).setSre(toolsEntranceVisible);
                // These three flags default to false when absent and, unlike the others, are not
                // logged.
                boolean subMessageRobotSwitchVisible = object.optBoolean("SubMsgRobotSwitchVisible", false);
                LiveToolsPrefs.getInstance(context).setSmrsv(subMessageRobotSwitchVisible);
                boolean thanksMessageRobotSwitchVisible = object.optBoolean("DonationMsgRobotSwitchVisible", false);
                LiveToolsPrefs.getInstance(context).setDmrsv(thanksMessageRobotSwitchVisible);
                boolean welcomeMessageRobotSwitchVisible = object.optBoolean("WelcomeMsgRobotSwitchVisible", false);
                LiveToolsPrefs.getInstance(context).setWmrsv(welcomeMessageRobotSwitchVisible);
                boolean receiveAdEntranceVisible = object.optBoolean("ReceiveAdEntranceVisible", false);
                ReceiveAdConfig.getInstance(context).setRecvAdVideoShown(receiveAdEntranceVisible);
            } catch (JSONException e) {
                // Reached only when the input is not a valid JSON object; no preference has been
                // changed by then.
                Logger.debug("fse","get YouTubeLiveEnabled from data pipe failed:");
            }
        }
    }
}
