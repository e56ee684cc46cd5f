/*
 * Builds the settings rows for a Tamago live session in a fixed order: resolution, pause image,
 * share stream, user info and log out. Each row's click passes the clicked view's id to one
 * ItemClickListener. Each row is also recorded under its id so that getItem can return it later.
 * The resolution and user-info summaries are read from the LiveSettingData owner once, when the
 * rows are built.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ProgressSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ShareVideoSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.LiveSettingData;

import java.util.ArrayList;
import java.util.List;

public class SettingsItemFactory {

    private LiveSettingData owner;
    /**
     * This map is created by buildItems, so getItem needs buildItems to have run first. Each
     * rebuild replaces the map and drops the earlier items.
     */
    private SparseArray<SettingItem> itemsById;

    public SettingsItemFactory(LiveSettingData owner) {
        this.owner = owner;
    }

    public List<SettingItem> buildItems(Context context, final ItemClickListener clickListener) {
        Resources resources = context.getResources();
        // Rows are added in display order; the order of the list alone sets that order.
        List<SettingItem> list = new ArrayList<>();
        itemsById = new SparseArray<>();

        SettingItem item = new SettingItem(R.id.live_setting_item_video_resolution);
        // The summary is taken from the owner only here, when the row is built.
        item .setSummary(owner.getSelectedResolution()).setIconRes(R.drawable.durec_settings_resolution_selector).setClickListener(v -> clickListener.onItemClick(v.getId())).setTitle(resources.getString(R.string.durec_live_resolution));
        list.add(item);
        itemsById.put(R.id.live_setting_item_video_resolution, item);

        ShareVideoSettingItem shareVideoPause = new ShareVideoSettingItem(R.id.live_setting_set_pause);
        // The pause-image row starts hidden. Its summary is a fixed tip string, not owner data.
        shareVideoPause.setHidden(true).setSummary(context.getString(R.string.durec_set_live_pause_image_tips)).setIconRes(R.drawable.durec_live_settings_pause_selector).setClickListener(
                v -> clickListener.onItemClick(v.getId())).setTitle(resources.getString(R.string.durec_set_live_pause_image));
        list.add(shareVideoPause);
        itemsById.put(R.id.live_setting_set_pause, shareVideoPause);

        ProgressSettingItem share = new ProgressSettingItem(R.id.live_setting_item_share_video);
        // The share row is the only one that calls setLineVisible(true).
        share.setIconRes(R.drawable.durec_settings_share_app_selector).setLineVisible(true)
                .setClickListener(v -> clickListener.onItemClick(v.getId())).setTitle(resources.getString(R.string.durec_share_live_stream));
        list.add(share);
        itemsById.put(R.id.live_setting_item_share_video, share);

        SettingItem settingItem = new SettingItem(R.id.live_setting_item_user_info);
        settingItem.setSummary(owner.getUserInfo()).setIconRes(R.drawable.durec_live_settings_user_info_selector).setClickListener(v -> clickListener.onItemClick(v.getId())).setTitle(resources.getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_SubmenuArrow));
        list.add(settingItem);
        itemsById.put(R.id.live_setting_item_user_info, settingItem);

        ProgressSettingItem logout = new ProgressSettingItem(R.id.live_setting_item_logout);
        logout.setIconRes(R.drawable.durec_live_settings_logout_selector).setClickListener(
                v -> clickListener.onItemClick(v.getId())).setTitle(resources.getString(R.string.durec_log_out));
        list.add(logout);
        itemsById.put(R.id.live_setting_item_logout, logout);

        return list;
    }


    public SettingItem getItem(int id) {
        // Returns null for an id that the last buildItems did not add.
        return itemsById.get(id);
    }

    public interface ItemClickListener {
        void onItemClick(int id);
    }
}
