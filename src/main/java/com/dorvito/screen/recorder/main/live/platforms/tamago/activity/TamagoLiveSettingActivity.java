/*
 * Live settings screen that builds setting items through SettingsItemFactory over a
 * LiveSettingData, shows them in a vertical RecyclerView, and dispatches item clicks by view id to
 * resolution, share, logout and pause-image actions. Session parameters arrive through the static
 * sSession field, which start() sets before launching the activity. When neither the account name
 * nor a share link is available, it requests user info tagged with TAG. isFetchingUser prevents a
 * second request while one is running, and pendingShare defers a share until the reply arrives.
 * Each item change updates the model item and then notifies the adapter at that item's index in
 * the shared list.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.LivePauseImageHelper;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ProgressSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.UserInfo;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.RequestManager;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.main.live.platforms.tamago.settings.SettingsAdapter;
import com.dorvito.screen.recorder.main.live.platforms.tamago.settings.SettingsItemFactory;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;
import com.dorvito.screen.recorder.main.account.tamago.TamagoAccountManager;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TamagoLiveSettingActivity extends QuitReceiverActivity implements SettingsItemFactory.ItemClickListener {

    /**
     * Besides logging, this is the request tag passed to TamagoApi and later used by
     * RequestManager.cancelAll.
     */
    private final static String TAG = "tmglsa";
    /**
     * Formatted share text, built once by prepareShareLink and kept afterwards. It stays empty
     * while no stream URL is stored.
     */
    private String shareContent;
    /**
     * isFetchingUser is true while a user-info request is running. pendingShare is true when share
     * was tapped before any link existed.
     */
    private boolean isFetchingUser, pendingShare;
    private LiveSettingData settingData;
    private SettingsItemFactory itemManager;
    private SettingsAdapter adapter;
    private List<SettingItem> items;
    /**
     * The field is static and set only by start(), and resetView reads it unguarded, so the
     * activity must be opened through start().
     */
    private static TamagoParams sSession;

    public static void start(Context context, TamagoParams session) {
        sSession = session;
        Intent starter = new Intent(context, TamagoLiveSettingActivity.class);
        context.startActivity(starter);
    }

    @Override
    public String getActivityAlias() {
        return "TamagoLiveSettingActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "tamago";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory in resetView is built over this object, so it has to exist first.
        settingData = new LiveSettingData();
        setContentView(R.layout.durec_live_settings_activity_layout);
        showSettings();
        resetView();
    }

    private void resetView() {
        itemManager = new SettingsItemFactory(settingData);
        // The adapter receives this same list, which is why items.indexOf gives the adapter
        // position used in setItemBusy and setItemText.
        items = itemManager.buildItems(this, this);
        Logger.debug(TAG, "data size:" + items.size());
        adapter = new SettingsAdapter(this, items);

        RecyclerView list = findViewById(R.id.recycleview);
        list.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(layoutManager);

        // The summary falls back in order: the stored account name, then the session's stream URL,
        // and only when both are empty a network fetch, which runs unless one is already in
        // flight.
        String oldUserName = sSession.getStreamUrl();
        if (!TextUtils.isEmpty(settingData.getUserInfo())) {
            setItemText(settingData.getUserInfo(), R.id.live_setting_item_user_info);
        } else if (!TextUtils.isEmpty(oldUserName)) {
            setItemText(oldUserName, R.id.live_setting_item_user_info);
        } else if (!isFetchingUser) {
            isFetchingUser = true;
            requestUserInfo();
        }
    }

    private void showSettings() {
        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(appstacks.message.R.string.TextAppearance_Compat_Notification_Title_Media);
        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(v -> finish());
    }

    @Override
    public void onItemClick(int id) {
        switch (id) {
            case R.id.live_setting_item_video_resolution:
                // Calling getResolutions here fills the cache that selectResolution later indexes
                // with the chosen position.
                ResolutionSettings.showResolutionDialog(this, settingData.getResolutions(),
                        settingData.getSelectedResolution(), resolutionListener);
                break;
            case R.id.live_setting_item_share_video:
                TamagoLiveEvents.logShareClick(false);
                // The share goes ahead at once when either the cached text or a stored URL exists.
                // For example, if shareContent is empty but a URL is stored, the text is formatted
                // first and the spinner is cleared, then the share dialog opens.
                if (!TextUtils.isEmpty(shareContent) || !TextUtils.isEmpty(settingData.getShareUrl())) {
                    Logger.debug("Share Live", "Get Share Link from Memory or SP.");
                    if (TextUtils.isEmpty(shareContent)) {
                        prepareShareLink();
                        resetShareItem();
                    }
                    shareLive();
                } else {
                    Logger.debug("Share Live", "Share Live Link is null.");
                    // With no link at all, the share is marked pending and the item shows progress
                    // and is made unclickable until userInfoCallback answers.
                    pendingShare = true;
                    setItemBusy(true, R.id.live_setting_item_share_video);
                    if (!isFetchingUser) {
                        isFetchingUser = true;
                        requestUserInfo();
                    }
                }
                break;
            case R.id.live_setting_item_logout:
                TamagoLiveEvents.logLogoutClick();
                showLogoutDialog();
                break;
            case R.id.live_setting_set_pause:
                LivePauseImageHelper.showPauseImageDialog("Tamago", this);
                break;
            default:
                break;
        }
    }

    /**
     * The order is: log the account out, drop any requests still tagged for this screen, then stop
     * the live session through LiveController.
     */
    private void unregisterQuitReceiver() {
        TamagoAccountManager.getInstance().logout(true);
        RequestManager.cancelAll(TAG);
        LiveController.stop(TamagoLiveSettingActivity.this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // Requests made with TAG are cancelled here so their replies are dropped once the screen
        // is gone.
        RequestManager.cancelAll(TAG);
    }

    private void prepareShareLink() {
        // The text is built only when it is still empty, and nothing is set when the stored URL is
        // empty, so callers may still see an empty shareContent.
        if (TextUtils.isEmpty(shareContent)) {
            String title = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
            String url = settingData.getShareUrl();

            if (!TextUtils.isEmpty(url)) {
                shareContent = getString(R.string.durec_share_live_stream_detail, title, url);
            }
        }
    }

    private void requestUserInfo() {
        TamagoApi.requestUserInfo(TAG, userInfoCallback);
    }

    private TamagoApi.UserInfoListener userInfoCallback = new TamagoApi.UserInfoListener() {

        @Override
        public void onUserInfo(UserInfo userInfo) {
            // The flag is cleared first so that a later resetView or share tap can start a new
            // request.
            isFetchingUser = false;

            // Only a non-empty display name replaces the user summary, so an empty reply leaves
            // the earlier text in place.
            if (!TextUtils.isEmpty(userInfo.displayName)) {
                setItemText(userInfo.displayName, R.id.live_setting_item_user_info);
            }

            // A deferred share is completed here. The link is rebuilt from the stream URL in
            // preferences, not from the userInfo fields.
            if (pendingShare) {
                pendingShare = false;
                prepareShareLink();
                shareLive();
            }

            // The share item is re-enabled after every reply, whether or not a share was pending.
            resetShareItem();
        }

        @Override
        public void onError(int code, VolleyError error) {
            Logger.debug(TAG, "obtain user name error code, " + code);
            isFetchingUser = false;

            // On failure the pending share is dropped without sharing, so the user has to tap
            // share again.
            if (pendingShare) {
                pendingShare = false;
            }

            resetShareItem();
        }
    };

    private void shareLive() {
        Logger.debug(TAG, "share content = " + shareContent);
        MediaLauncher.share(TamagoLiveSettingActivity.this, shareContent, new ShareDialog.ShareCallback() {

            @Override
            public String transformPath(String path, String packageName) {
                // Messenger gets the bare stream link instead of the full share text
                if ("com.facebook.orca".equals(packageName)) {
                    // The Messenger package receives the stream URL read from preferences, in
                    // place of the formatted text passed in as path.
                    return TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).getStreamUrl();
                }
                return path;
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onShared(String packageName, String selectOp, String path) {
            }
        });
    }

    private void showLogoutDialog() {
        final CustomDialog dialog = new CustomDialog(this);
        // The title is cleared so that only the emoji layout set below carries the prompt.
        dialog.setTitle((String) null);
        dialog.setCanceledOnTouchOutside(true);

        View content = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) content.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
        dialog.setContentView(content);

        dialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TamagoLiveEvents.logLogoutOk();
                // Confirming first logs the event, then logs out, cancels requests and stops the
                // live session.
                unregisterQuitReceiver();
            }
        });
        dialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        dialog.show();
    }

    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> resolutionListener = new ListDialog.OnItemClickListener<ListDialogHelper.ListItem>() {

        @Override
        public void onItemClick(View view, int which, ListDialogHelper.ListItem item) {
            // The summary shows the tapped title, and the position is stored as the chosen
            // resolution through the cached list.
            setItemText(item.title, R.id.live_setting_item_video_resolution);
            settingData.selectResolution(which);
        }
    };

    private void resetShareItem() {
        setItemBusy(false, R.id.live_setting_item_share_video);
    }

    private void setItemBusy(boolean busy, int id) {
        // The id must map to a ProgressSettingItem, or the cast fails. Busy shows progress and
        // blocks clicks, and not busy reverses both.
        ProgressSettingItem item = (ProgressSettingItem) itemManager.getItem(id);
        item.setProgressVisible(busy);
        item.setClickable(!busy);
        // The adapter shares the items list, so the item's list index is its row position.
        int pos = items.indexOf(item);
        this.adapter.notifyItemChanged(pos);
    }

    private void setItemText(String value, int id) {
        // The summary is changed on the shared item object, and the adapter is then told to rebind
        // only that row.
        SettingItem item = itemManager.getItem(id);
        item.setSummary(value);
        int pos = items.indexOf(item);
        this.adapter.notifyItemChanged(pos);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 254: result of the pause image picker
        if (requestCode == 254 && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first picked item is used, and its name is handed on as the file path for
            // editing.
            final ArrayList<ImageItem> images = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
            if (images != null && images.size() > 0) {
                final String selectedPath = images.get(0).getName();
                Logger.debug(TAG, "selected pause path:" + selectedPath);
                LivePauseImageHelper.editPauseImage(this, selectedPath);
            }
        }
    }
}
