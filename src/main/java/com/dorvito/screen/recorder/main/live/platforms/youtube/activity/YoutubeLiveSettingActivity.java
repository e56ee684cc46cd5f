/*
 * Screen for live-stream settings. It builds a RecyclerView list of SettingItem rows from
 * SettingsItemFactory and answers row clicks by opening dialogs, pickers or other screens, then
 * writes the result back into the row and notifies the adapter. YoutubeLatencySettings is created
 * first in onCreate and supplies the latency and resolution choices and the stream URL used for
 * the share text. Each start loads the channel title and registers a local auth receiver; each
 * stop undoes both and drops late channel callbacks. A share tapped before the link exists waits
 * on a spinner until the channel loads. A cover image goes from the media picker through
 * onActivityResult to a crop dialog and is saved on a background thread, and a gift balance
 * fetched at creation can insert a gift row after the pause-image row.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.setting.TextSettingRequest;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.api.model.donate.AmountResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.FeatureFlags;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.LivePauseImageHelper;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ProgressSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.report.YoutubeLiveSettingReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeDialogs;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeErrorHelper;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;
import com.dorvito.screen.recorder.main.live.platforms.youtube.settings.SettingsAdapter;
import com.dorvito.screen.recorder.main.live.platforms.youtube.settings.SettingsItemFactory;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.main.live.tools.analytics.LiveToolsReporter;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.picker.MediaPicker;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.main.videos.edit.activities.bgpicture.CropPictureDialog;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.BitmapUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.MarketLauncher;
import com.dorvito.screen.recorder.utils.PackageUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the factory's click listener, so buildItems receives this activity as both context
 * and listener and every row click lands in onItemClick.
 */
public class YoutubeLiveSettingActivity extends QuitReceiverActivity implements SettingsItemFactory.OnItemClickListener {


    /**
     * Rows shown by the adapter. This list must stay in step with the factory's id lookup, because
     * the update helpers find a row by id through settingsManager and its position through indexOf
     * on this list.
     */
    private List<SettingItem> items;

    private boolean hasCover = false;

    private SettingsItemFactory settingsManager;
    private SettingsAdapter adapter;
    private YoutubeLatencySettings settings;
    private RecyclerView recyclerView;

    /**
     * Cached share message. getShareText fills it once the stream URL is non-empty and reuses it
     * after that.
     */
    private String shareText;

    /**
     * Set when the share row is tapped before a link exists. The next successful channel fetch
     * shares and clears it.
     */
    private boolean pendingShare = false;

