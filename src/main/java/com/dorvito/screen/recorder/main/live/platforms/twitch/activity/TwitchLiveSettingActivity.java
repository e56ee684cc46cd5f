/*
 * Shows the Twitch live settings screen as a vertical RecyclerView list that LiveSettingsBuilder
 * builds from a TwitchSettingStore, and handles item taps in onItemClick. The account summary
 * comes from the stored account name if there is one, otherwise from the current LiveParams user
 * id, and only when both are empty from a user-info request. That request's callback saves the
 * account name and the stream title. Sharing uses the cached shareText or the stored stream title;
 * if neither exists, it sets sharePending, shows progress on the share item and lets the callback
 * finish the share. The fetchingUser flag stops a second user-info request from starting while one
 * is still outstanding.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.activity;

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
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.LivePauseImageHelper;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ProgressSettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.TwitchProfile;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequestQueue;
import com.dorvito.screen.recorder.main.live.platforms.twitch.settings.LiveSettingsBuilder;
import com.dorvito.screen.recorder.main.live.platforms.twitch.settings.SettingsAdapter;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TwitchLiveSettingActivity extends QuitReceiverActivity implements LiveSettingsBuilder.ItemClickListener {

    /**
     * The LiveController.getCurrent() object cast in onCreate; it supplies the user id and the
     * extra passed to the user-info request.
     */
    private LiveParams liveSettings;
    private TwitchSettingStore settingStore;
    private SettingsAdapter adapter;
    private List<SettingItem> items;
    private LiveSettingsBuilder itemManager;
    /**
     * Built by ensureShareText from the stored stream title and kept afterwards; it stays null
     * while that title is empty, so the share path checks it before sharing.
     */
    private String shareText;

    /**
     * Set when share is tapped before any text or url exists; userInfoCallback clears it and, on
     * success, performs the deferred share.
     */
    private boolean sharePending;
    /**
     * Both callback branches clear it, so a later tap or resetView can request again.
     */
    private boolean fetchingUser; //避免重复请求userinfo


    /**
     * Uses a plain intent with no extras; the screen reads everything it needs from LiveController
     * and preferences.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TwitchLiveSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: LiveController.getCurrent() must be a LiveParams here, otherwise the cast
        // throws ClassCastException.
        liveSettings = (LiveParams) LiveController.getCurrent();
        settingStore = new TwitchSettingStore();
        setContentView(R.layout.durec_live_settings_activity_layout);
        showSettings();
        // Needs settingStore already built, because the builder and the summary lookups read it.
        resetView();
    }

    /**
     * Rebuilds the items, adapter and layout manager, then fills the user-info summary from the
     * first available source.
     */
    private void resetView() {
        itemManager = new LiveSettingsBuilder(settingStore);
        items = itemManager.buildItems(this, this);
        Logger.d("twilsa", "data size:" + items.size());
        adapter = new SettingsAdapter(this, items);
        RecyclerView recyclerView = findViewById(R.id.recycleview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        String userName = liveSettings.getUserId();
        // The stored account name (returned by getSavedShareLink) takes priority over the user id
        // in liveSettings.
        if(!TextUtils.isEmpty(settingStore.getSavedShareLink())) {
            setItemText(settingStore.getSavedShareLink(), R.id.live_setting_item_user_info);

        } else {
            if (!TextUtils.isEmpty(userName)) {
                setItemText(userName, R.id.live_setting_item_user_info);
                // Saving the id makes the next resetView take the first branch without reading
                // liveSettings.
                AppPreferences.getInstance(this).setTwitterAccountName(userName);
            } else {
                // The network is used only when neither source has a value; the flag skips the
                // call if a request is already outstanding.
                if (!fetchingUser) {
                    fetchingUser = true;
                    fetchUserInfo();
                }
            }
        }
    }

    private void showSettings() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(appstacks.message.R.string.TextAppearance_Compat_Notification_Title_Media);
        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows the chosen title as the summary and stores entry `which` of the list that
     * settingStore.getResolutions() built when the dialog opened.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> resolutionPicker =
            (dialog, which, item) -> {
                setItemText(item.title, R.id.live_setting_item_video_resolution);
                settingStore.selectResolution(which);
            };


    /**
     * Handles taps by item view id; ids not listed below are ignored.
     */
    @Override
    public void onItemClick(int id) {
        switch (id) {
            case R.id.live_setting_item_logout:
                showLogoutDialog();
                break;

            case R.id.live_setting_item_share_video:
                LiveReport.reportShareLive("Twitch", "settings");
                // Example: on the first tap with no stored stream title, both values are empty, so
                // the item shows a spinner, stops taking clicks and waits for the user-info
                // callback.
                if (TextUtils.isEmpty(shareText) && TextUtils.isEmpty(settingStore.getShareUrl())) {
                    Logger.d("Share Live", "Share Live Link is null.");
                    sharePending = true;
                    setShareItemState(true, R.id.live_setting_item_share_video);
                    if (!fetchingUser) {
                        fetchingUser = true;
                        fetchUserInfo();
                    }
                } else {
                    Logger.d("Share Live", "Get Share Link from Memory or SP.");

                    // Reached only when the stored url is non-empty, so ensureShareText builds the
                    // text here; resetShareItem clears any spinner left by an earlier pending tap.
                    if (TextUtils.isEmpty(shareText)) {
                        ensureShareText();
                        resetShareItem();
                    }
                    shareLive();
                }
                break;
            case R.id.live_setting_item_video_resolution:
                // Passes the store's resolution list and its getUserName value with
                // resolutionPicker as the selection callback.
                ResolutionSettings.showResolutionDialog(this, settingStore.getResolutions(),
                        settingStore.getUserName(), resolutionPicker);
                break;
            case R.id.live_setting_set_pause:
                LivePauseImageHelper.showPauseImageDialog("Twitch", this);
                break;
        }
    }
    /**
     * Carries out a confirmed logout: logs out through TwitchLoginManager, cancels requests under
     * the same tag used by fetchUserInfo, and stops the live controller.
     */
    private void unregisterQuitReceiver() {
        TwitchLoginManager.getInstance().logout(true);
        LiveRequestQueue.cancelAll("twilsa");
        LiveController.stop(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("twilsa", "onDestroy");
        // Cancels outstanding requests queued under the tag that fetchUserInfo uses.
        LiveRequestQueue.cancelAll("twilsa");
    }

    /**
     * Formats the share text from the app name and the stored stream title; it leaves shareText
     * unchanged if it is already set or if the url is empty.
     */
    private void ensureShareText() {
        if (TextUtils.isEmpty(shareText)) {
            String url = settingStore.getShareUrl();
            String appName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
            if (!TextUtils.isEmpty(url)) {
                shareText = getString(R.string.durec_share_live_stream_detail, appName, url);
            }
        }
    }

    /**
     * Sends the request with liveSettings.getExtra() under the "twilsa" tag that onDestroy and
     * logout cancel; the result goes to userInfoCallback.
     */
    private void fetchUserInfo() {
        TwitchApi.getUserInfo(liveSettings.getExtra(),
                "twilsa", userInfoCallback);
    }



    /**
     * Opens the share sheet with shareText; onShared and onCancel do nothing.
     */
    private void shareLive() {
        Logger.d("twilsa", "share content = " + shareText);
        MediaLauncher.shareText(this, shareText, new ShareDialog.ShareCallback() {
            @Override
            public void onShared(String path, String packageName, String activityName) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public String transformPath(String path, String packageName) {
                // For this one package, the shared content becomes the stored stream title; every
                // other target gets path unchanged.
                if( "com.facebook.orca".equals(packageName) ) {
                    TwitchPrefs prefs = TwitchPrefs.getInstance(DuRecorderApplication.getAppContext());
                    return prefs.getStreamTitle();
                }
                return path;
            }

        });
    }

    private TwitchApi.UserCallback userInfoCallback = new TwitchApi.UserCallback() {
        @Override
        public void onUserInfo(TwitchProfile profile) {
            // Cleared first so that a later tap can start a new request.
            fetchingUser = false;
            if(!TextUtils.isEmpty(profile.userName)) {
                AppPreferences.getInstance(getApplicationContext()).setTwitterAccountName(profile.userName);
                setItemText(profile.userName, R.id.live_setting_item_user_info);
            }

            // Saves profile.streamTitle whether or not it is empty; getShareUrl reads it back as
            // the share url.
            TwitchPrefs.getInstance(TwitchLiveSettingActivity.this).setStreamTitle(profile.streamTitle);

            // Completes the share that onItemClick deferred, now that the stream title is stored.
            if (sharePending) {
                sharePending = false;
                ensureShareText();
                shareLive();
            }
            // Runs on both success and error, so the share item always leaves its progress state
            // and becomes clickable again.
            resetShareItem();
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            Logger.d("twilsa", "obtain user name error code, " + errorCode);
            fetchingUser = false;
            // A failed lookup drops the pending share, so the user must tap again.
            if (sharePending) {
                sharePending = false;
            }
            // Codes 1 to 5 only choose which message is logged; every code continues the same way
            // afterwards.
            if (errorCode == 1) {
                Logger.d("twilsa", "twitch setting timeout");
            } else if (errorCode == 2) {
                Logger.d("twilsa", "twitch setting non network");
            } else if (errorCode == 4) {
                Logger.d("twilsa", "twitch setting server error = " + error);
            } else if (errorCode == 3) {
                Logger.d("twilsa", "twitch setting error normal");
            } else if (errorCode == 5) {
                Logger.d("twilsa", "twitch setting error api limit");
            }
            resetShareItem();

        }
    };

    /**
     * Builds a confirmation dialog from the emoji layout with its title hidden; only the positive
     * button acts, reporting the confirmation and calling unregisterQuitReceiver.
     */
    private void showLogoutDialog () {
        LiveReport.reportLiveLogout("Twitch");
        final CustomDialog logoutDialog = new CustomDialog(this);
        logoutDialog.setTitle((String) null);
        logoutDialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = LayoutInflater.from(TwitchLiveSettingActivity.this);
        View view = inflater.inflate(R.layout.durec_emoji_dialog_layout,null);
        ImageView iconView = (ImageView) view.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_delete_dialog_icon);
        TextView title = view.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView message = view.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_log_out_prompt);
        logoutDialog.setCustomView(view);
        logoutDialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LiveReport.reportLiveLogoutConfirm("Twitch");
                unregisterQuitReceiver();

            }
        });
        logoutDialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        logoutDialog.show();
    }

    private void resetShareItem() {
        setShareItemState(false, R.id.live_setting_item_share_video);
    }


    /**
     * The item for itemId must be a ProgressSettingItem or the cast throws. When showAni is true,
     * progress shows and clicks are disabled, which blocks repeated share taps; only that row is
     * redrawn.
     */
    private void setShareItemState(boolean showAni, int itemId) {
        ProgressSettingItem item = (ProgressSettingItem) itemManager.getItem(itemId);
        item.setProgressVisible(showAni);
        item.setClickable(!showAni);
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    /**
     * Sets the summary and redraws only that row; the item must be in items for indexOf to return
     * a valid position.
     */
    private void setItemText(String text, int itemId) {
        SettingItem settingItem = itemManager.getItem(itemId);
        settingItem.setSummary(text);
        int index = items.indexOf(settingItem);
        adapter.notifyItemChanged(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 254 with RESULT_OK. The first entry's getName() from
        // SELECTED_MEDIAS goes to editPauseImage; a missing or empty list is ignored.
        if (requestCode == 254 && resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<ImageItem> selectedMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (selectedMedias != null && selectedMedias.size() > 0) {
                    String imagePath = selectedMedias.get(0).getName();

                    Logger.d("twilsa","selected pause path:"+imagePath);
                    LivePauseImageHelper.editPauseImage(this, imagePath);
                }
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "TwitchLiveSettingActivity";
    }

    @Override
    protected String applyStoredLocale() {
        return "twitch";
    }
}
