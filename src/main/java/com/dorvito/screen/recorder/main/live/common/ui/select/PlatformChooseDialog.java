/*
 * Builds a dialog that lists live streaming platforms in a grid and routes the chosen one to its
 * login or create-live flow. The constructor first fills the platforms list from preference flags,
 * then builds a RecyclerView whose spans come from a row split looked up by item count. Each cell
 * carries its PlatformType as a view tag, so a tap and an outside selectPlatform call take the
 * same path: stop a live session on another platform, report, check network and login, start the
 * matching activity, then dismiss. Login and token callbacks open the create screen only while
 * LiveController reports no selected platform.
 */
package com.dorvito.screen.recorder.main.live.common.ui.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import appstacks.message.R;

import com.android.volley.VolleyError;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.account.tamago.TamagoAccountManager;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.LiveController.PlatformType;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.multicast.report.MulticastReport;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.settings.RtmpLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.EditServerActivity;
import com.dorvito.screen.recorder.main.live.platforms.rtmp.ui.RTMPLiveCreateActivity;
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.TamagoCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.dorvito.screen.recorder.main.live.platforms.tamago.model.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.youtube.live.LiveStreamHelper;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.media.util.NumberUtil;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.CommonDialog;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog used to choose platform
 */
class PlatformChooseDialog extends CommonDialog implements View.OnClickListener {

    /**
     * Items in display order. Their positions decide each cell's grid row and span, so the order
     * of adds in initPlatforms shapes the layout.
     */
    private List<SelectItem> platforms = new ArrayList();

    private LayoutInflater inflater;

    private Context context;

    private RecyclerView platformList;

    /**
     * These flags are read once at construction. They pick the enabled or disabled icon, and in
     * selectPlatform they decide whether a tap proceeds or only shows a toast. Preference changes
     * made while the dialog is open are not seen.
     */
    private boolean youtubeEnabled;
    private boolean twitchEnabled;

    public PlatformChooseDialog(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // initPlatforms must run first, because initViews sizes the grid from the filled list.
        initPlatforms();
        initViews();
    }

    private void initPlatforms() {
        SelectItem youtube = new SelectItem();
        youtube.callback = PlatformType.YOUTUBE;
        youtube.label = context.getString(R.string.TextAppearance_Widget_AppCompat_Toolbar_Title);
        youtubeEnabled = AppPreferences.getInstance(context).isYoutubeLoginEnabled();
        // value holds a drawable resource id, which bindItem sets on the icon.
        youtube.value = youtubeEnabled ? com.dorvito.capturefree.recorder.R.drawable.durec_icon_youtube_selector : com.dorvito.capturefree.recorder.R.drawable.durec_icon_youtube_disabled;
        platforms.add(youtube);

        platforms.add(new SelectItem(PlatformType.FACEBOOK, context.getString(R.string.TextAppearance_AppCompat_Inverse), com.dorvito.capturefree.recorder.R.drawable.durec_icon_facebook_selector));
        SelectItem twitch = new SelectItem();
        twitch.callback = PlatformType.TWITCH;
        twitch.label = context.getString(R.string.TextAppearance_MaterialComponents_Chip);
        twitchEnabled = AppPreferences.getInstance(context).isReEnabled();
        twitch.value = twitchEnabled ? com.dorvito.capturefree.recorder.R.drawable.durec_icon_twitch_selector : com.dorvito.capturefree.recorder.R.drawable.durec_icon_twitch_disabled;
        platforms.add(twitch);

        // Tamago is the only optional entry, so the list has five items without it and six with
        // it. The show report fires only when Tamago is listed.
        if (AppPreferences.getInstance(context).isTmgleEnabled()) {
            platforms.add(new SelectItem(PlatformType.TAMAGO, context.getString(R.string.TextAppearance_MaterialComponents_Body2), com.dorvito.capturefree.recorder.R.drawable.durec_icon_tamago_normal));
            LiveSelectReporter.reportSelectShow();
        }

        platforms.add(new SelectItem(PlatformType.RTMP, context.getString(R.string.TextAppearance_Compat_Notification_Info), com.dorvito.capturefree.recorder.R.drawable.durec_icon_rtmp));
        platforms.add(new SelectItem(PlatformType.MULTICAST, context.getString(com.dorvito.capturefree.recorder.R.string.durec_multiple_platform), com.dorvito.capturefree.recorder.R.drawable.durec_icon_multicast_selector));

    }

