/*
 * Shows a paged, vertically scrolling list of feed videos for one label and logs analytics for
 * each user action. Arguments give the label and an open behaviour. The first page loads when the
 * view is first built, more pages load as the user nears the end, swipe-to-refresh fetches page
 * one again, and the empty view's retry starts over. Every load goes through loadVideos, whose
 * callback merges results into the shared videos list that the adapter reads and updates the
 * isLoading, hasMore, networkAvailable and page values that gate the next load. A connectivity
 * receiver, registered while attached, re-enables loading once a connection returns.
 */
package com.dorvito.screen.recorder.main.videos.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvito.capturefree.recorder.ImageLoader;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.capturefree.recorder.module.share.ShareDialog;
import com.dorvito.capturefree.recorder.module.share.ShareTextResolver;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.main.misc.MediaLauncher;
import com.dorvito.screen.recorder.main.misc.RoundedBitmapTransform;
import com.dorvito.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.dorvito.screen.recorder.main.videos.feed.ui.ScrollChildSwipeRefreshLayout;
import com.dorvito.screen.recorder.main.videos.youtube.PlaylistUtils;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.DuReTryView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.DeviceRomUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;

public class VideoFeedFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private ScrollChildSwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the start of a request until one of its callbacks runs, which stops the scroll
     * listener from firing a second load-more meanwhile.
     */
    private boolean isLoading;
    private FeedEmptyView emptyView;
    private View loadingMoreView;
    private VideoFeedAdapter adapter;

    /**
     * Label id sent with every page request; it stays 0 when no arguments are given.
     */
    private int labelId;
    private String labelName;
    /**
     * Thumbnail size in pixels, set in initViews before any holder exists, because holders read it
     * in their constructor.
     */
    private int itemWidth;
    private int itemHeight;
    private int avatarSize;
    /**
     * Chooses how a tapped video opens: 1 uses the app's own view action, and any other value uses
     * the YouTube package.
     */
    private int behavior;
    /**
     * Last page requested, counted from 1; it is raised before a load-more and lowered again if
     * that load fails.
     */
    private int page = 1;
    /**
     * The single list the adapter shows; load callbacks merge into it, and openVideo hands it over
     * as the playlist.
     */
    private ArrayList<VideoFeed> videos = new ArrayList<>();
    /**
     * Whether the server reports more rows than are held; it is recomputed after each successful
     * load.
     */
    private boolean hasMore = true;
    /**
     * A failed load clears this so that scrolling stops requesting pages; a successful load or a
     * connectivity broadcast reporting a connection sets it again. Retry and pull-to-refresh
     * ignore it.
     */
    private boolean networkAvailable = true;
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only ever sets the flag to true; a disconnect broadcast leaves it
            // unchanged, and only a failed load clears it.
            if (NetworkUtils.isNetworkConnected(context)) {
                networkAvailable = true;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in rootView, so arguments are read and the first page
        // requested only on the first call; later calls reuse the same list and scroll state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_video_feed_fragment_layout, null);
            initViews();

            loadArguments();
        }
        // A reused rootView may still be attached to its previous container, and adding a view
        // that already has a parent throws, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        // Pixel size passed to the rounded avatar transform in bind.
        avatarSize = getResources().getDimensionPixelSize(com.calrevel.R.dimen.right_icon);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.video_feed_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Load the next page when scrolling down close to the end of the list
                if (lastVisibleItemPosition >= (totalItemCount - 4) && dy > 0) {
                    // Example: with 20 items, showing item 16 (counted from 0) while scrolling
                    // down meets 16 >= 16 and requests page 2; this guard stops later scroll
                    // events from firing again until the callback resets isLoading.
                    if (!isLoading && hasMore && networkAvailable) {
                        // page is raised before the request so that onError can roll it back by
                        // one.
                        page++;
                        loadVideos(page, false, true);

                        reportLoadMore();
                    }
                }
                // The footer spinner shows only while a load runs, more rows exist, the network is
                // usable and the last row is fully on screen; every other scroll state hides it.
                if (lastCompletelyVisibleItemPosition >= (totalItemCount - 1)
                        && hasMore && isLoading && networkAvailable) {
                    setLoadingMoreVisible(View.VISIBLE);
                } else {
                    setLoadingMoreVisible(View.GONE);
                }
            }
        });
        emptyView = (FeedEmptyView) rootView.findViewById(R.id.video_feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Retry starts over from page 1 with an empty list, so the reply fills the list
                // from scratch.
                page = 1;
                videos.clear();
                loadVideos(page, false, false);

                reportLoadRetry();
            }
        });

        swipeRefreshLayout = (ScrollChildSwipeRefreshLayout) rootView.findViewById(R.id.video_feed_swipe_refresh_layout);
        swipeRefreshLayout.setScrollUpChild(recyclerView);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh asks for page 1 without resetting page or the list; the callback removes
                // any held copies of the returned ids and puts the new rows first.
                loadVideos(1, true, false);

                reportRefresh();
            }
        });

        calcItemSize();

        loadingMoreView = rootView.findViewById(R.id.video_feed_loading_more_view);
        loadingMoreView.setVisibility(View.GONE);
    }

    private void setLoadingMoreVisible(int visibility) {
        if (loadingMoreView != null) {
            // Returns early when nothing changes, because this runs on every scroll event.
            if (loadingMoreView.getVisibility() == visibility) {
                return;
            }
            loadingMoreView.setVisibility(visibility);
        }
    }

    private void calcItemSize() {
        itemWidth = DeviceRomUtils.getScreenWidth(getContext());
        // Thumbnails are 16:9; a screen 1080 pixels wide gives 1080 * 9 / 16 = 607 after integer
        // division.
        itemHeight = itemWidth * 9 / 16;
    }

    private void loadArguments() {
        Bundle arguments = getArguments();
        // Without arguments, labelId and behavior keep 0 and labelName stays null.
        if (arguments != null) {
            labelId = arguments.getInt("id");
            labelName = arguments.getString("name");
            behavior = arguments.getInt("behavior");
        }
        // Puts the empty view into its loading state before the first request; the success or
        // error callback replaces that state.
        emptyView.showLoading();
        loadVideos(page, false, false);
    }

    private void loadVideos(int pageIndex, final boolean isRefresh, final boolean isLoadMore) {
        // Set before the request so the scroll listener cannot start another; both callbacks reset
        // it.
        isLoading = true;

        // Captured for each request and used for the load-time report in onStart.
        final long startTime = SystemClock.elapsedRealtime();

        VideoFeedManager.loadVideoPage(labelId, pageIndex, 20, new VideoFeedManager.VideoListCallback() {
            @Override
            public void onStart() {
                // Called once the response has arrived, so this measures the request duration
                final long loadTime = SystemClock.elapsedRealtime() - startTime;
                reportLoadTime(loadTime);
            }

            @Override
            public void onSuccess(ArrayList<VideoFeed> items, int totalCount) {
                // Stops the pull-to-refresh spinner whatever kind of load this was.
                swipeRefreshLayout.setRefreshing(false);

                Logger.log("VideoFeedFragment", "totalCount:" + totalCount);

                if (items != null) {
                    // Because VideoFeed equality is by id, this drops held copies of the incoming
                    // videos before they are added again, which keeps a reloaded page from
                    // appearing twice.
                    videos.removeAll(items);
                    // A refresh puts the fresh first page ahead of what is held; load-more, first
                    // loads and retry loads all append.
                    if (isRefresh) {
                        videos.addAll(0, items);
                    } else if (isLoadMore){
                        videos.addAll(items);
                    } else {
                        videos.addAll(items);
                    }
                }
                // The adapter is created on the first successful callback, even one with no items,
                // so the list has no adapter until then.
                if (adapter == null) {
                    adapter = new VideoFeedAdapter();
                    recyclerView.setAdapter(adapter);
                }
                // A null or empty page leaves the shown rows as they were and skips the redraw.
                if (items != null && items.size() > 0) {
                    adapter.notifyDataSetChanged();
                }
                // Example: 20 rows held with totalRows 45 gives true; once the third page adds its
                // 5 rows, 45 < 45 is false and scrolling stops requesting more. A null page still
                // recomputes this from the reported total, which is 0 when the reply lacked a
                // success flag.
                hasMore = videos.size() < totalCount;

                isLoading = false;
                // A reply arrived, so load-more is allowed again.
                networkAvailable = true;

                // With nothing held, the empty view stays up showing its empty tip; otherwise it
                // is hidden so the list shows.
                if (videos.size() == 0) {
                    emptyView.showEmpty();
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                reportLoadSuccess();
            }

            @Override
            public void onError(String errMsg) {
                swipeRefreshLayout.setRefreshing(false);

                // With nothing to show, the retry view takes the screen; with rows already shown,
                // a toast is enough and the list stays.
                if (videos.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.showRetry();
                } else {
                    ToastUtils.showLong(R.string.durec_network_error);
                    // Undoes the scroll listener's increment, so the next scroll asks for the same
                    // page again.
                    if (isLoadMore) {
                        page--;
                    }
                }
                // Blocks scroll-triggered loads until a later success or a connectivity broadcast
                // sets the flag again.
                networkAvailable = false;
                isLoading = false;

                reportLoadFail(errMsg);
            }
        });
    }

    /**
     * Public hook that only logs the label visit.
     */
    public void onFeedShow() {
        reportTagVisit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebinding when the page becomes visible lets bind, which reports shows only while the
        // page is visible, log the rows now on screen.
        if (isVisibleToUser && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getPageName() {
        return "Featured Videos标签页";
    }

    /**
     * Reads videos directly, so each change to that list needs a notify call before the next
     * layout.
     */
    private class VideoFeedAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.durec_video_feed_item_layout, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VideoFeed video = videos.get(position);
            // Skips null entries, leaving the holder showing whatever it showed before.
            if (video == null) {
                return;
            }
            final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.bind(video);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    /**
     * Listeners are set once per holder and read the video field that bind replaces, so a recycled
     * holder acts on the item it currently shows.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private View userInfoLayout;
        private ImageView userAvatar;
        private TextView userName;
        private TextView title;
        private ImageView shareButton;

        private VideoFeed video;

        private VideoViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.video_feed_image);
            // Every thumbnail takes the 16:9 size computed in calcItemSize.
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            thumbnail.setLayoutParams(layoutParams);

            userInfoLayout = itemView.findViewById(R.id.video_feed_user_info_layout);
            userAvatar = (ImageView) itemView.findViewById(R.id.video_feed_user_image);
            userName = (TextView) itemView.findViewById(R.id.video_feed_user_name);
            userInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the author's video page only when the item carries author info,
                    // passing this tab's label name along.
                    if (video != null && video.userInfo != null) {
                        UserVideoActivity.start(getContext(), video.userInfo.id, video.userInfo.name, video.userInfo.avatarUrl, video.userInfo.videoCount, labelName);

                        reportUserClick(video.userInfo.name);
                    }
                }
            });

            title = (TextView) itemView.findViewById(R.id.video_feed_name);
            shareButton = (ImageView) itemView.findViewById(R.id.video_feed_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (video != null) {
                        // Builds the share text from a formatted string resource, filling in the
                        // video name and URL, the app name and a fixed link.
                        String appName = getString(appstacks.message.R.string.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem);
                        String shareTemplate = getString(appstacks.message.R.string.Widget_MaterialComponents_BottomSheet_Modal,
                                video.name, video.videoUrl, appName, "link.example/app");
                        // transformPath delegates to ShareTextResolver, onShared logs the chosen
                        // package with the video and label names, and cancelling logs nothing.
                        MediaLauncher.shareText(getContext(), shareTemplate, new ShareDialog.ShareCallback() {
                            @Override
                            public String transformPath(String realPath, String defaultPath) {
                                return ShareTextResolver.transformPath(this, realPath, defaultPath);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onShared(String packageName, String label, String storagePath) {
                                String eventValue = "feed_" + video.name + "_" + labelName + "_" + packageName;
                                reportShare(eventValue);
                            }
                        });
                        // The share click is reported as soon as sharing starts, whether or not a
                        // share completes.
                        ReportUtils.reportShareClick(video.id);

                        reportShareClick("feed_" + video.name + "_" + labelName);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (video != null) {
                        openVideo(video);
                    }
                }
            });
        }

        public void bind(VideoFeed video) {
            // Stores the item first so the click listeners set in the constructor act on it.
            this.video = video;

            ImageLoader.with(getActivity())
                    .load(video.imageUrl)
                    .placeholder(R.drawable.durec_local_video_placeholder)
                    .error(R.drawable.durec_local_video_placeholder)
                    .into(thumbnail);
            title.setText(video.name);

            // Show events are counted only while this page is the visible tab; setUserVisibleHint
            // rebinds the rows when the tab appears.
            if (getUserVisibleHint()) {
                ReportUtils.reportVideoShow(video.id);

                reportVideoShow(video.name + "_" + labelName);
            }

            // Items without author info hide the whole author row, so a recycled holder does not
            // keep showing a previous author.
            if (video.userInfo != null) {
                userInfoLayout.setVisibility(View.VISIBLE);
                ImageLoader.with(getActivity())
                        .load(video.userInfo.avatarUrl)
                        .transform(new RoundedBitmapTransform(getContext(), avatarSize))
                        .placeholder(R.drawable.durec_live_default_icon_small)
                        .error(R.drawable.durec_live_default_icon_small)
                        .into(userAvatar);
                userName.setText(video.userInfo.name);
            } else {
                userInfoLayout.setVisibility(View.GONE);
            }
        }

        private void openVideo(VideoFeed video) {
            if (video == null) {
                return;
            }
            ReportUtils.reportVideoClick(video.id);

            ActionIntentFactory.ActionData actionData = new ActionIntentFactory.ActionData();
            actionData.dataUri = video.videoUrl;

            // behavior 1 routes to the app's own YouTube view action and adds the label, source
            // and video id extras; any other value opens the URL with ACTION_VIEW aimed at the
            // YouTube package.
            if (behavior == 1) {
                actionData.action = "com.dorvito.capturefree.recorder.VIEW_YOUTUBE_VIDEO";
            } else {
                actionData.action = Intent.ACTION_VIEW;
                actionData.packageName = "com.google.android.youtube";
            }

            Bundle extras = new Bundle();
            extras.putString("title", video.name);
            extras.putString("description", video.description);
            if (behavior == 1) {
                extras.putString("labelName", labelName);
                extras.putString("from", "videoFeed");
                extras.putInt("video_id", video.id);
            }
            // The whole current list is saved as a playlist and passed by key, with the tapped
            // row's adapter position as the start index; that position equals its index in videos
            // because the adapter maps positions one to one.
            extras.putLong("playlist_key", PlaylistUtils.savePlaylist(videos));
            extras.putInt("play_index", getAdapterPosition());

            actionData.extras = extras;
            actionData.start(getContext());

            reportVideoClick(video.name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The receiver is registered on attach and unregistered in onDetach, so it lives only
        // while the fragment is attached.
        registerNetworkReceiver(context);
    }

    public void registerNetworkReceiver(Context context) {
        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, networkIntentFilter);
    }

    public void unregisterNetworkReceiver(Context context){
        context.unregisterReceiver(networkReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterNetworkReceiver(getContext());
    }

    /**
     * Every report method below logs under the feed_details category; only reportLoadTime uses a
     * timed event.
     */
    public void reportTagVisit(){
        Analytics.logKeyValue("feed_details", "feed_tag_visit", labelId + "_" + labelName);
    }

    private void reportVideoClick(String videoName) {
        Analytics.logKeyValue("feed_details", "feed_video_click", videoName + "_" + labelName + "_feed");
    }

    private void reportLoadMore() {
        Analytics.logKeyValue("feed_details", "feed_loadmore", null);
    }

    private void reportRefresh() {
        Analytics.logKeyValue("feed_details", "feed_refresh", null);
    }

    private void reportLoadSuccess() {
        Analytics.logKeyValue("feed_details", "feed_load_suc", null);
    }

    private void reportLoadFail(String error) {
        Analytics.logKeyValue("feed_details", "feed_load_fail", error);
    }

    private void reportLoadRetry() {
        Analytics.logKeyValue("feed_details", "feed_load_retry", null);
    }

    private void reportVideoShow(String eventValue) {
        Analytics.logKeyValue("feed_details", "feed_video_show", eventValue);
    }

    private void reportShareClick(String eventValue) {
        Analytics.logKeyValue("feed_details", "feed_video_share_click", eventValue);
    }

    private void reportShare(String eventValue) {
        Analytics.logKeyValue("feed_details", "feed_video_share", eventValue);
    }

    private void reportLoadTime(long loadTime) {
        Analytics.logTimed("feed_details", "list_load_time", null, loadTime);
    }

    private void reportUserClick(String userName) {
        Analytics.logKeyValue("feed_details", "feed_user_click", "video_" + userName);
    }
}