    /**
     * Applies a latency only when the settings report that index as enabled. Otherwise the row is
     * left unchanged and a conflict toast is shown. The row summary takes the clicked item's
     * title.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> delayListener = new ListDialog.OnItemClickListener<ListDialogHelper.ListItem>() {
        @Override
        public void onItemClick(View view, int position, ListDialogHelper.ListItem listItem) {
            if (settings.isLatencyEnabled(position)) {
                settings.setLatency(position);
                updateItemSummary(listItem.title, R.id.live_setting_item_delay_time);

                // Reports by the option's value, not its position. normal, low and ultraLow each
                // map to their own key, and any other value is not reported.
                String selectedLatencyId = settings.getLatencyValue(position);
                if ("normal".equals(selectedLatencyId)) {
                    LiveToolsReporter.reportSettingClick("delay_normal");
                } else if ("low".equals(selectedLatencyId)) {
                    LiveToolsReporter.reportSettingClick("delay_low");
                } else if ("ultraLow".equals(selectedLatencyId)) {
                    LiveToolsReporter.reportSettingClick("delay_extra_low");
                }

            } else {
                ToastUtils.show(R.string.durec_resolution_latency_conflict);
            }
        }
    };

    /**
     * Follows the same enabled-or-conflict rule as delayListener, using the resolution index
     * instead of the latency index.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> resolutionListener = (view, position, listItem) -> {
        if (settings.isResolutionEnabled(position)) {
            settings.selectResolution(position);
            updateItemSummary(listItem.title, R.id.live_setting_item_video_resolution);
        } else {
            ToastUtils.show(R.string.durec_resolution_latency_conflict);
        }
    };

    /**
     * Registered only between onStart and onStop. Handles LIVE_AUTH broadcasts whose from extra is
     * live_stream_create; a missing auth_result counts as refused.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "LIVE_AUTH")) {
                String authFrom = intent.getStringExtra("from");
                Logger.debug("Ytblsa", "action_live_auth:" + authFrom);
                if (TextUtils.equals(authFrom, "live_stream_create")) {
                    boolean isAccept = intent.getBooleanExtra("auth_result", false);
                    Logger.debug("Ytblsa", "LiveStreamManager, action_live_auth:" + isAccept);

                    // When access is granted, the channel load is retried, which may carry out a
                    // pending share. When refused, the share spinner is hidden and the permission
                    // prompt is shown, with the platform name filling both format arguments.
                    if (isAccept) {
                        loadChannelInfo();
                    } else {
                        updateItemProgress(false, R.id.live_setting_item_share_video);
                        String shareTo = getString(R.string.durec_youtube);
                        ToastUtils.show(getString(R.string.durec_obtail_permission_prompt, shareTo, shareTo));
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before showSettings, because the factory and both dialog listeners read from it.
        settings = new YoutubeLatencySettings(this);
        setContentView(R.layout.durec_live_ytb_settings_layout);
        // Runs after setContentView because it looks up the title and back views in that layout.
        unregisterQuitReceiver();
        showSettings();
        // Fetched once per creation. The gift row is only added when a non-zero balance comes
        // back.
        fetchGiftAmount();
    }

    /**
     * Builds the rows once, so items and the adapter share the same list instance that later
     * insertions and removals change.
     */
    private void showSettings() {
        recyclerView = findViewById(R.id.recycleview);
        settingsManager = new SettingsItemFactory(settings);
        items = settingsManager.buildItems(this, this);
        Logger.debug("Ytblsa", "data size:" + items.size());
        adapter = new SettingsAdapter(this, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void unregisterQuitReceiver() {
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_live_settings);
        findViewById(R.id.durec_back).setOnClickListener(v -> finish());
    }

    /**
     * Starts the screen with no extras; everything it shows is read from stored settings.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, YoutubeLiveSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onItemClick(int itemId) {
        Logger.debug("Ytblsa", "on item click, id:" + itemId);
        switch (itemId) {
            case R.id.live_setting_item_delay_time:
                LiveToolsReporter.reportDelayClick();
                // The dialog lists the latency options with their hints, marks the current one,
                // and hands the picked index to delayListener.
                new ListDialogHelper.Builder()
                        .setCallback(delayListener)
                        .setItems(settings.getLatencyOptions())
                        .setSubItems(settings.getLatencyHints())
                        .setSummary(settings.getCurrentLatency())
                        .setTitle(getString(R.string.durec_live_latency))
                        .build(this)
                        .show();
                break;

            case R.id.live_setting_item_video_resolution:
                ResolutionSettings.showResolutionDialog(this, settings.getResolutionOptions(), settings.getSelectedResolution(), resolutionListener);
                break;

            case R.id.live_setting_item_share_video:
                LiveReport.reportShareLive("YouTube", "settings");
                // An empty link turns the tap into a pending share with a spinner on the row.
                // loadChannelInfo finishes the share if the link becomes available.
                String link = getShareText();
                if (!TextUtils.isEmpty(link)) {
                    shareLink(link);
                } else {
                    Logger.debug("Share Live", "Share Live Link is null.");
                    pendingShare = true;
                    updateItemProgress(true, R.id.live_setting_item_share_video);
                }
                break;

            case R.id.live_setting_item_receive_gift:
                openGiftApp();
                break;

            case R.id.live_setting_item_choose_channel_info:
                chooseChannel();
                break;

            case R.id.live_setting_item_logout:
                showLogoutDialog();
                break;

            case R.id.live_setting_set_cover:

                // The same fixed cover file decides the branch. If it exists, the saved cover is
                // previewed with a change option; otherwise the picker opens. A null path does
                // nothing.
                String coverPath = RecordingPaths.RecordMasterPaths.getLiveVideoCoverFile();

                if (coverPath == null) {
                    break;
                }

                File coverFile = new File(coverPath);

                if (coverFile.exists()) {
                    LiveToolsReporter.reportCoverToggle(true);
                    hasCover = true;
                    showCoverPreview(coverPath);
                } else {
                    LiveToolsReporter.reportCoverToggle(false);
                    hasCover = false;
                    pickCover();
                }
                break;

            case R.id.live_setting_set_pause:
                LivePauseImageHelper.showPauseImageDialog("YouTube", this);
                break;

            default:

        }
    }

    /**
     * Clears the stored dot flag and hides the row dot before leaving, so the dot stays off when
     * this screen is shown again. Launches the named package if it is installed, otherwise its
     * store listing; a failure there is only printed in debug builds.
     */
    private void openGiftApp() {
        YoutubeLiveSettings.setLiveEnabled(false);
        updateItemDot(false, R.id.live_setting_item_receive_gift);
        YoutubeLiveSettingReport.reportWithdrawClick();
        if (PackageUtils.isAppInstalled(this, "tv.live.gaming.rush")) {
            PackageUtils.launchApp(this, "tv.live.gaming.rush");
        } else {
            try {
                MarketLauncher.openMarket(this, "tv.live.gaming.rush", "YouTubeLiveSetting");
            } catch (MarketLauncher.AppLaunchException e) {
                if (FeatureFlags.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a single-item picker with camera, GIF and preview turned off. The result comes back
     * through onActivityResult with request code 255.
     */
    private void pickCover() {
        MediaPicker.newBuilder()
                .setShowCamera(false)
                .setMediaType(2)
                .setShowGif(false)
                .setPreviewEnabled(false)
                .setMaxCount(1)
                .setOnItemCheckListener((position, item) -> {
                    LiveToolsReporter.reportCoverImageClick();
                    if (item != null) {
                        long size = item.getSize();
                        Logger.debug("Ytblsa", "image size:" + size);

                        // The limit is 1024 * 1024 * 2 = 2,097,152 bytes. A 3,000,000-byte image
                        // shows the size toast and returns true, while a 2,097,152-byte image
                        // returns false. A null item also returns false.
                        if (size > 1024 * 1024 * 2) {
                            ToastUtils.show(R.string.durec_live_cover_size_limit);
                            return true;
                        }
                    }
                    return false;
                })
        .start(this, 255);
        LiveToolsReporter.reportCoverPickShow();
    }

    /**
     * Reuses the emoji dialog layout with its title hidden. Only the positive button logs out;
     * cancel or a tap outside just closes the dialog.
     */
    private void showLogoutDialog() {
        LiveReport.reportLiveLogout("YouTube");
        CustomDialog logoutDialog = new CustomDialog(this);
        logoutDialog.setTitleText((String) null);
        logoutDialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);

        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
        logoutDialog.setContentLayout(view);
        logoutDialog.setPositiveButton(R.string.durec_logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LiveReport.reportLiveLogoutConfirm("YouTube");
                logOut();
                dialog.dismiss();
            }
        });
        logoutDialog.setNegativeButton(R.string.durec_cancel, null);
        logoutDialog.show();
    }

    /**
     * Signs out of the account and then stops any live session through LiveController.
     */
    private void logOut() {
        YouTubeLoginManager.getInstance(this).logout();
        LiveController.stop(this);
    }

    /**
     * Reports the gift value each time the screen resumes, but only if the gift row has been
     * added.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshGiftItem();
    }

    /**
     * True while a channel fetch started by loadChannelInfo may still be answered. onStop sets it
     * false, so callbacks arriving after the screen stops change nothing.
     */
    private boolean awaitingChannel = false;

    /**
     * A non-null stored token is shown as the channel summary directly. Otherwise the channel is
     * fetched, and on success the share spinner is hidden and a requested share goes ahead.
     */
    private void loadChannelInfo() {
        String title = YouTubeLiveSettings.getInstance(this).getLiveChatToken();
        if (title == null) {
            // Raised before the fetch starts, so its callback is accepted unless onStop runs
            // first.
            awaitingChannel = true;
            LiveAuthManager.fetchChannel(new LiveAuthManager.AuthCallback() {
                @Override
                public void onChannel(LiveAuthManager.ChannelInfo channelInfo) {
                    if (!awaitingChannel) {
                        return;
                    }
                    updateItemSummary(channelInfo.getTitle(
                    ), R.id.live_setting_item_choose_channel_info);

                    // A successful fetch hides the share spinner in every case, whether or not a
                    // share was pending.
                    updateItemProgress(false, R.id.live_setting_item_share_video);

                    // Shares only when the user asked to share and the text is available.
                    String link = getShareText();
                    if (pendingShare && !TextUtils.isEmpty(link)) {
                        shareLink(link);
                    }
                    // Cleared even when no link was available, so a later fetch never shares
                    // without a new tap.
                    pendingShare = false;
                }

                @Override
                public void onAuthRejected() {
                    if (!awaitingChannel) {
                        return;
                    }
                    // A rejection shows only a toast; the share spinner is left as it is.
                    ToastUtils.showLong(R.string.durec_live_channel_load_failed);
                }

                @Override
                public void onError(Exception error) {
                    if (!awaitingChannel) {
                        return;
                    }
                    // The error is mapped first, which may hide the spinner or open another
                    // screen, and the generic load-failed toast follows in every case.
                    handleAuthError(error);
                    ToastUtils.showLong(R.string.durec_live_channel_load_failed);
                }
            });
        } else {
            updateItemSummary(title, R.id.live_setting_item_choose_channel_info);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // loadChannelInfo runs on every start and raises awaitingChannel again whenever it
        // fetches. The receiver is registered next, so auth results are heard while the screen is
        // visible.
        loadChannelInfo();
        registerAuthReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the spinner here because the callbacks that would hide it are ignored from now on.
        updateItemProgress(false, R.id.live_setting_item_share_video);
        unregisterAuthReceiver();
        awaitingChannel = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 255 is the request code used by pickCover. Only the first selected item's name is used
        // as the source path, and a cancelled or empty result does nothing.
        if (requestCode == 255) {

            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<ImageItem> images = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (images != null && images.size() > 0) {
                    String path = images.get(0).getName();
                    Logger.debug("Ytblsa", "selected cover path:" + path);
                    cropAndSaveCover(path);
                }
            }

        } else if (requestCode == 254) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<ImageItem> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (medias != null && medias.size() > 0) {
                    String path = medias.get(0).getName();

                    Logger.debug("Ytblsa", "selected cover path:" + path);

                    LivePauseImageHelper.editPauseImage(this, path);

                }
            }
        }
    }

