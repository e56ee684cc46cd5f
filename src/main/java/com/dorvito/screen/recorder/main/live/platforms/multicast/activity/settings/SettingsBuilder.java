/*
 * Builds the ordered rows of the multicast live settings screen and answers the login and
 * selection queries that decide what those rows show. buildItems appends a resolution row, an
 * optional channel row, a share row and a logout row with one entry per qualifying platform. It
 * then indexes every item into entriesById. Each row's click calls actionListener.onAction with
 * that row's id, and logout entries also pass the clicked entry as extra. getAccountNames fills
 * the cached list that selectAccount indexes, so it must run first.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings;

import android.content.Context;
import android.util.SparseArray;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.common.ui.setting.item.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings.LogoutItem.LogoutEntry;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.prefs.AppPreferences;

import java.util.List;

public class SettingsBuilder {

    private List<String> accountNames;
    private Context context;
    private MulticastState multicastConfig;

    public SettingsBuilder(Context context, MulticastState multicastConfig) {
        // The application context is kept so that the builder holds no reference to a short-lived
        // screen.
        this.context = context.getApplicationContext();
        this.multicastConfig = multicastConfig;
    }

    public interface ItemActionListener {
        void onAction(int id, Object extra);
    }

    public void buildItems(List<SettingItem> items, SparseArray<SettingItem> entriesById, ItemActionListener actionListener) {

        // The summary comes from getResolutionLabel, so it reflects the value stored through
        // selectAccount.
        items.add(SettingItem.createBuilder(R.id.multicast_live_setting_item_video_resolution)
                .setTitle(context.getString(R.string.durec_live_resolution))
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setSummary(getResolutionLabel())
                .setClickListener(view -> actionListener.onAction(R.id.multicast_live_setting_item_video_resolution, null)));

        // Shown only when isYoutubeLoggedIn returns true; the same check gates the YouTube logout
        // entry below.
        if (isYoutubeLoggedIn()) {
            items.add(SettingItem.createBuilder(R.id.multicast_live_setting_choose_ytb_channel)
                    .setTitle(context.getString(appstacks.message.R.string.Base_Widget_Design_TabLayout))
                    .setIconRes(R.drawable.durec_live_settings_choose_channel_selector)
                    .setSummary(YouTubeLiveSettings.getInstance(context).getLiveChatToken())
                    .setClickListener(view -> actionListener.onAction(R.id.multicast_live_setting_choose_ytb_channel, null)));
        }

        // This row is drawn without its bottom line.
        items.add(SettingItem.createBuilder(R.id.multicast_live_setting_share_live_address)
                .setTitle(context.getString(R.string.durec_share_live_stream))
                .setIconRes(R.drawable.durec_settings_share_app_selector)
                .setClickListener(view -> actionListener.onAction(R.id.multicast_live_setting_share_live_address, null))
                .setShowLine(false));

        // Starts with its divider hidden; it gets entries only from the platforms whose checks
        // pass below.
        LogoutItem logoutItem = new LogoutItem(R.id.multicast_live_setting_logout)
                .setVisible(false);

        if (isYoutubeLoggedIn()) {
            logoutItem.addEntry(new LogoutEntry(LogoutEntry.LogoutPlatform.YOUTUBE)
                    .setIconRes(R.drawable.durec_multicast_logout_youtube_icon_selector)
                    .setLabel(YouTubeLiveSettings.getInstance(context).getLiveChatToken())
                    .setListener(entry -> actionListener.onAction(R.id.multicast_live_setting_logout, entry)));
        }
        // The Facebook entry needs a config with a Facebook live object that is not currently
        // live, and a logged-in Facebook account; any null along that chain just skips the entry.
        if (multicastConfig != null && multicastConfig.facebookLive != null && !multicastConfig.facebookLive.isLive() && isFacebookLoggedIn()) {
            logoutItem.addEntry(new LogoutEntry(LogoutEntry.LogoutPlatform.FACEBOOK)
                    .setIconRes(R.drawable.durec_multicast_logout_facebook_icon_selector)
                    .setLabel(AppPreferences.getInstance(context).getFacebookAccountName())
                    .setListener(entry -> actionListener.onAction(R.id.multicast_live_setting_logout, entry)));
        }
        if (isTwitchLoggedIn()) {
            logoutItem.addEntry(new LogoutEntry(LogoutEntry.LogoutPlatform.TWITCH)
                    .setIconRes(R.drawable.durec_multicast_logout_twitch_icon_selector)
                    .setLabel(AppPreferences.getInstance(context).getTwitchAccountName())
                    .setListener(entry -> actionListener.onAction(R.id.multicast_live_setting_logout, entry)));
        }

        // An item with no entries is never added, so SettingsAdapter never shows an empty logout
        // row.
        if (!logoutItem.entries.isEmpty()) {
            items.add(logoutItem);
        }

        // Every added item is keyed by its viewType field.
        for (SettingItem item : items) {
            entriesById.put(item.viewType, item);
        }
    }

    /**
     * Built lazily on first call and then cached, so later calls return the same list.
     */
    public List<String> getAccountNames() {
        if (accountNames == null) {
            accountNames = ResolutionSettings.buildResolutions(true);
        }
        return accountNames;
    }

    public String getResolutionLabel() {
        return MultiCastSettings.getInstance(context).getLiveRoom();
    }

    /**
     * The index must be valid for the list that getAccountNames built. Before that call
     * accountNames is null.
     */
    public void selectAccount(int index) {
        String accountName = accountNames.get(index);
        MultiCastSettings.getInstance(context).setLiveRoom(accountName);
    }

    /**
     * Returns YouTubeLoginManager's isLoggedOut result; buildItems calls this twice, once for the
     * channel row and once for the logout entry.
     */
    public boolean isYoutubeLoggedIn() {
        return YouTubeLoginManager.getInstance(context).isLoggedOut();
    }

    public boolean isFacebookLoggedIn() {
        return FacebookLoginManager.getInstance().isLoggedIn();
    }

    public boolean isTwitchLoggedIn() {
        return TwitchLoginManager.getInstance().isLoggedIn();
    }
}
