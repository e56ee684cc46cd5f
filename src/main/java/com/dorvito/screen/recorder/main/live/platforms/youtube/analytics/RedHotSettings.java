/*
 * Tracks whether "new" badges should show for the live-tool list and the latency-level list,
 * stored in the private sp_youtube_red_hot preferences. The static initializer runs once, on first
 * use of the class. It turns every ToolKind and LatencyLevel constant into a key and registers
 * each set, which raises a badge flag when any key has never been stored before. Callers then read
 * the two flags with hasNewTopicBadge and hasNewSportBadge, and lower them with the clear methods.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeLatencySettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.LiveToolBuilder;

/**
 * tool/sport icon badge
 */

public class RedHotSettings {
	private static SharedPreferences preferences;

	static {
		preferences = DuRecorderApplication.getAppContext().getSharedPreferences("sp_youtube_red_hot", Context.MODE_PRIVATE);
		//注册tool 和 sport topic
		LiveToolBuilder.ToolKind[] toolKinds = LiveToolBuilder.ToolKind.values();
		String[] keys = new String[toolKinds.length];
		for (int i = 0; i <toolKinds.length; i++) {
			keys[i] =  toolKinds[i].toString();
		}
		registerTopicKeys(keys);

		YoutubeLatencySettings.LatencyLevel[] latencyLevels = YoutubeLatencySettings.LatencyLevel.values();
		String[] sportKeys = new String[latencyLevels.length];
		for (int i = 0; i < sportKeys.length; i++) {
			sportKeys[i] = latencyLevels[i].toString();
		}
		registerSportKeys(sportKeys);
	}

	/**
	 * Only the presence of a k_nltp_ key matters, not its value. A key stored on an earlier launch
	 * is skipped, so the flag rises only when a ToolKind constant is added, e.g. a fourth constant
	 * after three were stored. An empty array lowers the flag only if it was ever written.
	 */
	private static void registerTopicKeys(final String[] topicKeys) {
		SharedPreferences.Editor editor = preferences.edit();
		if(topicKeys.length == 0){
			//has none, clear the flag
			if(preferences.contains("k"+"_"+"sltbrd")){
                editor.putBoolean("k"+"_"+"sltbrd", false);
            }

        }else {
            boolean hasNewTopic = false;
            for(String topic : topicKeys){
                if(!preferences.contains("k_nltp_" + topic)){
                    editor.putBoolean("k_nltp_" + topic, true);
                    hasNewTopic = true;
                }
            }
            if(hasNewTopic) {
                editor.putBoolean("k" + "_" + "sltbrd", true);
            }
        }
		editor.apply();
	}

	public static boolean hasNewTopicBadge() {
		return preferences.getBoolean("k"+"_"+"sltbrd", false);
	}

	/**
	 * Clearing leaves the per-key entries in place, so the badge stays off until a constant never
	 * seen before is registered.
	 */
	public static void clearNewTopicBadge() {
		preferences.edit().putBoolean("k"+"_"+"sltbrd", false).apply();
	}

	private static void registerSportKeys(final String[] sportKeys) {
		//if has new sport topic, update flag
		SharedPreferences.Editor editor = preferences.edit();
		if(sportKeys.length == 0){
			//has none, clear the flag
			if(preferences.contains("k"+"_"+"slsbrd")){
                editor.putBoolean("k"+"_"+"slsbrd", false);
            }

        }else {
            boolean hasNew = false;
            for(String topic : sportKeys){
                if(!preferences.contains("k_nlsp_" + topic)){
                    editor.putBoolean("k_nlsp_" + topic, true);
                    hasNew = true;
                }
            }
            if(hasNew) {
                editor.putBoolean("k"+"_"+"slsbrd", true);
            }
        }
		editor.apply();
	}

	public static boolean hasNewSportBadge() {
		return preferences.getBoolean("k"+"_"+"slsbrd", false);
	}

	public static void clearNewSportBadge() {
		preferences.edit().putBoolean("k"+"_"+"slsbrd", false).apply();
	}
}
