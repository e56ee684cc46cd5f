/*
 * Builds the ordered list of setting rows shown on the screen, filling their summaries from a
 * YoutubeLatencySettings provider. It also indexes each row by its id in a SparseArray, so callers
 * can later look up, replace or drop entries. buildItems must run before getItem, putItem or
 * removeItem, since it creates that map, and each call replaces the map with a new one. The list
 * and the map hold the same item objects, so a change made to an item fetched by id also shows in
 * the built list.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ProgressSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ShareVideoSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeLatencySettings;

import java.util.ArrayList;
import java.util.List;

public class SettingsItemFactory {

    /**
     * Every click handler made in buildItems calls this with the clicked View's id, not with an
     * adapter index.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds the same SettingItem objects that go into the returned list, keyed by row id; it is
     * null until buildItems runs.
     */
    private SparseArray<SettingItem> items;
    /**
     * This is read only inside buildItems, so later changes in the provider's values appear only
     * after the list is rebuilt.
     */
    private YoutubeLatencySettings provider;

    public SettingsItemFactory(YoutubeLatencySettings provider) {
        this.provider = provider;
    }

    /**
     * Returns a new list in display order: resolution, latency, cover, pause image, an optional
     * gift row, user info, channel, share and logout, so eight or nine entries.
     */
    public List<SettingItem> buildItems(final Context context, final OnItemClickListener itemClickListener) {
        Resources res = context.getResources();

        List<SettingItem> list = new ArrayList<>();
        // Making a new map here drops any entries added earlier through putItem, so they must be
        // added again after a rebuild.
        items = new SparseArray<>();

        SettingItem resolutionItem = new SettingItem(R.id.live_setting_item_video_resolution);
        // Each lambda captures itemClickListener, so a null listener fails only when a row is
        // clicked, not while the rows are built.
        resolutionItem.setSummary(provider.getSelectedResolution())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(R.string.durec_live_resolution));
        list.add(resolutionItem);
        items.put(R.id.live_setting_item_video_resolution, resolutionItem);

        SettingItem latencyItem = new SettingItem(R.id.live_setting_item_delay_time);
        latencyItem.setSummary(provider.getCurrentLatency())
                .setIconRes(R.drawable.durec_live_settings_delay_time_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(R.string.durec_live_latency));
        list.add(latencyItem);
        items.put(R.id.live_setting_item_delay_time, latencyItem);

        ProgressSettingItem coverItem = new ProgressSettingItem(R.id.live_setting_set_cover);
        // This row starts hidden but is still put in both the list and the map, so getItem can
        // reach it later to change it.
        coverItem.setHidden(true)
                .setIconRes(R.drawable.durec_live_settings_cover_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(R.string.durec_set_cover));
        list.add(coverItem);
        items.put(R.id.live_setting_set_cover, coverItem);

        ShareVideoSettingItem pauseItem = new ShareVideoSettingItem(R.id.live_setting_set_pause);
        // Like the cover row, this one starts hidden, and it is also pinned.
        pauseItem.setHidden(true)
                .setPinned(true)
                .setSummary(context.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(R.string.durec_set_live_pause_image));
        list.add(pauseItem);
        items.put(R.id.live_setting_set_pause, pauseItem);

        // The gift row exists only if the provider has gift text at build time; otherwise getItem
        // for its id returns null, so callers must check for null.
        if (provider.getGiftValueText() != null) {
            SettingItem giftItem = new SettingItem(R.id.live_setting_item_receive_gift);
            // The dot shows isGiftEnabled as it is at build time, and the button is always visible
            // on this row.
            giftItem.setDotVisible(provider.isGiftEnabled())
                    .setButtonVisible(true)
                    .setButtonText(res.getString(appstacks.message.R.string.TextAppearance_Widget_AppCompat_ExpandedMenu_Item))
                    .setPinned(true)
                    .setSummary(provider.getGiftValueText())
                    .setIconRes(R.drawable.durec_live_setting_gift_selector)
                    .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                    .setTitle(res.getString(R.string.durec_live_setting_receive_gift));
            list.add(giftItem);
            items.put(R.id.live_setting_item_receive_gift, giftItem);
        }

        SettingItem userInfoItem = new SettingItem(R.id.live_setting_item_user_info);
        // Both this row and the channel row below use getLiveTitle as their summary.
        userInfoItem.setSummary(provider.getLiveTitle()).setIconRes(R.drawable.durec_live_settings_user_info_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_SubmenuArrow));
        list.add(userInfoItem);
        items.put(R.id.live_setting_item_user_info, userInfoItem);

        SettingItem channelItem = new SettingItem(R.id.live_setting_item_choose_channel_info);
        channelItem.setSummary(provider.getLiveTitle())
                .setIconRes(R.drawable.durec_live_settings_choose_channel_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(appstacks.message.R.string.Base_Widget_Design_TabLayout));
        list.add(channelItem);
        items.put(R.id.live_setting_item_choose_channel_info, channelItem);

        // The share and logout rows get no summary, only an icon, a click handler and a title.
        ProgressSettingItem shareItem = new ProgressSettingItem(R.id.live_setting_item_share_video);
        shareItem.setIconRes(R.drawable.durec_settings_share_app_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(R.string.durec_share_live_stream));
        list.add(shareItem);
        items.put(R.id.live_setting_item_share_video, shareItem);

        ProgressSettingItem logoutItem = new ProgressSettingItem(R.id.live_setting_item_logout);
        logoutItem.setIconRes(R.drawable.durec_live_settings_logout_selector)
                .setClickListener((View v) -> {itemClickListener.onItemClick(v.getId());})
                .setTitle(res.getString(R.string.durec_log_out));
        list.add(logoutItem);
        items.put(R.id.live_setting_item_logout, logoutItem);

        // The caller owns this list; the items in it are the same objects the map points to.
        return list;
    }

    /**
     * Returns null for an unknown id, and throws NullPointerException if buildItems has not been
     * called yet, because the map is still null.
     */
    public SettingItem getItem(int id) {
        return items.get(id);
    }

    /**
     * Changes only the lookup map, not the built list, so the adapter keeps showing the old
     * object; putting an id that already exists replaces that entry.
     */
    public void putItem(int id, SettingItem item) {
        items.put(id, item);
    }

    /**
     * Removes only the lookup entry while the row stays in the built list; removing an id that is
     * not present does nothing.
     */
    public void removeItem(int id) {
        items.remove(id);
    }

}
