/*
 * Builds the three RTMP setting rows in display order: resolution, pause image and server manager.
 * Each row sends its clicks to a single ItemClickListener with the clicked view's id. The rows are
 * also indexed by id in a SparseArray so that getItemById can return them later. That index exists
 * only after buildSettingsItems has run, and each build replaces it.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.items;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.RtmpSettingsStore;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ShareVideoSettingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Build Rtmp setting items
 */

public class RtmpSettingsBuilder {

    /**
     * Null until buildSettingsItems runs, so calling getItemById earlier throws
     * NullPointerException.
     */
    private SparseArray<SettingItem> itemsById;
    private RtmpSettingsStore provider;

    public RtmpSettingsBuilder(RtmpSettingsStore provider) {
        this.provider = provider;
    }

    public interface ItemClickListener {
        void onItemClick(int viewId);
    }

    /**
     * Each call creates new item objects and a new index, so getItemById no longer reaches items
     * returned by an earlier build.
     */
    public List<SettingItem> buildSettingsItems(final Context context, final ItemClickListener listener) {
        Resources res = context.getResources();
        List<SettingItem> result = new ArrayList<>();
        itemsById = new SparseArray<>();

        SettingItem resolutionItem = new SettingItem(R.id.live_setting_item_video_resolution);
        // The summary is read from provider.getSavedPath at build time, and this class does not
        // refresh it later.
        resolutionItem.setSummary(provider.getSavedPath())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setClickListener(v -> {
                    listener.onItemClick(v.getId());
                })
                .setTitle(res.getString(R.string.durec_live_resolution));
        result.add(resolutionItem);
        itemsById.put(R.id.live_setting_item_video_resolution, resolutionItem);

        ShareVideoSettingItem pauseImageItem = new ShareVideoSettingItem(R.id.live_setting_set_pause);
        // The pause image row starts hidden and pinned, with its summary taken from a string
        // resource.
        pauseImageItem.setHidden(true)
                .setSummary(res.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setPinned(true)
                .setClickListener(v -> {
                    listener.onItemClick(v.getId());
                })
                .setTitle(res.getString(R.string.durec_set_live_pause_image));
        result.add(pauseImageItem);
        itemsById.put(R.id.live_setting_set_pause, pauseImageItem);

        // Uses the two-argument ShareVideoSettingItem constructor with 1. This row starts hidden,
        // and its summary comes from provider.getStreamCipher at build time.
        ShareVideoSettingItem rtmpServerItem = new ShareVideoSettingItem(R.id.live_setting_item_rtmp_server_manager, 1);
        rtmpServerItem.setHidden(true)
                .setIconRes(R.drawable.durec_live_settings_rtmp_server_mgr_selector)
                .setSummary(provider.getStreamCipher())
                .setClickListener(v -> {
                    listener.onItemClick(v.getId());
                })
                .setTitle(res.getString(R.string.durec_rtmp_server_manager));
        result.add(rtmpServerItem);
        itemsById.put(R.id.live_setting_item_rtmp_server_manager, rtmpServerItem);

        return result;
    }

    /**
     * Returns null for an id that was not added in the last build, as SparseArray.get does.
     */
    public SettingItem getItemById(int id) {
        return itemsById.get(id);
    }
}
