/*
 * Builds the ordered list of rows for the Twitch live settings screen and indexes each row by its
 * id, so callers can fetch and update a row later. Every row's click listener forwards the clicked
 * view's id to the one ItemClickListener passed to buildItems, so a single handler tells rows
 * apart by id. Two rows take their summary text from the TwitchSettingStore given at construction.
 * buildItems must run before getItem, because the index only exists after that call.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ProgressSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ShareVideoSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.twitch.activity.TwitchSettingStore;

import java.util.ArrayList;
import java.util.List;

public class LiveSettingsBuilder {
    private TwitchSettingStore host;
    /**
     * Created afresh by each buildItems call, so it indexes only the rows of the latest list. It
     * stays null until the first call, and getItem would throw before then.
     */
    private SparseArray<SettingItem> itemsById;

    public LiveSettingsBuilder(TwitchSettingStore tlsHost) {
        host = tlsHost;
    }

    public List<SettingItem> buildItems(Context context, final ItemClickListener listener) {
        Resources resources = context.getResources();

        List<SettingItem> result = new ArrayList<>();
        // Replaces any earlier index, so rows from a previous build can no longer be reached
        // through getItem.
        itemsById = new SparseArray<>();

        SettingItem resolution = new SettingItem(R.id.live_setting_item_video_resolution);
        // The summary is the store's user name, read once at build time. It does not follow later
        // changes unless the list is rebuilt.
        resolution.setSummary(host.getUserName())
                .setIconRes(R.drawable.durec_settings_resolution_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_live_resolution));
        result.add(resolution);
        itemsById.put(R.id.live_setting_item_video_resolution, resolution);

        ShareVideoSettingItem cover = new ShareVideoSettingItem(R.id.live_setting_set_pause);
        // Starts hidden; callers can fetch it by id and change its visibility later.
        cover.setHidden(true)
                .setSummary(context.getString(R.string.durec_set_live_pause_image_tips))
                .setIconRes(R.drawable.durec_live_settings_pause_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_set_live_pause_image));
        result.add(cover);
        itemsById.put(R.id.live_setting_set_pause, cover);


        ProgressSettingItem shareVideo = new ProgressSettingItem(R.id.live_setting_item_share_video);
        // Unlike the other rows, this one is pinned and shows its divider line, and it has no
        // summary.
        shareVideo.setIconRes(R.drawable.durec_settings_share_app_selector)
                .setLineVisible(true)
                .setPinned(true)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_share_live_stream));
        result.add(shareVideo);
        itemsById.put(R.id.live_setting_item_share_video, shareVideo);

        SettingItem user = new SettingItem(R.id.live_setting_item_user_info);
        // The summary is the store's saved share link, read once at build time.
        user.setSummary(host.getSavedShareLink())
                .setIconRes(R.drawable.durec_live_settings_user_info_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_SubmenuArrow));
        result.add(user);
        itemsById.put(R.id.live_setting_item_user_info, user);

        ProgressSettingItem logout = new ProgressSettingItem(R.id.live_setting_item_logout);
        logout.setIconRes(R.drawable.durec_live_settings_logout_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setTitle(resources.getString(R.string.durec_log_out));
        result.add(logout);
        itemsById.put(R.id.live_setting_item_logout, logout);

        return result;
    }

    public SettingItem getItem(int id) {
        return itemsById.get(id);
    }

    public interface ItemClickListener {
        void onItemClick(int id);
    }
}