    /**
     * Shows a crop dialog for the picked image. The crop callback moves file work to a background
     * thread, and every failure goes through showCoverToast, which posts back to the UI thread.
     */
    private void cropAndSaveCover(String selectPath) {
        CropPictureDialog dialog = new CropPictureDialog(this);
        dialog.setTitle(R.string.durec_live_select_cover_of_yt);
        dialog.setMessage(getString(R.string.durec_live_drag_to_crop, getString(R.string.durec_youtube)));
        dialog.loadSource(selectPath);
        dialog.setCropCallback(new CropPictureDialog.CropCallback() {
            @Override
            public void onCrop(Bitmap bitmap) {

                LiveToolsReporter.reportCoverPreviewOkClick();

                if (bitmap != null) {
                    ThreadUtils.runOnBackground(() -> {
                        String dstPath = RecordingPaths.RecordMasterPaths.getLiveVideoCoverFile();
                        if (dstPath == null) {
                            showCoverToast("Path of cover is null.");
                            return;
                        }

                        File dstFile = new File(dstPath);


                        // The source's MIME type picks the output format. image/png in any letter
                        // case, such as IMAGE/PNG, saves as PNG; any other known type, such as
                        // image/jpeg, saves as JPEG at quality 100. An unknown type stops without
                        // saving.
                        String mimeType = BitmapUtils.getMimeType(selectPath);

                        Logger.debug("Ytblsa", "selected cover mime type:" + mimeType);

                        if (mimeType == null) {
                            showCoverToast("MimeType of cover is unknown.");
                            return;
                        }

                        String savedPath = BitmapUtils.saveBitmap(dstFile, bitmap, "image/png".equalsIgnoreCase(mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);

                        Logger.debug("Ytblsa", "saved cover path:" + savedPath);

                        if (savedPath == null) {
                            showCoverToast("Failed to save cover bitmap.");
                            return;
                        }


                        // The toast and report are posted to the UI thread because this block runs
                        // in the background.
                        ThreadUtils.runOnUi(() -> {
                            LiveToolsReporter.reportSetCoverSuccess();
                            ToastUtils.show(getString(R.string.durec_success_to_set_cover, getString(R.string.durec_youtube)));
                        });


                        // Reached only after a non-null save, so the flag is true unless the
                        // returned path is empty.
                        YouTubeLiveSettings.getInstance(YoutubeLiveSettingActivity.this).setLiveScreenCapture(!TextUtils.isEmpty(savedPath));

                    });
                } else {
                    showCoverToast("Selected bitmap is null.");
                }
            }
        });
        dialog.show();
        LiveToolsReporter.reportCoverPreviewOkShow();
    }

    /**
     * Can be called from the background task because it posts both the report and the toast to the
     * UI thread. The cause text goes only to the report; the user sees a generic failure message.
     */
    private void showCoverToast(String cause) {
        ThreadUtils.runOnUi(() -> {
            LiveToolsReporter.reportSetCoverFail(cause);
            ToastUtils.show(R.string.durec_failed_to_set_cover);
        });
    }

    /**
     * Loads the cover with memory and disk caching turned off, because each new cover is written
     * to the same path and a cached copy would show the old image. The change button reopens the
     * picker and closes this dialog.
     */
    private void showCoverPreview(String path) {
        View layout = LayoutInflater.from(this).inflate(R.layout.durec_live_cover_preview_dialog_layout, null);
        ImageView imageView = layout.findViewById(R.id.durec_preview_image);
        ImageLoader.with(this).load(path)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.tv_header_title)
                .error(R.drawable.tv_header_title)
                .into(imageView);

        CustomDialog previewDialog = new CustomDialog(YoutubeLiveSettingActivity.this);
        previewDialog.setTitle(R.string.durec_cover);
        previewDialog.setContentLayout(layout);

        previewDialog.setCloseVisible(false);
        previewDialog.setContentHeight(-2);
        previewDialog.setCanceledOnTouchOutside(true);
        previewDialog.setPositiveButton(R.string.durec_change, (dialog, which) -> {

            LiveToolsReporter.reportCoverPreviewChangeClick();


            pickCover();
            previewDialog.dismiss();
        });

        previewDialog.setNegativeButton(R.string.durec_cancel, (dialog, which) -> previewDialog.dismiss());

        previewDialog.show();
        LiveToolsReporter.reportCoverPreviewChangeShow();
    }

