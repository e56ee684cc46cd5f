/*
 * Shows one channel's past live videos in a paged list under a collapsing header, together with a
 * subscribe control and a donate button. onCreate reads the ChannelInfo extra, builds the views
 * and loads the first page. It also asks for subscription state and channel details, and registers
 * a local broadcast receiver. All network callbacks write into the shared mChannelInfo and then
 * call refreshUi, which redraws both the header button and ChannelInfoView from that one object.
 * mSubscribing is set while a subscribe or unsubscribe request is in flight, so that login
 * broadcasts do not overwrite the result before the request finishes.
 */
package com.dorvito.screen.recorder.main.videos.live.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseActivity;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeStreamStore;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.dorvito.screen.recorder.main.videos.live.analytics.LiveFeedReporter;
import com.dorvito.screen.recorder.main.videos.live.channel.donate.DonateWebActivity;
import com.dorvito.screen.recorder.main.videos.live.detail.SubscribeManager;
import com.dorvito.screen.recorder.main.videos.live.detail.monitor.SubscribeDialogs;
import com.dorvito.screen.recorder.main.videos.live.holder.LiveVideoFeedViewHolder;
import com.dorvito.screen.recorder.main.videos.live.model.ChannelInfo;
import com.dorvito.screen.recorder.main.videos.live.model.DonateInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.misc.LocalVideoItemDecoration;
import com.dorvito.screen.recorder.ui.DuReTryView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ChannelVideosActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "chvia";
    private static final String EXTRA_CHANNEL_INFO = "channel_info";
    private static final String EXTRA_VIDEO_ID = "video_id";
    private static final String ACTION_YOUTUBE_LOGIN = "action_youtube_login";
    private static final String EXTRA_YOUTUBE_LOGIN = "extra_youtube_login";

    private ChannelInfo mChannelInfo;
    private String mVideoId;

    private AppBarLayout mAppBarLayout;
    private TextView mTitleTv;
    private TextView mSubscribeBtn;
    private FrameLayout mSubscribeLayout;
    private ProgressBar mProgress;

    private View mLoadMoreView;
    private RecyclerView mRecyclerView;
    private FeedEmptyView mEmptyView;
    private ChannelVideosAdapter mAdapter;
    private ChannelInfoView mChannelInfoView;

    private boolean mLoading;
    private final List<LiveVideoInfo> mList = new ArrayList<>();

    /**
     * Fades the title and subscribe control in as the app bar collapses. At offset 0 the alpha is
     * 0, and at offset -totalRange it is 1. For example, offset -150 with a range of 300 gives
     * 0.5.
     */
    private AppBarLayout.OnOffsetChangedListener mAppBarChangeListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            int totalRange = appBarLayout.getTotalScrollRange();
            float alpha = ((float) Math.abs(verticalOffset)) / ((float) totalRange);
            mTitleTv.setAlpha(alpha);
            mSubscribeLayout.setAlpha(alpha);
        }
    };
    /**
     * Holds the next page to request. It starts at 1, advances only after a successful load, and
     * is reset to 1 on retry.
     */
    private int mPage = 1;
    /**
     * Listens for two local broadcasts, one for login changes and one for subscription changes
     * made on other screens. It is registered in onCreate and removed in onDestroy.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_YOUTUBE_LOGIN.equals(action)) {
                // Ignores login changes while a subscribe request is in flight, so the request's
                // own callback decides the final state.
                if (mSubscribing) {
                    return;
                }

                boolean loggedIn = intent.getBooleanExtra(EXTRA_YOUTUBE_LOGIN, false);
                if (loggedIn) {
                    requestSubscriptionState();
                    requestChannelInfo();
                } else {
                    mChannelInfo.isSelf = false;
                    mChannelInfo.subscribeState = false;

                    updateSubscribeButton();
                    mChannelInfoView.bindChannelInfo(mChannelInfo);
                }

            } else if (TextUtils.equals(action, "action_subscribe_state_change")) {
                boolean subscribed = (intent.getBooleanExtra("extra_subscribe_state", false));
                String channelId = intent.getStringExtra("extra_channel_id");
                // Only events for this activity's channel are applied.
                if (!TextUtils.equals(channelId, mChannelInfo.id)) {
                    return;
                }
                if (subscribed) {
                    // The count changes only if the state really flips. For example, with state
                    // false and count 10, a subscribed event gives 11 and true, and a repeat of
                    // the same event leaves 11.
                    if (!mChannelInfo.subscribeState) {
                        mChannelInfo.subscribeCount++;
                    }
                    applySubscribeState(true, false);

                } else {
                    if (mChannelInfo.subscribeState) {
                        mChannelInfo.subscribeCount--;
                    }
                    // updateSubscribeState(true) stores subscribeState = false.
                    updateSubscribeState(true);
                }
            }
        }
    };
    /**
     * True from the start of doSubscribe until refreshUi clears it.
     */
    private boolean mSubscribing = false;

    /**
     * Receives donate info, which is requested only after a successful subscription check. It
     * stores the result so openDonate can read its url.
     */
    private DonateInfoLoader.DonateInfoCallback mDonateListener = new DonateInfoLoader.DonateInfoCallback() {

        @Override
        public void onSuccess(DonateInfo donateInfo) {
            mChannelInfo.donateInfo = donateInfo;
            mChannelInfoView.updateDonateButton(donateInfo);
        }

        @Override
        public void onError(VolleyError u) {
            Logger.log(TAG, "get donate info error " + u);
        }
    };

    /**
     * Channel info is optional here, but onCreate finishes the activity when it is missing.
     */
    public static void start(Context context, ChannelInfo channelInfo, String videoId) {
        Intent intent = new Intent(context, ChannelVideosActivity.class);
        if (channelInfo != null) {
            intent.putExtra(EXTRA_CHANNEL_INFO, channelInfo);
        }
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The translucent status flag is added before super.onCreate and before the content view
        // is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(bundle);

        // Without channel info nothing can be shown, so the activity closes right away.
        if (!applyStoredLocale()) {
            finish();
            return;
        }

        setContentView(R.layout.durec_live_channel_videos_activity);

        // The order matters. showSettings ends with reloadData, whose synchronous path can reach
        // updateSubscribeButton and needs the views found here. unregisterQuitReceiver needs
        // mEmptyView from showSettings.
        resetView();
        showSettings();
        unregisterQuitReceiver();
        registerLoginReceiver();
    }

    /**
     * Returns false when there is no intent or no ChannelInfo extra. On success it fills
     * mChannelInfo and mVideoId; the video id may be null.
     */
    private boolean applyStoredLocale() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        mChannelInfo = intent.getParcelableExtra(EXTRA_CHANNEL_INFO);
        if (mChannelInfo == null) {
            return false;
        }

        mVideoId = intent.getStringExtra(EXTRA_VIDEO_ID);

        if (DebugConfig.enabled) {
            Logger.log(TAG, "mChannelInfo:" + mChannelInfo);
        }
        return true;
    }

    /**
     * Looks up the collapsed-header views. The back and subscribe buttons both route to this
     * activity's onClick.
     */
    private void resetView() {
        mTitleTv = (TextView) findViewById(R.id.durec_title);
        mTitleTv.setText(mChannelInfo.name);

        findViewById(R.id.durec_back).setOnClickListener(this);
        mSubscribeBtn = (TextView) findViewById(R.id.durec_subscribe_btn);
        mSubscribeBtn.setOnClickListener(this);

        mSubscribeLayout = (FrameLayout) findViewById(R.id.durec_subscribe_btn_layout);
        mProgress = (ProgressBar) findViewById(R.id.durec_subscribe_loading);
    }

    /**
     * Wires the empty view, the paged RecyclerView, ChannelInfoView and the app bar listener, then
     * starts the subscription and channel-info requests.
     */
    private void showSettings() {
        mLoadMoreView = findViewById(R.id.channel_feed_loading_more_view);
        mLoadMoreView.setVisibility(View.GONE);

        mEmptyView = (FeedEmptyView) findViewById(R.id.channel_feed_empty_view);
        mEmptyView.setEmptyTip(R.string.durec_no_live);
        mEmptyView.setRetryMsg(getString(appstacks.message.R.string.Widget_AppCompat_Light_PopupMenu_Overflow));
        mEmptyView.setOnRetryClickListener(new DuReTryView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A retry reloads the header data and restarts paging from page 1 with an empty
                // list.
                reloadData();
                mEmptyView.showLoading();
                mPage = 1;
                mList.clear();
                loadVideos();
            }
        });
        mRecyclerView = (RecyclerView) findViewById(R.id.channel_feed_recycle_view);
        mRecyclerView.addItemDecoration(new LocalVideoItemDecoration(this));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A zero change duration stops the list from flashing when notifyDataSetChanged rebinds
        // the items.
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                boolean hasNetwork = NetworkUtils.isNetworkAvailable(ChannelVideosActivity.this);
                // Prefetches the next page when scrolling down within four items of the end. For
                // example, with 20 items the load starts once position 16 is visible. mLoading
                // keeps one page request in flight at a time.
                if (lastItemPosition >= itemCount - 4 && dy > 0
                        && !mLoading && hasNetwork) {
                    loadVideos();
                }
                // The footer is considered only once the last item is fully visible. It shows
                // while a load is running; offline, it hides and a toast appears on each scroll
                // event at the bottom.
                if (lastPosition > 0 && lastPosition >= itemCount - 1) {
                    if (mLoading && hasNetwork) {
                        setLoadMoreVisible(View.VISIBLE);
                    } else {
                        setLoadMoreVisible(View.GONE);
                        if (!hasNetwork) {
                            ToastUtils.show(R.string.durec_network_error);
                        }
                    }
                } else {
                    setLoadMoreVisible(View.GONE);
                }

                // Nested scrolling is enabled only while the first item is visible, so the app bar
                // expands or collapses only when the list is at its top.
                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    if (!mRecyclerView.isNestedScrollingEnabled()) {
                        mRecyclerView.setNestedScrollingEnabled(true);
                    }
                } else {
                    if (mRecyclerView.isNestedScrollingEnabled()) {
                        mRecyclerView.setNestedScrollingEnabled(false);
                    }
                }
            }
        });
        mAdapter = new ChannelVideosAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mChannelInfoView = (ChannelInfoView) findViewById(R.id.channel_info);
        mChannelInfoView.setChannelInfo(mChannelInfo);
        // The subscribe and donate buttons inside the info view share the header button's
        // handlers.
        mChannelInfoView.setOnButtonClickListener(new ChannelInfoView.OnButtonClickListener() {
            @Override
            public void onSubscribeClick() {
                toggleSubscription();
            }

            @Override
            public void onDonateClick() {
                openDonate();
            }
        });
        mAppBarLayout = (AppBarLayout) findViewById(R.id.channel_video_appbarLayout);
        mAppBarLayout.addOnOffsetChangedListener(mAppBarChangeListener);

        reloadData();
    }

    /**
     * Callers run this on every scroll event, so the visibility is changed only when it differs,
     * and a missing view is tolerated.
     */
    private void setLoadMoreVisible(int visible) {
        if (mLoadMoreView != null) {
            if (mLoadMoreView.getVisibility() != visible) {
                mLoadMoreView.setVisibility(visible);
            }
        }
    }

    /**
     * Shows the loading state and requests the first page.
     */
    private void unregisterQuitReceiver() {
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.showLoading();
        loadVideos();
    }

    /**
     * Requests 10 videos per page for this channel. mPage advances only on success, so a failed
     * page is requested again by the next load.
     */
    private void loadVideos() {
        mLoading = true;
        ChannelLiveHistory.loadHistory(mPage, 10, mChannelInfo.id,
                new ChannelLiveHistory.LiveHistoryCallback() {
                    @Override
                    public void onSuccess(List<LiveVideoInfo> channelVideoInfos) {
                        mPage++;
                        onVideosLoaded(false, channelVideoInfos);
                    }

                    @Override
                    public void onError(VolleyError u) {
                        onVideosLoaded(true, null);
                    }
                });
    }

    /**
     * Handles both results. The loading flag is cleared first so that scrolling can trigger the
     * next page.
     */
    private void onVideosLoaded(boolean error, List<LiveVideoInfo> channelVideoInfos) {
        mLoading = false;

        if (channelVideoInfos != null && !channelVideoInfos.isEmpty()) {
            // Removing before adding drops any item already in the list, as judged by
            // LiveVideoInfo.equals, and re-appends it at the end, so overlapping pages do not
            // duplicate rows.
            mList.removeAll(channelVideoInfos);
            mList.addAll(channelVideoInfos);
            mAdapter.notifyDataSetChanged();
        }

        // With no items, an error shows the retry view and success shows the empty tip. With items
        // already present, an error only shows a toast.
        if (mList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            if (error) {
                mEmptyView.showRetry();
            } else {
                mEmptyView.showEmpty();
            }
        } else {
            mEmptyView.setVisibility(View.GONE);
            if (error) {
                ToastUtils.show(R.string.durec_network_error);
            }
        }
        // The channel info view is hidden after any failed page load, even when earlier pages are
        // shown.
        mChannelInfoView.setVisibility(error ? View.GONE : View.VISIBLE);
        setLoadMoreVisible(View.GONE);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.durec_back) {
            onBackPressed();

        } else if (id == R.id.durec_subscribe_btn) {
            toggleSubscription();
        }
    }

    /**
     * Detaches the app bar listener, cancels pending history and donate requests, and stops the
     * broadcast receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mAppBarLayout != null) {
            mAppBarLayout.removeOnOffsetChangedListener(mAppBarChangeListener);
        }
        ChannelLiveHistory.cancelRequests();
        DonateInfoLoader.cancelRequests();
        unregisterLoginReceiver();
    }

    private void registerLoginReceiver() {
        final IntentFilter intentFilter = new IntentFilter(ACTION_YOUTUBE_LOGIN);
        intentFilter.addAction("action_subscribe_state_change");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mLoginReceiver, intentFilter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mLoginReceiver);
    }

    /**
     * Requests subscription state and channel details in parallel; each result calls refreshUi by
     * itself.
     */
    private void reloadData() {
        requestSubscriptionState();
        requestChannelInfo();
    }

    private boolean isYoutubeLoggedIn() {
        return YouTubeLoginManager.getInstance(this).isLoggedIn();
    }

    /**
     * Offline, it only shows a toast chosen by the current state. Otherwise it logs in first when
     * needed and then runs doSubscribe.
     */
    private void toggleSubscription() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if (mChannelInfo.subscribeState) {
                ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Light_ActivityChooserView);
            } else {
                ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListView);
            }
            return;
        }

        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(getApplicationContext());
        if (!loginManager.isLoggedIn()) {
            loginManager.login(new ResultListener() {
                @Override
                public void onComplete() {
                    doSubscribe();
                }

                @Override
                public void onFailure(int type, String message) {
                    Logger.log(TAG, "添加删除订阅失败，登录失败");
                    // Only failure types 1001 and 1005 show the login-required toast. Every
                    // failure is reported as a subscribe or unsubscribe failure, according to the
                    // current state.
                    if (type == 1001 || type == 1005) {
                        ToastUtils.showLong(R.string.durec_need_log_in_to_subscribe);
                    }
                    if (mChannelInfo.subscribeState) {
                        LiveReport.reportUnsubscribeFail();
                    } else {
                        LiveReport.reportSubscribeFail();
                    }
                }
            });
        } else {
            doSubscribe();
        }
    }

    /**
     * The button becomes INVISIBLE rather than GONE, so the layout keeps its size while the
     * spinner shows.
     */
    private void setSubscribeLoading(boolean loading) {
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mSubscribeBtn.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Blocks the button and shows the spinner, then sends either an unsubscribe or a subscribe
     * request based on the current state. Every path ends in refreshUi, which clears mSubscribing
     * and re-enables the button.
     */
    private void doSubscribe() {
        mSubscribing = true;

        mSubscribeBtn.setEnabled(false);
        setSubscribeLoading(true);

        if (mChannelInfo.subscribeState) {
            SubscribeManager.unsubscribe(mChannelInfo.id, new SubscribeManager.SubscribeCallback() {
                // Success: the count drops and updateSubscribeState(true) stores subscribeState =
                // false.
                @Override
                public void onChannelChanged(String message) {
                    mChannelInfo.subscribeCount--;
                    updateSubscribeState(true);

                    ToastUtils.showLong(appstacks.message.R.string.Base_Widget_AppCompat_SeekBar_Discrete);
                    LiveReport.reportUnsubscribeSuccess();
                    ReportEvents.streamerVideoListSubscribeSuccess(mVideoId, mChannelInfo.id,
                            mChannelInfo.isVerifiedIdentity(), false);
                }

                @Override
                public void onResult(boolean success) {
                    // Failure: updateSubscribeState(false) stores subscribeState = true, so the
                    // channel stays shown as subscribed.
                    updateSubscribeState(false);

                    ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_Light_ActivityChooserView);
                    LiveReport.reportUnsubscribeFail();
                }
            });
            // These reports are sent as soon as the request starts, before its result is known.
            LiveReport.reportUnsubscribe("streamer");
            ReportEvents.showStreamerVideoList(false);

        } else {
            boolean canSubscribe = SubscribeDialogs.showFrequentWarning(this, mChannelInfo.id);
            // When showFrequentWarning returns false, no request is sent. The state and isSelf are
            // rewritten unchanged, which also ends the loading state.
            if (!canSubscribe) {
                applySubscribeState(false, mChannelInfo.isSelf);
                return;
            }

            SubscribeManager.subscribe(mChannelInfo.id, new SubscribeManager.SubscribeCallback() {
                @Override
                public void onChannelChanged(String message) {
                    mChannelInfo.subscribeCount++;
                    applySubscribeState(true, false);

                    ToastUtils.showLong(R.string.durec_success_to_subscribed_youtuber);
                    LiveReport.reportSubscribeSuccess();

                    LiveReport.reportSubscribeSuccessNew(null, mChannelInfo.id,
                            "streamer", mChannelInfo.isVerifiedIdentity());
                    LiveFeedReporter.reportClickTypeTwo("0", mChannelInfo.id);
                    ReportEvents.streamerVideoListSubscribeSuccess(mVideoId, mChannelInfo.id,
                            mChannelInfo.isVerifiedIdentity(), true);
                }

                @Override
                public void onResult(boolean success) {
                    // Failure: the channel stays unsubscribed, and isSelf takes the callback's
                    // success flag.
                    applySubscribeState(false, success);

                    ToastUtils.showLong(appstacks.message.R.string.Widget_AppCompat_ListView);
                    LiveReport.reportSubscribeFail();
                }
            });
            LiveReport.reportSubscribe("streamer");
            ReportEvents.showStreamerVideoList(true);
        }
    }

    /**
     * Writes both flags and redraws. It is used by the subscribe paths and the subscription
     * broadcast.
     */
    private void applySubscribeState(boolean subscribed, boolean checked) {
        mChannelInfo.subscribeState = subscribed;
        mChannelInfo.isSelf = checked;
        refreshUi();
    }

    /**
     * Stores the inverse of its argument: true means not subscribed and false means subscribed.
     */
    private void updateSubscribeState(boolean subscribed) {
        mChannelInfo.subscribeState = !subscribed;
        refreshUi();
    }

    /**
     * This is the single point where the loading flag is cleared and both subscribe views are
     * redrawn from mChannelInfo.
     */
    private void refreshUi() {
        mSubscribing = false;
        updateSubscribeButton();
        mChannelInfoView.bindChannelInfo(mChannelInfo);
    }

    /**
     * A check result counts as subscribed only while YouTube is logged in, and only this path goes
     * on to request donate info. When the check is unavailable, isSelf is set, which hides the
     * header subscribe control.
     */
    private void requestSubscriptionState() {
        SubscribeManager.checkSubscription(mChannelInfo.id, new SubscribeManager.CheckCallback() {
            @Override
            public void onChecked(boolean subscribed) {
                mChannelInfo.subscribeState = isYoutubeLoggedIn() && subscribed;
                refreshUi();
                requestDonateInfo();
            }

            @Override
            public void onUnavailable() {
                mChannelInfo.subscribeState = false;
                mChannelInfo.isSelf = true;
                refreshUi();
            }
        });
    }

    private void requestChannelInfo() {
        // When the sensitive-video setting is off, the subscribe info is marked hidden and the UI
        // is redrawn synchronously, with no request.
        if (!YouTubeLiveSettings.getInstance(this).isVideoSensitiveEnabled()) {
            mChannelInfo.subscribeHide = true;
            refreshUi();
            return;
        }

        // The stream config is fetched on a new thread. The results are applied on the UI thread,
        // and only when a config was returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                YoutubeReport.reportListQuery("channels", "requestChannelInfoInPersonal");
                final YouTubeStreamStore.StreamConfig streamConfig = YouTubeStreamStore.getStreamConfig(mChannelInfo.id);
                if (streamConfig != null) {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isYoutubeLoggedIn()) {
                                mChannelInfo.subscribeState = false;
                            }
                            mChannelInfo.subscribeHide = streamConfig.isPublic;
                            // The subscribe count is overwritten with the config's startedAt
                            // value.
                            mChannelInfo.subscribeCount = streamConfig.startedAt;
                            refreshUi();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * When isSelf is set, the whole subscribe layout becomes INVISIBLE. Otherwise the button
     * leaves the loading state and gets one of two styles: icon, background, text, text color and
     * spinner tint all follow subscribeState.
     */
    private void updateSubscribeButton() {
        if (mChannelInfo == null) {
            return;
        }

        ChannelInfo channelInfo = mChannelInfo;
        mSubscribeBtn.setEnabled(true);
        if (channelInfo.isSelf) {
            mSubscribeLayout.setVisibility(View.INVISIBLE);
        } else {
            setSubscribeLoading(false);
            mSubscribeBtn.setVisibility(View.VISIBLE);
            mSubscribeBtn.setEnabled(true);

            if (channelInfo.subscribeState) {
                mSubscribeBtn.setCompoundDrawablesWithIntrinsicBounds(appstacks.message.R.drawable.tv_body_content, 0, 0, 0);
                mSubscribeLayout.setBackgroundResource(appstacks.message.R.drawable.transition_transform);
                mSubscribeBtn.setText(appstacks.message.R.string.TextAppearance_MaterialComponents_Body1);
                mSubscribeBtn.setTextColor(0xffffffff);

                mProgress.getIndeterminateDrawable().setColorFilter(
                        getResources().getColor(R.color.text_light_gray), PorterDuff.Mode.SRC_IN);
            } else {
                mSubscribeBtn.setCompoundDrawablesWithIntrinsicBounds(appstacks.message.R.drawable.transition_scene_layoutid_cache, 0, 0, 0);
                mSubscribeLayout.setBackgroundResource(appstacks.message.R.drawable.transition_position);
                mSubscribeBtn.setText(appstacks.message.R.string.TextAppearance_Design_Tab);
                mSubscribeBtn.setTextColor(0xffff7e14);

                mProgress.getIndeterminateDrawable().setColorFilter(
                        getResources().getColor(appstacks.message.R.color.msc_item_textsize_cta), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reads donateInfo.url, which mDonateListener sets once donate info has loaded.
     */
    private void openDonate() {
        DonateWebActivity.start(this, mChannelInfo.donateInfo.url, mChannelInfo.name, "打赏主播页");
        LiveReport.reportDonateWatchClick("streamer");
    }

    private void requestDonateInfo() {
        DonateInfoLoader.loadDonateInfo(mChannelInfo.id, mDonateListener);
    }

    @Override
    public String getActivityAlias() {
        return "主播历史直播页";
    }

    /**
     * Renders mList, the same list the activity fills in onVideosLoaded. Rows are built without
     * avatars, in click mode 0.
     */
    class ChannelVideosAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder is created with the avatar turned off and click mode 0.
            return LiveVideoFeedViewHolder.create(parent)
                    .setAvatarEnabled(false)
                    .setClickMode(0);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((LiveVideoFeedViewHolder) holder).bindVideo(mList.get(position), position);
        }

        @Override
        public int getItemCount() {
            // The count follows mList directly, so after changing the list notifyDataSetChanged
            // must be called.
            return mList.size();
        }
    }

}
