/*
 * Runs the settings screen for a live stream sent to several platforms at once. It lists items in
 * a RecyclerView and routes each item tap through onAction to one of four things: choosing a
 * YouTube channel, picking a resolution, logging out, or sharing the live addresses. Shared state
 * is the static liveConfig, which launch() sets and which onCreate, the callbacks and
 * buildShareText all read. Sharing can run in two rounds: if the saved Twitch stream title is
 * empty, a user-info request saves it and calls shareLiveAddress again. onDestroy cancels pending
 * requests before liveConfig is cleared.
 */
package com.dorvito.screen.recorder.main.live.platforms.multicast.activity;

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

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.QuitReceiverActivity;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchTokenHelper;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.common.ui.setting.ResolutionSettings;
import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbJsonUtil;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbLivePrefs;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings.LogoutItem;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings.SettingsAdapter;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.settings.SettingsBuilder;
import com.dorvito.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequestQueue;
import com.dorvito.screen.recorder.main.live.platforms.twitch.util.TwitchPrefs;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchgame.TwitchProfile;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.ui.CustomDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Passes itself to SettingsAdapter as the SettingsBuilder.ItemActionListener, so item taps come
 * back through onAction with the item's view id.
 */
public class MultiCastSettingActivity extends QuitReceiverActivity implements SettingsBuilder.ItemActionListener {
    /**
     * Also used as the request tag for the Twitch user-info call, which lets onDestroy drop it
     * with LiveRequestQueue.cancelAll(TAG).
     */
    private static final String TAG = "mcsa";

    /**
     * Handed over by launch() instead of Intent extras, and cleared in onDestroy once the activity
     * finishes (a configuration change keeps it for the recreated activity). onCreate reads it with
     * no null check, so the activity must be started through launch().
     */
    static MulticastState liveConfig = null;
    SettingsAdapter adapter;
    /**
     * Built from liveConfig in unregisterQuitReceiver; it answers which platforms are logged in
     * and supplies the account names and resolution label for the picker.
     */
    private SettingsBuilder settingsModel;
    private PendingRequest previousFacebookSession;
    /**
     * The pending share-url request. fetchFacebookShareUrl hands the earlier one to
     * FacebookUtils.runCallback before replacing it, and onDestroy does the same.
     */
    private PendingRequest facebookSession;

    /**
     * Receives the created Facebook live's id, host url and key.
     */
    private FacebookUtils.TripleResultCallback liveListener = new FacebookUtils.TripleResultCallback() {
        @Override
        public void onTripleResult(final String liveVideoId, final String sLiveHostUrl, final String sLiveSecretKey) {
            Logger.log(TAG, "liveVideoId: " + liveVideoId + "  sLiveHostUrl = " + sLiveHostUrl);
            // Writes to the static liveConfig, which is null once the activity has finished, so this
            // must run before onDestroy.
            liveConfig.facebookLive.setLiveId(liveVideoId);
            liveConfig.facebookLive.setName(sLiveHostUrl);
            liveConfig.facebookLive.setUrl(sLiveSecretKey);
            fetchFacebookShareUrl();
        }

        @Override
        public void onFinish() {
            // Clears the share item's checked state so it is not left on after the live creation
            // ends this way.
            adapter.setItemChecked(R.id.multicast_live_setting_share_live_address, false);
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
        }
    };

    /**
     * Maps four outcomes to two toast strings: onDone and onErrorCode share one, and onException
     * and onCancel share the other.
     */
    private FbErrorHandler.FbCallback liveErrorCallback = new FbErrorHandler.EmptyFbCallback() {
        @Override
        public void onDone() {
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
        }

        @Override
        public void onException(final Exception ex) {
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
        }

        @Override
        public void onErrorCode(final int n) {
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
        }

        @Override
        public void onCancel() {
            ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
        }
    };

    public static void launch(Context context, MulticastState liveConfig) {
        // Stored before the intent starts, so a second launch() before the first activity reads it
        // replaces the config that onCreate will see.
        MultiCastSettingActivity.liveConfig = liveConfig;
        Intent intent = new Intent(context, MultiCastSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_multicast_setting_activity);
        // Order matters: unregisterQuitReceiver builds settingsModel and the adapter, which
        // onAction and the share checks need, and syncFacebookSettings dereferences liveConfig.
        showSettings();
        unregisterQuitReceiver();
        syncFacebookSettings(liveConfig.facebookLive);
    }

