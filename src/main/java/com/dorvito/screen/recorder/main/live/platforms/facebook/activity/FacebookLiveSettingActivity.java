/*
 * Runs the Facebook live settings screen: a RecyclerView of rows built by SettingsMenu from a
 * LiveShareSettings instance, with row ids for resolution, pause image, sharing and logout. The
 * live session comes from LiveController.getCurrent() and is filled in as requests return. Sharing
 * works as a chain: createLiveVideo yields a live video id, requestLiveStream turns that id into a
 * link, the link is saved through FbLivePrefs, and getShareText builds the share text from it. The
 * two pending requests are kept in fields, so a newer request, or leaving the screen, passes the
 * old one to runCallback.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.LivePauseImageHelper;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.dorvito.screen.recorder.main.live.platforms.facebook.settings.SettingsAdapter;
import com.dorvito.screen.recorder.main.live.platforms.facebook.settings.SettingsMenu;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.SettingItem;
import com.dorvito.screen.recorder.main.live.platforms.settings.model.ShareVideoSettingItem;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.picture.picker.loader.ImageItem;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialog;
import com.dorvito.screen.recorder.main.settings.dialog.ListDialogHelper;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookLiveSettingActivity extends QuitReceiverActivity implements SettingsMenu.OnSettingClickListener {

    private final static String TAG = "fblsactivity";

    /**
     * The position indexes the list the resolution dialog was given, which is
     * shareSettings.getTargets(). The chosen title becomes the row summary, and the target at that
     * position is saved.
     */
    private ListDialog.OnItemClickListener<ListDialogHelper.ListItem> resolutionSelectListener = new ListDialog.OnItemClickListener<ListDialogHelper.ListItem>() {
        @Override
        public void onItemClick(View view, int position, ListDialogHelper.ListItem item) {
            updateItemText(item.title, R.id.live_setting_item_video_resolution);
            shareSettings.setPrivacy(position);
        }
    };

    /**
     * Taken from LiveController.getCurrent() in onCreate, then updated in place with the live id,
     * name, URL, path and video id as requests succeed.
     */
    private FacebookLiveSession liveConfig;
    private List<SettingItem> items;
    private SettingsAdapter adapter;
    private SettingsMenu itemManager;
    private LiveShareSettings shareSettings;

    /**
     * The latest create-live-video and stream-link requests. Each is passed to runCallback before
     * it is replaced, and again when the screen is left.
     */
    private PendingRequest hostRequest;
    private PendingRequest liveRequest;

    /**
     * Built once from the saved link and reused after that; it stays null until a link has been
     * saved.
     */
    private String cachedShareText;

    /**
     * On success the id, host and URL go into the session and the stream link is requested next,
     * so the share flow goes on without another tap. onFinish resets the share row and shows a
     * toast.
     */
    private FacebookUtils.TripleResultCallback liveListener = new FacebookUtils.TripleResultCallback() {
        @Override
        public void onTripleResult(String liveVideoId, String host, String url) {
            Logger.log(TAG, "liveVideoId: " + liveVideoId + "  sLiveHostUrl = " + host);
            liveConfig.setLiveId(liveVideoId);
            liveConfig.setName(host);
            liveConfig.setUrl(url);
            requestLiveStream();
        }

        @Override
        public void onFinish() {
            disableShare();
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
        }
    };

    /**
     * Resets the share row and maps each failure path to one of two toasts. onDone and onErrorCode
     * share the first, and onException and onCancel share the second.
     */
    private FbErrorHandler.FbCallback liveErrorCallback = new FbErrorHandler.EmptyFbCallback() {
        @Override
        public void onDone() {
            disableShare();
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
        }

        @Override
        public void onException(Exception e) {
            disableShare();
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
        }

        @Override
        public void onErrorCode(int errorCode) {
            disableShare();
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
        }

        @Override
        public void onCancel() {
            disableShare();
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
        }
    };


    /**
     * Starts the screen with no extras; the session argument is not put in the intent, and
     * onCreate reads the session from LiveController instead.
     */
    public static void start(Context context, FacebookLiveSession liveConfig) {
        Intent intent = new Intent(context, FacebookLiveSettingActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the current live session is a FacebookLiveSession.
        liveConfig = (FacebookLiveSession) LiveController.getCurrent();
        shareSettings = new LiveShareSettings();
        // The layout must be set before unregisterQuitReceiver and showSettings look up views in
        // it.
        setContentView(R.layout.durec_live_settings_activity_layout);
        unregisterQuitReceiver();
        showSettings();
    }


    /**
     * Wires the adapter and layout manager to the built items. The account name is looked up only
     * when none is saved yet.
     */
    private void showSettings() {
        itemManager = new SettingsMenu(shareSettings);
        items = itemManager.buildItems(this, this);
        Logger.log(TAG, "data size:" + items.size());
        adapter = new SettingsAdapter(this, items);
        RecyclerView recycleView = (RecyclerView) findViewById(R.id.recycleview);
        recycleView.setAdapter(adapter);
        recycleView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        if (TextUtils.isEmpty(shareSettings.getSavedStreamUrl())) {
            fetchLiveUrl();
        }

    }

    /**
     * The share row shares the saved link at once. Without one it shows progress and asks for the
     * live video's link, creating the live video first when the session has none yet.
     */
    @Override
    public void onItemClick(int position) {
        if (position == R.id.live_setting_item_video_resolution) {
            ResolutionSettings.showResolutionDialog(this, shareSettings.getTargets(),
                    shareSettings.getSavedAccountName(), resolutionSelectListener);
        } else if (position == R.id.live_setting_set_pause) {
            LivePauseImageHelper.showPauseImageDialog("Facebook", this);
        } else if (position == R.id.live_setting_item_share_video) {
            LiveReport.reportShareLive("Facebook", "settings");
            if (!TextUtils.isEmpty(getShareText())) {
                shareLiveLink(getShareText());
            } else if (TextUtils.isEmpty(liveConfig.getLiveId())) {
                // The progress state blocks a second tap until disableShare resets the row, on
                // success or on failure.
                updateItemState(true, R.id.live_setting_item_share_video);
                FacebookUtils.runCallback(hostRequest);
                hostRequest = FacebookUtils.createLiveVideo(liveConfig.getGraphPath(), liveConfig.getTitle(),
                        FbLivePrefs.getInstance(this).getPrivacy(), liveListener, liveErrorCallback);
            } else {
                updateItemState(true, R.id.live_setting_item_share_video);
                requestLiveStream();
            }
        } else if (position == R.id.live_setting_item_logout) {
            showLogoutDialog();
        }
    }

    /**
     * Sets the toolbar title and makes the back view finish the activity; it does nothing else and
     * must run after setContentView.
     */
    private void unregisterQuitReceiver() {
        TextView titleTextView = (TextView) findViewById(R.id.durec_title);
        titleTextView.setText(appstacks.message.R.string.TextAppearance_Compat_Notification_Title_Media);

        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(e -> finish());
    }

    /**
     * Called only from showSettings, when no account name is saved. The name is stored in
     * AppPreferences, where getSavedStreamUrl reads it, so a non-empty result keeps later visits
     * from repeating the lookup.
     */
    private void fetchLiveUrl() {
        // The user name lookup runs off the main thread. Saving it and updating the row go back to
        // the main thread, because updateItemText touches the adapter.
        ThreadUtils.runInBackground(() -> {
            String account = FacebookUtils.getUserName();
            ThreadUtils.runOnMainThread(() -> {
                AppPreferences.getInstance(FacebookLiveSettingActivity.this).setFacebookAccountName(account);
                updateItemText(account, R.id.live_setting_item_user_info);

            });

        });
    }

    /**
     * Re-enables login in FacebookLoginManager, then stops the current live session through
     * LiveController.
     */
    private void logout() {
        FacebookLoginManager.getInstance().setLoginEnabled(true);
        LiveController.stop(this);
    }

    /**
     * Opening the dialog reports a logout attempt. Only the positive button reports the
     * confirmation and logs out; the negative button has no listener.
     */
    private void showLogoutDialog() {
        LiveReport.reportLiveLogout("Facebook");
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText((String) null);
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_log_out_prompt);
        dialog.setView(view);
        dialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, (dialogDelegate, i) -> {
            LiveReport.reportLiveLogoutConfirm("Facebook");
            logout();
        });
        dialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        dialog.show();
    }

    /**
     * Passes both pending requests to runCallback; onBackPressed and onDestroy call it so the
     * requests are handled when the screen closes.
     */
    private void cancelRequests() {
        FacebookUtils.runCallback(hostRequest);
        FacebookUtils.runCallback(liveRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        cancelRequests();
    }

    /**
     * Returns the cached text when there is one. Otherwise it reads the saved link; if that is
     * empty, the cache stays null and the next call tries again. Example: a first tap with nothing
     * saved gets null, requestLiveStream then saves the link, and shareLiveDetails gets the
     * formatted text.
     */
    private String getShareText() {
        if (TextUtils.isEmpty(cachedShareText)) {
            String title = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
            String liveAddress = shareSettings.getSavedShareLink();
            if (!TextUtils.isEmpty(liveAddress)) {
                cachedShareText = getString(R.string.durec_share_live_stream_detail, title, liveAddress);
            }
        }
        return cachedShareText;
    }


    /**
     * Needs the live id to be set in the session already. On success the link becomes the session
     * path, its extracted video id is stored, and the link is saved with FbLivePrefs.setLiveTitle,
     * which getSavedShareLink reads, before the share sheet opens. onFinish and onDone both reset
     * the share row, each with a different toast.
     */
    private void requestLiveStream() {
        FacebookUtils.runCallback(liveRequest);
        liveRequest = FacebookUtils.wrapUrlCallback(liveConfig.getLiveId(), new FacebookUtils.UrlCallback() {
            @Override
            public void onUrl(String link) {
                liveConfig.setPath(link);
                liveConfig.setVideoId(FacebookUtils.extractVideoId(link));
                FbLivePrefs.getInstance(FacebookLiveSettingActivity.this).setLiveTitle(link);
                shareLiveDetails();
            }

            @Override
            public void onFinish() {
                disableShare();
                ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));

            }

            @Override
            public void onDone() {
                disableShare();
                ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
            }
        });
    }


    /**
     * Hands the text to MediaLauncher.shareText. For the package com.facebook.orca, transformPath
     * swaps the given path for the saved link; every other package gets the path unchanged.
     * onShared and onCancel do nothing.
     */
    private void shareLiveLink(String content) {
        Logger.log(TAG, "share content = " + content);
        MediaLauncher.shareText(FacebookLiveSettingActivity.this, content, new ShareDialog.ShareCallback() {
            @Override
            public String transformPath(String filePath, String packageName) {
                if ("com.facebook.orca".equals(packageName)) {
                    return FbLivePrefs.getInstance(DuRecorderApplication.getAppContext()).getLiveTitle();
                }
                return filePath;
            }

            @Override
            public void onShared(String filePath, String packageName, String targetClassName) {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void disableShare() {
        updateItemState(false, R.id.live_setting_item_share_video);
    }

    /**
     * Builds the text first, then clears the row's progress before the share sheet opens.
     */
    private void shareLiveDetails() {
        String content = getShareText();
        disableShare();
        shareLiveLink(content);
    }

    /**
     * The cast means this works only for rows built as ShareVideoSettingItem, which here is the
     * share row. A processing value of true shows progress and makes the row unclickable, and
     * false does the reverse. indexOf finds the row's position, so only that row is rebound.
     */
    private void updateItemState(boolean processing, int itemId) {
        SettingItem pureItem = itemManager.getItem(itemId);
        ShareVideoSettingItem item = (ShareVideoSettingItem) pureItem;
        item.setShareProgressVisible(processing);
        item.setClickable(!processing);
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }

    /**
     * Sets the row's summary and rebinds only that row. The item must be in the same items list
     * the adapter holds, or indexOf returns -1.
     */
    private void updateItemText(String text, int itemId) {
        SettingItem item = itemManager.getItem(itemId);
        item.setSummary(text);
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 254, and only when the picker returned RESULT_OK with data.
        // The name of the first selected item is used as the pause image path.
        if (requestCode == 254) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<ImageItem> selectMedias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (selectMedias != null && selectMedias.size() > 0) {
                    ImageItem mediaItem = selectMedias.get(0);
                    String path = mediaItem.getName();
                    Logger.log(TAG, "selected pause path:" + path);
                    LivePauseImageHelper.editPauseImage(this, path);
                }
            }
        }
    }


    @Override
    public String getActivityAlias() {
        return "Facebook设置页";
    }

    @Override
    protected String applyStoredLocale() {
        return "facebook";
    }
}
