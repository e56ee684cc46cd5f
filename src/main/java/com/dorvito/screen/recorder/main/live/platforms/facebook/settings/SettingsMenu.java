/*
 * Builds the Facebook live settings menu as a fixed list of five items, in display order:
 * resolution, pause image, share stream, user info and log out. Each item is also indexed by its
 * view id so it can be looked up later. The first and fourth summaries come from the host's saved
 * account name and stream URL; the others come from string resources. Every item's click goes to
 * one OnSettingClickListener as the clicked view's id, so the caller decides what each row does.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.facebook.activity.LiveShareSettings;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ShareVideoSettingItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsMenu {
    private LiveShareSettings host;
    /**
     * Filled by buildItems and null until its first call. Each call replaces it, so getItem sees
     * only the items of the latest build.
     */
    private SparseArray<SettingItem> itemsById;

    public SettingsMenu(LiveShareSettings host) {
        this.host = host;
    }

    /**
     * Each item is set up through chained setters that return the item. It is then added to the
     * list and stored under the same id given to its constructor, so the order of the adds here is
     * the row order shown.
     */
    public List<SettingItem> buildItems(Context context, final OnSettingClickListener settingClickListener) {
        Resources resources = context.getResources();
        List<SettingItem> data = new ArrayList<>();
        itemsById = new SparseArray<>();

        SettingItem resolution = new SettingItem(R.id.live_setting_item_video_resolution);
        resolution.setSummary(host.getSavedAccountName())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forwards the id of the clicked view rather than a fixed item id, so the
                        // listener gets whatever id the row view carries.
                        settingClickListener.onItemClick(v.getId());
                    }
                })
                .setTitle(resources.getString(R.string.durec_live_resolution));
        data.add(resolution);
        itemsById.put(R.id.live_setting_item_video_resolution, resolution);

        // Pause image, share stream and log out use ShareVideoSettingItem, and only this item sets
        // the arrow flag; resolution and user info are plain SettingItems.
        ShareVideoSettingItem pauseImage = new ShareVideoSettingItem(R.id.live_setting_set_pause);
        pauseImage.setShowArrow(true)
                .setSummary(resources.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingClickListener.onItemClick(v.getId());
                    }
                })
                .setTitle(resources.getString(R.string.durec_set_live_pause_image));
        data.add(pauseImage);
        itemsById.put(R.id.live_setting_set_pause, pauseImage);

        ShareVideoSettingItem item = new ShareVideoSettingItem(R.id.live_setting_item_share_video);
        item.setIconRes(R.drawable.durec_settings_share_app_selector)
                .setSummary(resources.getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar_Solid_Inverse))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingClickListener.onItemClick(v.getId());
                    }
                })
                .setTitle(resources.getString(R.string.durec_share_live_stream));
        data.add(item);
        itemsById.put(R.id.live_setting_item_share_video, item);


        SettingItem userInfo = new SettingItem(R.id.live_setting_item_user_info);
        userInfo.setSummary(host.getSavedStreamUrl())
                .setIconRes(R.drawable.durec_live_settings_user_info_selector)
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingClickListener.onItemClick(v.getId());
                    }
                }).setTitle(resources.getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_SubmenuArrow));
        data.add(userInfo);
        itemsById.put(R.id.live_setting_item_user_info, userInfo);

        ShareVideoSettingItem logOut = new ShareVideoSettingItem(R.id.live_setting_item_logout);
        // This string is passed as the format argument of the log out summary below.
        String logOutSubTip = resources.getString(appstacks.message.R.string.TextAppearance_AppCompat_Inverse);
        logOut.setIconRes(R.drawable.durec_live_settings_logout_selector)
                .setSummary(resources.getString(appstacks.message.R.string.Widget_Design_NavigationView, logOutSubTip))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingClickListener.onItemClick(v.getId());
                    }
                }).setTitle(resources.getString(R.string.durec_log_out));
        data.add(logOut);
        itemsById.put(R.id.live_setting_item_logout, logOut);

        return data;
    }

    /**
     * Looks up an item from the last buildItems call by its view id. An id not added there yields
     * null, and calling this before any build throws NullPointerException because the map is still
     * null.
     */
    public SettingItem getItem(int resId) {
        return itemsById.get(resId);
    }

    /**
     * Receives the view id of a tapped setting row.
     */
    public interface OnSettingClickListener {
        void onItemClick(int itemViewId);
    }
}