    private void showSettings() {
        // Set the settings title
        TextView mTitle = (TextView) findViewById(R.id.durec_title);
        mTitle.setText(appstacks.message.R.string.TextAppearance_Compat_Notification_Title_Media);
        // Go back
        View v = findViewById(R.id.durec_back);
        // finish() marks the activity as finishing, so onDestroy also clears liveConfig.
        v.setOnClickListener(v1 -> finish());
    }

    private void unregisterQuitReceiver() {
        // Despite its name, this method creates settingsModel and the list adapter from liveConfig
        // and attaches them to the RecyclerView.
        settingsModel = new SettingsBuilder(this, liveConfig);
        adapter = new SettingsAdapter(this, settingsModel, MultiCastSettingActivity.this);
        RecyclerView settingView = (RecyclerView) findViewById(R.id.multicast_setting_recycler_view);
        settingView.setAdapter(adapter);
        // Vertical, not reversed, so items show in the order the adapter gives them.
        settingView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        settingView.setAnimation(null);
    }

    /**
     * Applies the saved Facebook live target to the session.
     */
    private void syncFacebookSettings(FacebookLiveSession session) {
        // A session that is not live is left untouched.
        if (!session.isLive()) {
            return;
        }
        String targetJson = FbLivePrefs.getInstance(this).getLiveTarget();
        // The parsed target may be a FacebookPage, a FacebookProfile, a String or anything else,
        // and each case resets the session differently.
        Object target = FbJsonUtil.parseTargetJson(targetJson);
        if (target instanceof FacebookPage) {
            FacebookPage page = (FacebookPage) target;
            // For a page, the page becomes the group and the profile is cleared; the live id is
            // kept.
            session.setGroup(page);
            session.setProfile(null);
        } else if (target instanceof FacebookProfile) {
            session.setGroup(null);
            session.setProfile(null);
            // For a profile, the live id is cleared as well, so needsFacebookLogin sees an empty
            // id on the next share.
            session.setLiveId(null);
        } else if (target instanceof String) {
            // For a String or any other result, profile and group are cleared and the live id is
            // kept.
            session.setProfile(null);
            session.setGroup(null);
        } else {
            session.setProfile(null);
            session.setGroup(null);
        }
    }

    @Override
    public void onAction(int action, Object payload) {
        // Action ids are the items' view ids, and unknown ids are ignored. Only the logout case
        // reads the payload, and it casts it to LogoutEntry.
        switch (action) {
            case R.id.multicast_live_setting_choose_ytb_channel:
                chooseYoutubeChannel();
                break;
            case R.id.multicast_live_setting_item_video_resolution:
                showResolutionPicker();
                break;
            case R.id.multicast_live_setting_logout:
                showLogoutDialog((LogoutItem.LogoutEntry) payload);
                break;
            case R.id.multicast_live_setting_share_live_address:
                shareLiveAddress();
                break;
        }
    }

    private void showResolutionPicker() {
        ResolutionSettings.showResolutionDialog(this,
                settingsModel.getAccountNames(),
                settingsModel.getResolutionLabel(),
                (dialog, which, value) -> {
                    // The dialog's index is passed to selectAccount, and the subtitle shows the
                    // chosen value's title.
                    settingsModel.selectAccount(which);
                    adapter.setItemSubtitle(R.id.multicast_live_setting_item_video_resolution, value.title);
                });
    }

    private void chooseYoutubeChannel() {
        YouTubeLoginManager manager = YouTubeLoginManager.getInstance(this);
        manager.selectChannel(new ResultListener() {
            @Override
            public void onComplete() {
                Logger.log(TAG, "choose channel success");
                MultiCastCreateLiveActivity.start(MultiCastSettingActivity.this);
                finish();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Logger.log(TAG, "choose channel failed." + errorCode);
            }
        });
    }