    protected void initViews() {
        int count = platforms.size();
        // Only item counts that SplitTable maps to a row split get a list. For any other count,
        // none of the setup below runs.
        if (!SplitTable.getTable().containsKey(count)) {
            return;
        }
        // layout in which style
        final Integer[] counts = SplitTable.getTable().get(count);
        // number of columns shared by every row layout
        final int columns = NumberUtil.lcmAll(counts);

        // Each row must fill the full width, so a row holding counts[i] cells gives each cell
        // columns / counts[i] spans.
        GridLayoutManager manager = new GridLayoutManager(context, columns);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Walks the rows with a running total of cells and returns the span of the first
                // row whose total passes the position. With counts {3, 2} and 6 columns, positions
                // 0 to 2 get span 2 and positions 3 and 4 get span 3. Positions beyond all rows
                // get span 1.
                int span = 0;
                for (int i = 0; i < counts.length; ++i) {
                    span += counts[i];
                    if (position < span) {
                        return columns / counts[i];
                    }
                }
                return 1;
            }
        });

        View contentView = LayoutInflater.from(context).inflate(com.dorvito.capturefree.recorder.R.layout.durec_select_dialog_layout, null);
        platformList = (RecyclerView) contentView.findViewById(com.dorvito.capturefree.recorder.R.id.recycler_view);
        platformList.setLayoutManager(manager);
        platformList.setAdapter(new PlatformAdapter());

        setTitle(context.getString(R.string.Platform_MaterialComponents_Light_Dialog));
        setCloseButtonVisible(true);
        setCanceledOnTouchOutside(true);
        setView(contentView);
    }

    @Override
    public synchronized void show() {
        // The dialog is shown and reported before recoverForceStoppedLive runs.
        super.show();
        reportDialogShown();

        LiveStreamHelper.recoverForceStoppedLive();
    }

    @Override
    protected int getWindowType() {
        // With an Activity context the dialog uses a normal application window; otherwise the
        // window type comes from CommonDialog.
        if (context instanceof Activity) {
            return WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        return super.getWindowType();
    }

    @Override
    public void onClick(View v) {
        // The tag is the PlatformType set in bindItem. A cell without a tag yields null, which
        // selectPlatform ignores.
        PlatformType type = (PlatformType) v.getTag();
        selectPlatform(type);
    }

    /**
     * Routes one platform choice, and every branch first stops a live session running on a
     * different platform. The dialog is dismissed at the end. The early returns for a disabled
     * platform or missing network leave it open after a toast.
     */
    public void selectPlatform(PlatformType type) {
        if (type == null) {
            return;
        }

        if (type == PlatformType.YOUTUBE) {
            if (!LiveController.isCurrentPlatform(PlatformType.YOUTUBE)) {
                stopCurrentLive();
            }

            // The tap is reported as "YouTube_no" and the dialog stays open; stopCurrentLive has
            // already run by this point.
            if (!youtubeEnabled) {
                ToastUtils.show(context.getString(com.dorvito.capturefree.recorder.R.string.durec_live_disabled, context.getString(R.string.TextAppearance_Widget_AppCompat_Toolbar_Title)));
                reportClick("YouTube_no");
                return;
            }
            reportClick("YouTube_ok");
            ReportEvents.clickLiveDialogButton("youtube");
            if (!isNetworkAvailable()) {
                ToastUtils.showLong(R.string.Widget_Design_CollapsingToolbar);
                return;
            }

            // When not logged in, any pending login is cancelled before a new login is started.
            if (YouTubeLoginManager.getInstance(context).isLoggedIn()) {
                YoutubeCreateLiveActivity.start(DuRecorderApplication.getAppContext(), false);
            } else {
                YouTubeLoginManager.getInstance(context).cancelLogin();
                YouTubeLoginManager.getInstance(context).login(new ResultListener() {
                    @Override
                    public void onComplete() {
                        // The create screen opens only while no platform is selected in
                        // LiveController. A failed login resets the selection to UNSELECTED.
                        if (LiveController.isCurrentPlatform(PlatformType.UNSELECTED)) {
                            YoutubeCreateLiveActivity.start(DuRecorderApplication.getAppContext(), false);
                        }
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        LiveController.setSelectedPlatform(PlatformType.UNSELECTED);
                    }
                });
            }
        } else if (type == PlatformType.FACEBOOK) {
            if (!LiveController.isCurrentPlatform(PlatformType.FACEBOOK)) {
                stopCurrentLive();
            }
            reportClick("Facebook");
            ReportEvents.clickLiveDialogButton("facebook");
            if (!isNetworkAvailable()) {
                ToastUtils.showLong(R.string.Widget_Design_CollapsingToolbar);
                return;
            }

            if (FacebookLoginManager.getInstance().isLoggedIn()) {
                FacebookCreateLiveActivity.start(context);
            } else {
                FacebookLoginManager.getInstance().logout();
                FacebookLoginManager.getInstance().login(new ResultListener() {
                    @Override
                    public void onComplete() {
                        if (LiveController.isCurrentPlatform(PlatformType.UNSELECTED)) {
                            FacebookCreateLiveActivity.start(context);
                        }
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        LiveController.setSelectedPlatform(PlatformType.UNSELECTED);
                        // Only error code 103 gets a toast; other failures just reset the
                        // selection.
                        if (error == 103) {
                            ToastUtils.showLong("Facebook not open");
                        }
                    }

                });
            }
        } else if (type == PlatformType.TWITCH) {
            if (!LiveController.isCurrentPlatform(PlatformType.TWITCH)) {
                stopCurrentLive();
            }
            if (!twitchEnabled) {
                ToastUtils.show(context.getString(com.dorvito.capturefree.recorder.R.string.durec_live_disabled, context.getString(R.string.TextAppearance_MaterialComponents_Chip)));
                reportClick("Twitch_no");
                return;
            }
            reportClick("Twitch_ok");
            ReportEvents.clickLiveDialogButton("twitch");
            if (!isNetworkAvailable()) {
                ToastUtils.showLong(R.string.Widget_Design_CollapsingToolbar);
                return;
            }

            // Unlike YouTube and Facebook, Twitch always goes through cancelLogin and login, even
            // when already logged in. The create screen opens from the completion callback.
            TwitchLoginManager loginManager = TwitchLoginManager.getInstance();
            loginManager.cancelLogin();
            loginManager.login(new ResultListener() {
                @Override
                public void onComplete() {
                    if (LiveController.isCurrentPlatform(PlatformType.UNSELECTED)) {
                        TwitchCreateLiveActivity.start(DuRecorderApplication.getAppContext());
                    }
                }

                @Override
                public void onFailure(int error, String message) {
                    LiveController.setSelectedPlatform(PlatformType.UNSELECTED);
                }
            });
        } else if (type == PlatformType.MULTICAST) {
            if (!LiveController.isCurrentPlatform(PlatformType.MULTICAST)) {
                stopCurrentLive();
            }
            // Multicast has no network check. The three login states are only reported, and
            // MultiCastCreateLiveActivity opens regardless.
            boolean youtube = YouTubeLoginManager.getInstance(context).isLoggedIn();
            boolean facebook = FacebookLoginManager.getInstance().isLoggedIn();
            boolean twitch = TwitchLoginManager.getInstance().isLoggedIn();

            MulticastReport.reportLiveSelectDialog(youtube, facebook, twitch);
            ReportEvents.clickMulticast(youtube, facebook, twitch);

            Intent intent = new Intent(context, MultiCastCreateLiveActivity.class);
            // NEW_TASK is needed because context may not be an Activity, and Android only starts
            // an activity from a non-Activity context with this flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (type == PlatformType.TAMAGO) {
            if (!LiveController.isCurrentPlatform(PlatformType.TAMAGO)) {
                stopCurrentLive();
            }
            LiveSelectReporter.reportSelectClick();
            if (!isNetworkAvailable()) {
                ToastUtils.showLong(R.string.Widget_Design_CollapsingToolbar);
                return;
            }
            // There are three paths: a valid token opens the create screen now, an invalid one is
            // refreshed first, and no login starts the login flow.
            if (TamagoAccountManager.getInstance().isLoggedIn()) {
                if (TamagoAccountManager.getInstance().isTokenValid()) {
                    TamagoCreateLiveActivity.start(context);
                } else {
                    refreshTamagoToken();
                }
            } else {
                startTamagoLogin();
            }
        } else if (type == PlatformType.RTMP) {
            if (!LiveController.isCurrentPlatform(PlatformType.RTMP)) {
                stopCurrentLive();
            }
            // Reported with an empty scene, unlike LiveStartHelper, which passes the entry scene.
            LiveSelectReporter.reportRtmpEntrance("");
            if (RtmpLiveSettings.getInstance(context).hasServerConfig()) {
                RTMPLiveCreateActivity.start(context);
            } else {
                EditServerActivity.start(context, "entrance");
            }
        }
        dismiss();
    }

    private void startTamagoLogin() {
        // Earlier callbacks are cleared before login. On completion the create screen opens only
        // while no platform is selected, and a failure resets the selection.
        TamagoAccountManager.getInstance().clearCallback();
        TamagoAccountManager.getInstance().login(new ResultListener() {
            @Override
            public void onComplete() {
                if (LiveController.isCurrentPlatform(PlatformType.UNSELECTED)) {
                    TamagoCreateLiveActivity.start(context);
                }
            }

            @Override
            public void onFailure(int error, String message) {
                LiveController.setSelectedPlatform(PlatformType.UNSELECTED);
            }
        });
    }

    private void refreshTamagoToken() {
        // A successful refresh opens the create screen under the same UNSELECTED check. Any
        // refresh error falls back to a full login.
        TamagoApi.refreshAccessToken(new TamagoApi.AccessTokenListener() {

            @Override
            public void onSuccess(StreamInfo info) {
                if (LiveController.isCurrentPlatform(PlatformType.UNSELECTED)) {
                    TamagoCreateLiveActivity.start(context);
                }
            }

            @Override
            public void onError(int code, VolleyError error) {
                startTamagoLogin();
            }
        });
    }

    private void stopCurrentLive() {
        // Called whenever the chosen platform differs from LiveController's current one, before
        // any network or login check.
        LiveController.stop(context);
    }

    // whether network is available
    private boolean isNetworkAvailable() {
        // Uses the application context, so the check does not depend on the dialog's context.
        return NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false);
    }

    private void reportDialogShown() {
        // Logged on each show, with no value.
        Analytics.logKeyValue("live_details", "live_choose_dialog", null);
    }

    private void reportClick(String item) {
        // item is a label such as "YouTube_ok" or "Twitch_no", which tells enabled and disabled
        // taps apart.
        Analytics.logKeyValue("live_details", "live_choose_click", item);
    }

    private class PlatformViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        public PlatformViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_live_platform_icon);
            title = (TextView) itemView.findViewById(com.dorvito.capturefree.recorder.R.id.durec_live_platform_name);
        }

    }

    private class PlatformAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PlatformViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public PlatformViewHolder createItemView(ViewGroup parent, int viewType) {
            return new PlatformViewHolder(inflater.inflate(com.dorvito.capturefree.recorder.R.layout.durec_select_dialog_item, parent, false));
        }

        public void bindItem(PlatformViewHolder holder, int position) {
            // label fills the name and value sets the icon drawable. callback becomes the cell's
            // tag, which onClick reads back.
            SelectItem item = platforms.get(position);
            holder.title.setText(item.label);
            holder.icon.setImageResource(item.value);

            holder.itemView.setTag(item.callback);
            // Every cell shares the dialog's own onClick, so a tap and an outside selectPlatform
            // call follow one path.
            holder.itemView.setOnClickListener(PlatformChooseDialog.this::onClick);
        }

        @Override
        public int getItemCount() {
            // The count follows the platforms list, so the grid shows every entry that
            // initPlatforms added.
            return platforms != null ? platforms.size() : 0;
        }
    }
}
