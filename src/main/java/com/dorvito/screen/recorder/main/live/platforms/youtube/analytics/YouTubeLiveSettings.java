/*
 * Holds the YouTube live-streaming settings as typed getters and setters over the private sp_live
 * preferences, each tied to one fixed key with its own default. Reads and writes go through the
 * inherited BasePrefs helpers, which reach the store through getPreferences. getInstance creates
 * one shared instance lazily. A few values are derived when written or read: the channel live
 * link, the token deadline, the default live profile and the per-suffix credential keys.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.api.playlist.Playlist;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.prefs.BasePrefs;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;

/**
* YouTube直播设置
 * 
*/
public class YouTubeLiveSettings extends BasePrefs {
	private static YouTubeLiveSettings instance;
	private Context appContext;

	/**
	 * The Context passed on the first call decides the stored context, and later arguments are
	 * ignored. The second check inside the class lock keeps two racing first callers from each
	 * building an instance.
	 */
	public static YouTubeLiveSettings getInstance(Context appContext) {
		if (instance == null) {
			synchronized (YouTubeLiveSettings.class) {
				if (instance == null) {
					instance = new YouTubeLiveSettings(appContext);
				}
			}
		}
		return instance;
	}

	/**
	 * Keeping the application context rather than the passed one lets the singleton outlive any
	 * screen. The passed context is used only when getApplicationContext returns null.
	 */
	private YouTubeLiveSettings(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		this.appContext = appContext;
	}

	@Override
	protected SharedPreferences getPreferences() {
		return appContext.getSharedPreferences("sp_live", Context.MODE_PRIVATE);
	}

	public String getLiveResolution() {
		// When no resolution is stored, the default comes from ResolutionSettings on each call,
		// and getLiveProfile derives its own default from this value.
		return getString("k_lr", ResolutionSettings.getDefaultResolution());
	}

	public boolean isLiveNotifyAll() {
		return getBoolean("k_lnla", true);
	}

	public void setLiveNotifyScreen(boolean liveNotifyScreen) {
		putBoolean("k_lnsc", liveNotifyScreen);
	}

	public boolean isLiveNotifyScreen() {
		return getBoolean("k_lnsc", false);
	}

	public void setLiveResolution(String liveResolution) {
		putString("k_lr", liveResolution);
	}

	public void setPrivacyStatus(String privacyStatus) {
		putString("k_ps", privacyStatus);
	}

	public String getPrivacyStatus() {
		return getString("k_ps", "public");
	}

	public void setLiveNotifyLink(boolean liveNotifyLink) {
		putBoolean("k_lnsli", liveNotifyLink);
	}

	public boolean isLiveNotifyLink() {
		return getBoolean("k_lnsli", false);
	}

	public void setLiveNotifyAll(boolean liveNotifyAll) {
		putBoolean("k_lnla", liveNotifyAll);
	}

	public void setLiveChannelId(String channelId) {
		// A non-empty id is expanded into the channel's live-page address. A null or empty id
		// stores null, so getLiveStreamLink then returns its null default.
		if (!TextUtils.isEmpty(channelId)) {
			putString("k_lsl", "https://www.youtube.com/channel/" + channelId + "/live");
		} else {
			putString("k_lsl", null);
		}
	}

	public String getLiveStreamLink() {
		return getString("k_lsl", null);
	}

	public void setLiveCheckInterval(long liveCheckInterval) {
		putLong("k_lci", liveCheckInterval);
	}

	public long getLiveCheckInterval() {
		return getLong("k_lci", 30);
	}

	public void setLiveTextEnabled(boolean enabled) {
		putBoolean("k_lte", enabled);
	}

	public void setLiveVideoInterval(long liveVideoInterval) {
		putLong("k_lvi", liveVideoInterval);
	}

	public long getLiveVideoInterval() {
		return getLong("k_lvi", 30);
	}

	public void setLiveChatEnabled(boolean liveChatEnabled) {
		putBoolean("k_lct", liveChatEnabled);
	}

	public boolean isLiveChatEnabled() {
		return getBoolean("k_lct", true);
	}

	public void setLiveChatId(String liveChatId) {
		putString("k_lchi", liveChatId);
	}

	public String getLiveChatId() {
		return getString("k_lchi", null);
	}

	public void setLiveVideoChannelId(String liveVideoChannelId) {
		putString("k_lvchtid", liveVideoChannelId);
	}

	public String getLiveVideoChannelId() {
		return getString("k_lvchtid", null);
	}

	public void setLiveChatToken(String liveChatToken) {
		putString("k_lcht", liveChatToken);
	}

	public String getLiveChatToken() {
		return getString("k_lcht", null);
	}

	public void setOnlineVideoPollInterval(long onlineVideoPollInterval) {
		putLong("k_olvpi", onlineVideoPollInterval);
	}

	public long getOnlineVideoPollInterval() {
		return getLong("k_olvpi", 60);
	}

	public void setOnlineChatPollInterval(long onlineChatPollInterval) {
		putLong("k_olcpi", onlineChatPollInterval);
	}

	public long getOnlineChatPollInterval() {
		return getLong("k_olcpi", 10);
	}

	//for hint
	public void setEnabledHintFor(String hint, boolean enabled) {
		// Each hint gets its own key, the hint text followed by _k_leht, so any string works as an
		// id and unknown hints read as false.
		putBoolean(hint + "_" + "k_leht", enabled);
	}

	public boolean isEnabledHintFor(String hint) {
		return getBoolean(hint + "_" + "k_leht", false);
	}

	//for video sensitive
	public void setVideoSensitiveEnabled(boolean enabled) {
		putBoolean("k_lvsen", enabled);
	}

	public boolean isVideoSensitiveEnabled() {
		return getBoolean("k_lvsen", true);
	}

