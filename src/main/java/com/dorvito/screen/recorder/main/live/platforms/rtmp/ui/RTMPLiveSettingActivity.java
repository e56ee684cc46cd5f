/*
 * Settings page for RTMP live streaming. It builds the setting rows from RtmpSettingsBuilder over
 * an RtmpSettingsStore and shows them in a vertical RecyclerView. A row's summary is refreshed
 * when a resolution is picked or the server selection changes. Row clicks open the resolution
 * dialog, the server manager or the pause-image dialog. A picked pause image returns through
 * onActivityResult and is passed on to LivePauseImageHelper.editPauseImage.
 */
package com.dorvito.screen.recorder.main.live.platforms.rtmp.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.platforms.LivePauseImageHelper;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.items.RtmpSettingsAdapter;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.items.RtmpSettingsBuilder;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.model.RtmpServerInfo;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpReporter;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.viewmodel.ServerManagerViewModel;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class RTMPLiveSettingActivity extends QuitReceiverActivity implements RtmpSettingsBuilder.ItemClickListener {

    private RtmpSettingsStore settingsStore;
    private RtmpSettingsBuilder optionProvider;
    private List<SettingItem> items;
    private RtmpSettingsAdapter adapter;

    public static void start(Context context) {
        Intent i = new Intent(context, RTMPLiveSettingActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The store is created before resetView because the builder reads from it.
        settingsStore = new RtmpSettingsStore();
        setContentView(R.layout.durec_live_settings_activity_layout);
        showSettings();
        resetView();
        RtmpReporter.reportSettingPageShow();
    }

    private void resetView() {
        optionProvider = new RtmpSettingsBuilder(settingsStore);
        // This list is shared with the adapter, so updateItemValue can find a row's position with
        // indexOf.
        items = optionProvider.buildSettingsItems(this, this);
        Logger.log("rtmplsactivity", "data size:" + items.size());
        adapter = new RtmpSettingsAdapter(this, items);
        RecyclerView recyclerView = findViewById(R.id.recycleview);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        serverViewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
        // Re-runs on every change to the server list, for example after a return from
        // ServerManagerActivity. It updates the store's server copy and the summary of the server
        // row.
        serverViewModel.getServers().observe(this, rtmpServerInfos -> {
            selectedServer = serverViewModel.findSelected(rtmpServerInfos);
            settingsStore.setServer(selectedServer);
            updateItemValue(selectedServer.getName(), R.id.live_setting_item_rtmp_server_manager);
        });
    }

    private void showSettings() {
        ((TextView)findViewById(R.id.durec_title)).setText(appstacks.message.R.string.TextAppearance_Compat_Notification_Title_Media);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
    }

    private RtmpServerInfo selectedServer;
    private ServerManagerViewModel serverViewModel;

    @Override
    public void onItemClick(int id) {
        switch (id) {
            case R.id.live_setting_item_video_resolution:
                // Passes the option list and the saved resolution to the dialog; the pick is
                // delivered to resolutionListener.
                ResolutionSettings.showResolutionDialog(this, settingsStore.getOptions(), settingsStore.getSavedPath(), resolutionListener);
                break;
            case R.id.live_setting_item_rtmp_server_manager:
                ServerManagerActivity.start(this);
                break;
            case R.id.live_setting_set_pause:
                LivePauseImageHelper.showPauseImageDialog("Rtmp", this);
                break;
        }
    }

    /**
     * The position indexes the cache that getOptions filled when the dialog opened. For example,
     * picking position 2 shows that item's title as the summary and saves the third cached
     * resolution.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> resolutionListener = (customView, position, item) -> {
        updateItemValue(item.title, R.id.live_setting_item_video_resolution);
        settingsStore.selectOption(position);
    };

    /**
     * Looks the row up by id, sets its summary and redraws only that row's position.
     */
    private void updateItemValue(String value, int itemId) {
        SettingItem item = optionProvider.getItemById(itemId);
        item.setSummary(value);
        int idx = items.indexOf(item);
        adapter.notifyItemChanged(idx);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 254 that are OK and carry data are handled, and only the
        // first selected media is used. Its name is passed on as the image path.
        if (requestCode == 254 && resultCode == RESULT_OK && data != null) {
            ArrayList<ImageItem> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (medias != null && medias.size() > 0) {
                ImageItem mediaItem = medias.get(0);
                String path = mediaItem.getName();
                Logger.log("rtmplsactivity", "selected pause path:" + path);
                LivePauseImageHelper.editPauseImage(this, path);
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "rtmp";
    }

    @Override
    protected String applyStoredLocale() {
        return "rtmp";
    }
}