    private void shareLiveAddress() {
        // The checks run in order: Facebook first, then Twitch, then building the text. Example:
        // Facebook is live and logged in with an empty live id, so needsFacebookLogin is true and
        // the share ends in skipShare.
        if (needsFacebookLogin()) {
            skipShare();
            return;
        }
        // Example: Twitch is logged in and the saved stream title is empty. The user info is
        // fetched, profile.url is saved as the title, and this method runs again, now getting past
        // this check.
        if (needsTwitchLogin()) {
            fetchTwitchShareUrl();
            return;
        }
        String text = buildShareText();
        // The share item is unchecked whether or not any text was built.
        adapter.setItemChecked(R.id.multicast_live_setting_share_live_address, false);
        if (text == null) {
            ToastUtils.show(R.string.durec_no_login_platform);
            return;
        }
        MulticastReport.reportSettingsOpen();
        MediaLauncher.shareText(this, text, new ShareDialog.ShareCallback() {
            @Override
            public void onShared(String platform, String channel, String configuration) {
            }

            @Override
            public String transformPath(String filePath, String shareText) {
                // Here `this` is the anonymous ShareCallback, not the activity.
                return ShareTextResolver.transformPath(this, filePath, shareText);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Builds the request from the stored live id. On success it saves the url in three places: the
     * path, the video id extracted from it, and the FbLivePrefs live title. needsFacebookLogin
     * checks that title and buildShareText appends it, so rerunning shareLiveAddress can move past
     * the Facebook check.
     */
    final void fetchFacebookShareUrl() {
        FacebookUtils.runCallback(facebookSession);
        facebookSession = FacebookUtils.wrapUrlCallback(liveConfig.facebookLive.getLiveId(), new FacebookUtils.UrlCallback() {
            @Override
            public void onUrl(String sharedURL) {
                liveConfig.facebookLive.setPath(sharedURL);
                liveConfig.facebookLive.setVideoId(FacebookUtils.extractVideoId(sharedURL));
                FbLivePrefs.getInstance(MultiCastSettingActivity.this).setLiveTitle(sharedURL);
                Logger.log(TAG, "multi setting share url = " + sharedURL);
                shareLiveAddress();
            }

            @Override
            public void onFinish() {
                // Both failure paths uncheck the share item, but onFinish and onDone show
                // different toasts.
                adapter.setItemChecked(R.id.multicast_live_setting_share_live_address, false);
                ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Light_ActionBar));
            }

            @Override
            public void onDone() {
                adapter.setItemChecked(R.id.multicast_live_setting_share_live_address, false);
                ToastUtils.showLong(getString(appstacks.message.R.string.Widget_AppCompat_Spinner_DropDown_ActionBar));
            }
        });
    }

    private void fetchTwitchShareUrl() {
        // The item is checked while the request runs. On success it is unchecked again at the text
        // step of shareLiveAddress, and on error in onError.
        adapter.setItemChecked(R.id.multicast_live_setting_share_live_address, true);
        TwitchApi.getUserInfo(TwitchTokenHelper.getAuthorizationHeader(), TAG, new TwitchApi.UserCallback() {
            @Override
            public void onUserInfo(TwitchProfile profile) {
                // profile.url is saved as the Twitch stream title, which needsTwitchLogin and
                // buildShareText read.
                liveConfig.twitchLive.setPath(profile.url);
                TwitchPrefs.getInstance(MultiCastSettingActivity.this).setStreamTitle(profile.url);
                shareLiveAddress();
            }

            @Override
            public void onError(int errCode, VolleyError error) {
                adapter.setItemChecked(R.id.multicast_live_setting_share_live_address, false);
                ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Light_ListView_DropDown);
            }
        });
    }

    private boolean needsFacebookLogin() {
        // True only when Facebook is live and logged in and either the live id or the saved live
        // title is empty. Example: id "123" with an empty title gives true.
        return liveConfig.facebookLive.isLive()
                && settingsModel.isFacebookLoggedIn()
                && (TextUtils.isEmpty(liveConfig.facebookLive.getLiveId())
                || TextUtils.isEmpty(FbLivePrefs.getInstance(MultiCastSettingActivity.this).getLiveTitle()));

    }

    private boolean needsTwitchLogin() {
        // Reads only the saved stream title from TwitchPrefs, not liveConfig.twitchLive. It is
        // true when Twitch is logged in and that title is empty.
        return settingsModel.isTwitchLoggedIn() && TextUtils.isEmpty(TwitchPrefs.getInstance(MultiCastSettingActivity.this).getStreamTitle());
    }

    /**
     * Has an empty body, so when the Facebook check holds, shareLiveAddress returns without a
     * toast and without touching the share item.
     */
    private void skipShare() {

    }

    /**
     * Starts with a header containing the app name and adds one "label: link" line per platform.
     * Example: YouTube and Twitch logged in while Facebook is not live gives the header plus two
     * lines. No platform gives null, and the caller then shows a toast.
     */
    private String buildShareText() {
        String appName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
        String shareText = getString(R.string.durec_multiple_platform_share, appName);
        StringBuilder sb = new StringBuilder(shareText);
        boolean noPlatform = true;
        // YouTube's line depends only on login; Facebook's line also needs the session to be live.
        if (settingsModel.isYoutubeLoggedIn()) {
            noPlatform = false;
            sb.append("\n")
                    .append(getString(appstacks.message.R.string.TextAppearance_Widget_AppCompat_Toolbar_Title))
                    .append(": ")
                    .append(YouTubeLiveSettings.getInstance(this).getLiveStreamLink());
        }
        if (liveConfig.facebookLive.isLive() && settingsModel.isFacebookLoggedIn()) {
            noPlatform = false;
            sb.append("\n")
                    .append(getString(appstacks.message.R.string.TextAppearance_AppCompat_Inverse))
                    .append(": ")
                    .append(FbLivePrefs.getInstance(this).getLiveTitle());
        }
        if (settingsModel.isTwitchLoggedIn()) {
            noPlatform = false;
            sb.append("\n")
                    .append(getString(appstacks.message.R.string.TextAppearance_MaterialComponents_Chip))
                    .append(": ")
                    .append(TwitchPrefs.getInstance(this).getStreamTitle());
        }
        return noPlatform ? null : sb.toString();
    }

    private void showLogoutDialog(LogoutItem.LogoutEntry entry) {
        CustomDialog dialog = new CustomDialog(MultiCastSettingActivity.this);
        // The dialog has no title, and touching outside it cancels it.
        dialog.setTitleText((String) null);
        dialog.setCanceledOnTouchOutside(true);
        View contentView = LayoutInflater.from(MultiCastSettingActivity.this).inflate(R.layout.durec_multicast_logout_dialog_layout, null);
        ImageView logoutIcon = (ImageView) contentView.findViewById(R.id.logout_icon);
        // Show the logo
        if (entry.platform == LogoutItem.LogoutEntry.LogoutPlatform.YOUTUBE) {
            logoutIcon.setImageResource(R.drawable.durec_icon_youtube_normal);
        } else if (entry.platform == LogoutItem.LogoutEntry.LogoutPlatform.FACEBOOK) {
            logoutIcon.setImageResource(R.drawable.durec_icon_facebook_normal);
        } else if (entry.platform == LogoutItem.LogoutEntry.LogoutPlatform.TWITCH) {
            logoutIcon.setImageResource(R.drawable.durec_icon_twitch_normal);
        }
        TextView logoutItemView = (TextView) contentView.findViewById(R.id.logout_message);
        logoutItemView.setText(entry.label);
        dialog.setView(contentView);
        // The logout runs before the dialog is dismissed.
        dialog.setPositiveButton(appstacks.message.R.string.RtlUnderlay_Widget_AppCompat_ActionButton_Overflow, (dialog1, which) -> {
            logoutPlatform(entry);
            dialog1.dismiss();
        });
        dialog.setNegativeButton(appstacks.message.R.string.RtlOverlay_Widget_AppCompat_Search_DropDown, null);
        dialog.show();
    }

    private void logoutPlatform(LogoutItem.LogoutEntry entry) {
        // Logging out of YouTube also removes the channel chooser item, since that item only
        // applies to a YouTube account.
        if (entry.platform == LogoutItem.LogoutEntry.LogoutPlatform.YOUTUBE) {
            YouTubeLoginManager.getInstance(MultiCastSettingActivity.this).logout();
            adapter.removeLogoutEntry(entry);
            adapter.removeItem(R.id.multicast_live_setting_choose_ytb_channel);
            MulticastReport.reportLogoutAccount("youtube");
        } else if (entry.platform == LogoutItem.LogoutEntry.LogoutPlatform.FACEBOOK) {
            // Facebook is handled by disabling login on its manager rather than by a logout call,
            // and its live items are left as they are.
            FacebookLoginManager.getInstance().setLoginEnabled(false);
            adapter.removeLogoutEntry(entry);
            MulticastReport.reportLogoutAccount("facebook");
        } else if (entry.platform == LogoutItem.LogoutEntry.LogoutPlatform.TWITCH) {
            TwitchLoginManager.getInstance().logout(false);
            adapter.removeLogoutEntry(entry);
            MulticastReport.reportLogoutAccount("twitch");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both pending Facebook requests and the Twitch user-info request are cancelled before
        // liveConfig is cleared, because their callbacks dereference liveConfig and the adapter.
        FacebookUtils.runCallback(previousFacebookSession);
        // The request must be stopped here, because its callbacks read liveConfig, and the lines
        // below can set it to null.
        FacebookUtils.runCallback(facebookSession);
        LiveRequestQueue.cancelAll(TAG);
        if (isFinishing()) {
            liveConfig = null;
        }
    }

    @Override
    protected String applyStoredLocale() {
        // A fixed value that ties this screen to "multicast"; no state in the activity changes it.
        return "multicast";
    }

    @Override
    public String getActivityAlias() {
        return "multicast_setting";
    }
}