	public void setGoogleAccessToken(String googleAccessToken) {
		putString("k_gat", googleAccessToken);
	}

	public String getGoogleAccessToken() {
		return getString("k_gat", null);
	}

	public void setTokenExpireTime(long value) {
		putLong("k_tet", value);
	}

	public long getTokenExpireTime() {
		return getLong("k_tet", 60 * 60);
	}

	public void setTokenDeadline(long tokenDeadline) {
		// The argument is scaled by 1000 and added to SystemClock.elapsedRealtime. For example, a
		// lifetime of 3600 stored at elapsedRealtime 10,000 gives 3,610,000. Because
		// elapsedRealtime restarts at boot, the stored value only compares meaningfully with
		// readings from the same boot.
		putLong("k_td", tokenDeadline * 1000L + SystemClock.elapsedRealtime());
	}

	//deadline值，距离开机的一个时间值，单位毫秒
	public long getTokenDeadline() {
		return getLong("k_td", 0);
	}

	public void setAccountId(String accountId) {
		putString("k_ai", accountId);
	}

	public String getAccountId() {
		return getString("k_ai", null);
	}

	/**
	 * Reads the Google account name from AppPreferences rather than from the sp_live store, and
	 * does not use this instance's context.
	 */
	public String getUserIdentifier() {
		AppPreferences appPrefs = AppPreferences.getInstance(DuRecorderApplication
				.getAppContext());
		return appPrefs.getGoogleAccountName();
	}

	public String getLiveProfile() {
		// With no stored k_lp value, the default follows the current resolution: 1440p or 2160p
		// yield low, and anything else, including 1080p, yields ultraLow. A stored profile always
		// wins over both.
		String resolution = getLiveResolution();
		String defaultLiveProfile;
		if ("1440p".equals(resolution) || "2160p".equals(resolution)) {
			defaultLiveProfile = "low";
		} else {
			defaultLiveProfile = "ultraLow";
		}
		return getString("k_lp", defaultLiveProfile);
	}

	public void setLiveProfile(String profile) {
		putString("k_lp", profile);
	}

	public void setLiveScreenCapture(boolean enabled) {
		putBoolean("k_lsce", enabled);
	}

	public boolean isLiveScreenCapture() {
		return getBoolean("k_lsce", false);
	}

	public Playlist.PlaylistItem getLiveCredentials() {
		// The string resource read here becomes a key suffix, so each suffix value keeps its own
		// three credential entries. A result is returned only when both id and name are non-empty;
		// an empty description is allowed.
		String email = DuRecorderApplication.getAppContext().getString(R.string
				.Theme_AppCompat_Light_Dialog_Alert);
		String id = getString("k_lgcgi" + email, "");
		String name = getString("k_lgcgn" + email, "");
		String desc = getString("k_lgcgm" + email, "");
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
			return new Playlist.PlaylistItem(id, name, desc);
		}
		return null;
	}

	public void setLiveCredentials(Playlist.PlaylistItem playlistItem) {
		String email = DuRecorderApplication.getAppContext().getString(R.string
				.Theme_AppCompat_Light_Dialog_Alert);
		// A null item writes empty strings to all three keys, which makes getLiveCredentials
		// return null afterwards. The writes sit between beginEdit and commitEdit.
		beginEdit();
		putString("k_lgcgi" + email, playlistItem == null ? "" : playlistItem.id);
		putString("k_lgcgn" + email, playlistItem == null ? "" : playlistItem.title);
		putString("k_lgcgm" + email, playlistItem == null ? "" : playlistItem.description);
		commitEdit();
	}

	public int getLiveVersionCode() {
		return getInt("k_lgvs", 0);
	}

	public void setLiveVersionCode(int value) {
		putInt("k_lgvs", value);
	}

	public void setLiveEntryEnabled(boolean enabled) {
		putBoolean("k_letenr", enabled);
	}

	public boolean isLiveEntryEnabled() {
		return getBoolean("k_letenr", false);
	}

	public void setSyncInterval(long interval) {
		putLong("k_si", interval);
	}

	public long getSyncInterval() {
		return getLong("k_si", 5);
	}

	public void setShowGuideEnabled(boolean enabled) {
		putBoolean("k_lgsge", enabled);
	}

	public boolean isShowGuideEnabled() {
		return getBoolean("k_lgsge", true);
	}

	public void setDefaultRecordBitrate(int bitrateType) {
		putInt("k_drb", bitrateType);
	}

	public int getDefaultRecordBitrate() {
		return getInt("k_drb", 1);
	}

	public void setCustomLiveTitle(String title) {
		putString("k_clit", title);
	}

	public String getCustomLiveTitle() {
		return getString("k_clit", "");
	}

	public void setCustomLiveDescription(String desc) {
		putString("k_clid", desc);
	}

	public String getCustomLiveDescription() {
		return getString("k_clid", "");
	}

	public void setIntroReminderEnabled(boolean enabled) {
		putBoolean("k_irt", enabled);
	}

	public boolean isIntroReminderEnabled() {
		return getBoolean("k_irt", false);
	}

	public void setAutoEnableInLive(boolean autoEnableInLive) {
		putBoolean("k_ayaeil", autoEnableInLive);
	}

	public boolean isAutoEnableInLive() {
		return getBoolean("k_ayaeil", true);
	}

	public void setShowRegionGuide(boolean show) {
		putBoolean("k_srgrd", show);
	}

	public boolean isShowRegionGuide() {
		return getBoolean("k_srgrd", false);
	}

	public void setLiveCoverPrompt(boolean enabled) {
		putBoolean("k_lcfp", enabled);
	}

	public boolean isLiveCoverPrompt() {
		return getBoolean("k_lcfp", true);
	}
}