    /**
     * Returns the cached text, building it from the stream URL only while the cache is empty. With
     * no stream URL and nothing cached it returns null, which onItemClick treats as not ready.
     */
    private String getShareText() {
        if (TextUtils.isEmpty(shareText)) {
            String shareTo = getString(R.string.durec_youtube);
            String streamURL = settings.getStreamUrl();
            if (!TextUtils.isEmpty(streamURL)) {
                shareText = getString(R.string.durec_share_live_stream_detail, shareTo, streamURL);
            }
        }
        return shareText;
    }

    /**
     * Opens the share sheet with the text. The callback can replace the text for a given target
     * app, and the shared and cancel callbacks do nothing.
     */
    private void shareLink(String link) {
        MediaLauncher.share(
                this,
                link,
                new ShareDialog.ShareCallback() {
                    @Override
                    public String transformPath(String originText, String app) {
                        // Messenger gets the bare stream link instead of the full share text
                        if ("com.facebook.orca".equals(app)) {
                            YouTubeLiveSettings settings = YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext());
                            return settings.getLiveStreamLink();
                        }
                        return originText;
                    }

                    @Override
                    public void onShared(String app, String path, String sharedApp) {

                    }

                    @Override
                    public void onCancel() {

                    }
                }
        );
    }

    /**
     * Needs the id to map to a row in the factory. The row is changed in place and only its
     * position is redrawn. updateSummaryOfItem below does the same with its arguments swapped.
     */
    private void updateItemSummary(String text, int id) {
        SettingItem item = settingsManager.getItem(id);
        item.setSummary(text);
        int position = items.indexOf(item);
        adapter.notifyItemChanged(position);
    }

    /**
     * Uses the same lookup and redraw as updateItemSummary, changing only the dot's visibility.
     */
    private void updateItemDot(boolean on, int id) {
        SettingItem item = settingsManager.getItem(id);
        item.setDotVisible(on);
        int position = items.indexOf(item);
        adapter.notifyItemChanged(position);
    }

    private void registerAuthReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LIVE_AUTH");
        // Uses the in-process LocalBroadcastManager, so only broadcasts sent within this app reach
        // the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, filter);
    }

    private void unregisterAuthReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
    }

    /**
     * Acts on the code from YoutubeErrorHelper. Codes 2001 and 2003 show the same toast, and 2002
     * and 2007 also hide the share spinner. 2006 opens the authorization screen with the intent
     * from the error result, and any other code is ignored here.
     */
    private void handleAuthError(Exception e) {
        YoutubeErrorHelper.ErrorResult errorResult = YoutubeErrorHelper.getErrorResult(e);
        switch (errorResult.getCode()) {
            case 2001:
                ToastUtils.show(R.string.durec_live_enabled__by_youtube_reason);
                break;

            case 2002:
                updateItemProgress(false, R.id.live_setting_item_share_video);
                YoutubeDialogs.showNeedVerifiedDialog(this);
                break;

            case 2003:
                ToastUtils.show(R.string.durec_live_enabled__by_youtube_reason);
                break;

            case 2006:
                YoutubeAuthorizationActivity.start(this, errorResult.getIntent(), "live_stream_setting");
                break;

            case 2007:
                updateItemProgress(false, R.id.live_setting_item_share_video);
                ToastUtils.show(R.string.durec_live_network_failure);
                break;

            default:
                break;
        }
    }

    /**
     * On success this screen is replaced by the create-live screen started with true. On failure
     * nothing changes apart from a debug log.
     */
    private void chooseChannel() {
        LiveReport.reportLiveChooseChannel();
        YouTubeLoginManager.getInstance(this).selectChannel(new ResultListener() {
            @Override
            public void onComplete() {
                Logger.debug("Ytblsa", "choose channel success");
                YoutubeCreateLiveActivity.start(YoutubeLiveSettingActivity.this, true);
                finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.debug("Ytblsa", "choose channel failed." + code);
            }
        });
    }

    /**
     * Casts the looked-up row to ProgressSettingItem, so it must be called only with ids of rows
     * built as that type, such as the share row.
     */
    private void updateItemProgress(boolean on, int id) {
        ProgressSettingItem item = (ProgressSettingItem) settingsManager.getItem(id);
        item.setProgressVisible(on);
        int position = items.indexOf(item);
        adapter.notifyItemChanged(position);
    }

    private void updateSummaryOfItem(int itemId, String text) {
        SettingItem item = settingsManager.getItem(itemId);
        item.setSummary(text);
        int position = items.indexOf(item);
        adapter.notifyItemChanged(position);
    }

    // Adds or removes the item with the given id right after the anchor item
    private void updateItemList(SettingItem item, int id, int anchorId, boolean add) {
        // Positions are relative to the anchor. If the anchor sits at index 5, an add inserts at 6
        // and a removal takes out index 6. An add is skipped when the id is already registered and
        // a removal when it is not, so a repeated add does not insert a second row.
        SettingItem anchor = settingsManager.getItem(anchorId);
        int scheduledLiveIndex = items.indexOf(anchor);

        SettingItem existing = settingsManager.getItem(id);

        if (add) {
            if (existing == null) {
                settingsManager.putItem(id, item);
                items.add(scheduledLiveIndex + 1, item);
                adapter.notifyItemInserted(scheduledLiveIndex + 1);
            }
        } else {
            if (existing != null) {
                settingsManager.removeItem(id);
                items.remove(scheduledLiveIndex + 1);
                adapter.notifyItemRemoved(scheduledLiveIndex + 1);
            }
        }

    }

    /**
     * Builds a pinned gift row with a withdraw button that calls openGiftApp. Its dot and summary
     * come from the latency settings object, and fetchGiftAmount then overwrites the summary with
     * the fetched balance.
     */
    private SettingItem createGiftItem() {
        SettingItem items = new SettingItem(R.id.live_setting_item_receive_gift);
        items
                .setDotVisible(settings.isGiftEnabled())
                .setButtonVisible(true)
                .setButtonText(getString(R.string.durec_withdraw_button))
                .setPinned(true)
                .setSummary(settings.getGiftValueText())
                .setIconRes(R.drawable.durec_live_setting_gift_selector)
                .setClickListener(view -> openGiftApp())
                .setTitle(getString(R.string.durec_live_setting_receive_gift));
        return items;
    }

    private void fetchGiftAmount() {
        // Needs a stored channel id; without one no request is sent and no gift row is added.
        String userId = LiveToolsPrefs.getInstance(this).getChannelId();

        if (TextUtils.isEmpty(userId)) {
            return;
        }

        new TextSettingRequest(
                userId,
                new BaseRequest.Callback<AmountResponse>() {
                    @Override
                    public void onSuccess(AmountResponse amountResponse) {
                        // The response can arrive after the user has left, so the callback stops
                        // before touching any views.
                        if (isFinishing() || isDestroyed()) {
                            Logger.debug("Ytblsa", "activity is finishing or destroyed.");
                            return;
                        }

                        if (amountResponse == null || amountResponse.amount == null) {
                            return;
                        }

                        final float balance = (float) amountResponse.amount.value;

                        // A zero balance adds no row. Any other value is stored with setLiveVolume
                        // and shown as a row after the pause-image row.
                        if (balance == 0f) {
                            return;
                        }

                        if (!hasGiftItem()) {
                            refreshGiftItem();
                        }

                        YoutubeLiveSettings.setLiveVolume(balance);
                        updateItemList(createGiftItem(), R.id.live_setting_item_receive_gift, R.id.live_setting_set_pause, true);

                        // The summary uses Float.toString, so 12.5 shows as $12.5 and 3 shows as
                        // $3.0.
                        updateSummaryOfItem(R.id.live_setting_item_receive_gift, "$" + Float.toString(balance));
                    }

                    @Override
                    public void onFailure(String msg) {
                        Logger.debug("Ytblsa", msg);
                        ToastUtils.show(R.string.durec_live_gift_get_failed);
                        YoutubeLiveSettingReport.reportGiftValueSyncFail();
                    }
                }
        ).execute();

    }

    /**
     * The factory's id lookup, not the list, decides whether the gift row exists.
     */
    private boolean hasGiftItem() {
        return settingsManager.getItem(R.id.live_setting_item_receive_gift) != null;
    }

    private void refreshGiftItem() {
        if (hasGiftItem()) {
            YoutubeLiveSettingReport.reportGiftValueShow(LiveToolsPrefs.getInstance(this).getChannelId(), YoutubeLiveSettings.getLiveVolume());
        }
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeLiveSettingActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "youtube";
    }
}
