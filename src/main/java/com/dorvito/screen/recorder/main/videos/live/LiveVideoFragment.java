/*
 * Shows a horizontal strip of ranked game categories above a paged vertical list of live videos
 * fetched from LiveFeedRepository, with pull-to-refresh, scroll-triggered paging and a retry/empty
 * view. loadFeed is the single entry point. On a full load it fetches and sorts the categories,
 * selects the first one, then calls loadVideos; otherwise it goes straight to loadVideos for the
 * current selectedGameId and pageNumber. Results arrive in onVideosLoaded or onLoadError, which
 * clear the shared loading flag, update networkAvailable and switch between the lists and the
 * empty view. Time spent viewing each category is measured from viewStartTime and reported on
 * category change, page hide and stop.
 */
package com.dorvito.screen.recorder.main.videos.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.dorvito.capturefree.recorder.R;
import com.dorvito.capturefree.recorder.base.activity.BaseFragment;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.youtube.tools.ViewerFilter;
import com.dorvito.screen.recorder.main.misc.LocalVideoItemDecoration;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.dorvito.screen.recorder.main.videos.feed.ui.ScrollChildSwipeRefreshLayout;
import com.dorvito.screen.recorder.main.videos.live.adapter.CategoryAdapter;
import com.dorvito.screen.recorder.main.videos.live.adapter.FeedAdapter;
import com.dorvito.screen.recorder.main.videos.live.adapter.SimpleTypedItem;
import com.dorvito.screen.recorder.main.videos.live.adapter.TypedItem;
import com.dorvito.screen.recorder.main.videos.live.model.LiveFeedBannerInfo;
import com.dorvito.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.dorvito.screen.recorder.main.videos.live.model.RankedItem;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.ui.DuReTryView;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveVideoFragment extends BaseFragment {
    private View rootView;
    private RecyclerView categoryList;
    private RecyclerView videoList;

    private View loadingMoreView;

    /**
     * This list is handed to FeedAdapter when the adapter is created. It is afterwards only
     * mutated in place, with a notify call on the adapter after each change.
     */
    private ArrayList<TypedItem> listItems = new ArrayList<>();
    /**
     * Sorted after each category fetch; its first entry becomes the selected category, and the
     * same list backs CategoryAdapter.
     */
    private ArrayList<RankedItem> categories = new ArrayList<>();
    private FeedAdapter videoAdapter;
    private CategoryAdapter categoryAdapter;

    private ScrollChildSwipeRefreshLayout swipeRefresh;
    private FeedEmptyView emptyView;

    /**
     * Set by loadFeed and cleared by onVideosLoaded, onLoadError and onNoCategories. The scroll
     * listener checks it so only one page request runs at a time.
     */
    private boolean loading;
    private boolean initialLoad = true;
    /**
     * Updated by the broadcast receiver and the scroll listener, forced to false on any load
     * failure, and set to true after any successful video load.
     */
    private boolean networkAvailable = true;

    /**
     * One-based page index. It is reset to 1 by refresh, retry and category change, incremented
     * before a load-more request, and decremented again if that request fails.
     */
    private int pageNumber = 1;
    /**
     * -1 means no category has been chosen yet. Retry checks for a negative value; the hide and
     * stop handlers only report time when the value is positive.
     */
    private int selectedGameId = -1;
    private String categoryName;
    private String categoryKey;
    /**
     * A value of zero or less means no view timer is running, and reportViewDuration then does
     * nothing.
     */
    private long viewStartTime = -1;
    /**
     * Set only when a full load starts; refreshAdapters reports the elapsed time once and then
     * resets it.
     */
    private long loadStartTime = -1;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isNetworkAvailable(context, true)) {
                networkAvailable = true;
                Logger.log("lvideeftgo", "net avaialble...");
            } else {
                networkAvailable = false;
                Logger.log("lvideeftgo", "net not avaialble...");
            }
        }
    };

    private CategoryAdapter.OnCategoryClickListener categorySelectListener = new CategoryAdapter.OnCategoryClickListener() {

        @Override
        public void onCategoryClick(RankedItem categoryItem) {
            Logger.log("lvideeftgo", "category = " + categoryItem.getName());
            // Time spent on the previous category is reported before the timer restarts, so each
            // duration belongs to a single category.
            reportViewDuration();
            viewStartTime = System.currentTimeMillis();

            selectedGameId = categoryItem.getId();
            categoryName = categoryItem.getName();
            categoryKey = categoryItem.getLabel();
            pageNumber = 1;

            // RESET hides the video list but keeps the category strip, and shows the loading view.
            // changingCategory=true then skips the category fetch and reloads page 1 of the new
            // category.
            setLoadState(LOAD_STATE_RESET);
            loadFeed(false, false, true);
        }
    };

    @Override
    public String getPageName() {
        return "asd";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so initViews and the first load run only once per fragment
        // instance even if the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_live_video_fragment, null);
            initViews();
            loadInitialFeed();
        }
        // A view can have only one parent; adding a cached root that is still attached to its old
        // container would throw IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timer starts here only if this page is the one the user is currently looking at;
        // otherwise onPageVisible starts it.
        if (getUserVisibleHint()) {
            viewStartTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        viewStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onPageInvisible() {
        super.onPageInvisible();
        if (selectedGameId > 0) {
            reportViewDuration();
            // Resetting to -1 after reporting stops a later onStop or category change from
            // counting the same interval twice.
            viewStartTime = -1;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getUserVisibleHint()) {
            if (selectedGameId > 0) {
                reportViewDuration();
                viewStartTime = -1;
            }
        }
    }

    /**
     * Reports the elapsed milliseconds to LiveReport under "<resource string>_<gameId>" and the
     * whole seconds to ReportEvents, using integer division. For example, 12,750 ms on game 42
     * sends 12750 with key suffix "_42", and 12 seconds.
     */
    private void reportViewDuration() {
        if (viewStartTime <= 0) {
            return;
        }
        String gameKey = getContext().getResources()
                .getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert) + "_" + selectedGameId;
        LiveReport.reportFeedDuration(System.currentTimeMillis() - viewStartTime, gameKey);
        ReportEvents.liveFeedDuration((System.currentTimeMillis() - viewStartTime) / 1000);
    }

    private void initViews() {
        loadingMoreView = rootView.findViewById(R.id.live_video_loading_more_view);
        loadingMoreView.setVisibility(View.GONE);

        emptyView = (FeedEmptyView) rootView.findViewById(R.id.live_video_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_live);
        emptyView.setRetryMsg(getContext().getResources()
                .getString(appstacks.message.R.string.Widget_AppCompat_Light_PopupMenu_Overflow));
        emptyView.setOnRetryClickListener(new DuReTryView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If no category was ever selected, because the category fetch failed, the stale
                // list is cleared and showCategory=false makes loadFeed do a full load. Otherwise
                // changingCategory=true reloads only the current category's videos from page 1.
                setLoadState(LOAD_STATE_REFRESH_BY_CLICK);
                pageNumber = 1;
                boolean showCategory = true;
                if (selectedGameId < 0) {
                    int size = listItems.size();
                    listItems.clear();
                    notifyItemsRemoved(0, size);
                    showCategory = false;
                }
                Logger.log("lvideeftgo", "onRetryClick.......");
                LiveReport.reportFeedRetry();
                loadFeed(false, false, showCategory);
            }
        });

        categoryList = (RecyclerView) rootView.findViewById(R.id.durec_live_video_category_recycle_view);
        LinearLayoutManager categoryLm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        categoryList.setLayoutManager(categoryLm);
        // Gives the horizontal category row 20 px gaps; see SpacingItemDecoration.
        categoryList.addItemDecoration(new SpacingItemDecoration(20));

        videoList = (RecyclerView) rootView.findViewById(R.id.durec_live_video_recycle_view);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        videoList.setLayoutManager(lm);
        // A zero change duration stops notifyDataSetChanged from cross-fading rows on every
        // refresh.
        videoList.getItemAnimator().setChangeDuration(0);
        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Paging starts while scrolling down once the last visible position is within the
                // final four items. With 10 items, positions 6 to 9 trigger it. Network is
                // re-checked first, and the page number is advanced before the append request.
                if (lastVisibleItem >= totalItemCount - 4 && dy > 0) {
                    networkAvailable = NetworkUtils.isNetworkAvailable(getContext(), true);
                    if (!loading && networkAvailable) {
                        pageNumber += 1;
                        LiveReport.reportFeedLoadMore();
                        Logger.log("lvideeftgo", "loading more....");
                        loadFeed(false, true, false);
                    }
                }

                // When the final item is fully on screen, the footer shows a spinner if a request
                // is still running, a network-error toast if offline, or nothing otherwise.
                if (lastCompletelyVisibleItemPosition > 0
                        && lastCompletelyVisibleItemPosition >= totalItemCount - 1) {
                    if (loading && networkAvailable) {
                        setLoadState(LOAD_STATE_SHOW_MORE_LOADING);
                    } else if (!networkAvailable) {
                        ToastUtils.show(R.string.durec_network_error);
                        setLoadingMoreVisibility(View.GONE);
                    } else {
                        setLoadingMoreVisibility(View.GONE);
                    }
                }
            }
        });

        swipeRefresh = (ScrollChildSwipeRefreshLayout) rootView.findViewById(R.id.live_video_swipe_refresh_layout);
        swipeRefresh.setScrollUpChild(videoList);
        swipeRefresh.setColorSchemeColors(getContext().getResources().getColor(com.calrevel.R.color.tooltip_frame_dark));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LiveReport.reportFeedRefresh();
                if (NetworkUtils.isNetworkAvailable(getContext(), true)) {
                    Logger.log("lvideeftgo", "mSwipeRefreshLayout refresh......");
                    pageNumber = 1;
                    // An empty category list means the earlier full load failed, so the refresh
                    // repeats it behind the loading view. Otherwise categoryOnly=true skips the
                    // category fetch and only reloads the current category's videos.
                    boolean withLoadingTip = categories.isEmpty();
                    setLoadState(withLoadingTip ? LOAD_STATE_SHOW_LOADING : LOAD_STATE_PULL_TO_REFRESH);
                    loadFeed(!withLoadingTip, false, false);
                } else {
                    ToastUtils.show(R.string.durec_network_error);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    private void loadFeed(final boolean categoryOnly, final boolean loadMore, final boolean changingCategory) {
        // Runs before every load, and again on each failure path, so responses from earlier
        // requests do not reach the callbacks below.
        LiveFeedRepository.cancelRequests();
        loading = true;

        // The category list is fetched only on a full load; otherwise just the videos are reloaded
        boolean loadCategoryList = !categoryOnly && !loadMore && !changingCategory;
        if (loadCategoryList) {
            Logger.log("lvideeftgo", "load all ......");
            loadStartTime = System.currentTimeMillis();
            LiveFeedRepository.fetchGameList(new LiveFeedRepository.GameListCallback() {
                @Override
                public void onLoaded(List<RankedItem> cats) {
                    categories.clear();
                    categories.addAll(cats);
                    if (categories.isEmpty()) {
                        onNoCategories();
                    } else {
                        // Collections.sort uses RankedItem's natural ordering. Only a full load
                        // changes the selection this way, always to the first sorted entry.
                        Collections.sort(categories);
                        // A null first entry is logged and no video request is made.
                        if (categories.get(0) != null) {
                            selectedGameId = categories.get(0).getId();
                            categoryName = categories.get(0).getName();
                            categoryKey = categories.get(0).getLabel();
                            loadVideos(categoryOnly, loadMore, changingCategory);
                        } else {
                            Logger.log("lvideeftgo", "The first category is null.....");
                        }
                    }
                }

                @Override
                public void onError(VolleyError volleyError) {
                    Logger.log("lvideeftgo", "loading category error");
                    // categoryList=true makes onLoadError hide the category strip, since there are
                    // no categories to show.
                    onLoadError(loadMore, true);
                    reportError(volleyError);
                }
            });
        } else {
            Logger.log("lvideeftgo", "load video only ......");
            loadVideos(categoryOnly, loadMore, changingCategory);
        }
    }

    private void loadVideos(final boolean categoryOnly, final boolean loadMore, final boolean changingCategory) {
        Logger.log("lvideeftgo", "game id = " + selectedGameId);
        // Category changes and full loads report which game tab is shown. Pull refreshes
        // (categoryOnly=true) and load-more pages are not reported.
        boolean reportGameLoad = changingCategory || (!categoryOnly && !loadMore);
        if (reportGameLoad) {
            reportGameLoad(selectedGameId);
        }
        // Requests ten videos per page for the selected game.
        LiveFeedRepository.fetchLives(pageNumber, 10, selectedGameId, new LiveFeedRepository.VideoFeedCallback() {
            @Override
            public void onLoaded(List<LiveVideoInfo> videos) {
                LiveReport.reportFeedLoadSuccess();
                onVideosLoaded(categoryOnly, loadMore, changingCategory, videos);
                // The banner is added only when the list was replaced rather than appended, and
                // only for a category key that ViewerFilter.isAllViewers accepts.
                if (!loadMore && ViewerFilter.isAllViewers(categoryKey)) {
                    addYoutubeItem();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                Logger.log("lvideeftgo", "loading video error");
                onLoadError(loadMore, false);
                reportError(volleyError);
            }
        });
    }

    private void addYoutubeItem() {
        LiveFeedBannerInfo banner = LiveFeedRepository.loadBanner(getContext());
        if (banner != null && listItems != null) {
            // Inserted at position 0, above the first video, when LiveFeedRepository.loadBanner
            // returns a banner.
            listItems.add(0, new SimpleTypedItem(TYPE_BANNER, banner));
            LiveReport.reportFeedBannerShow(banner.name);
        }
    }

    private void onLoadError(boolean loadMore, boolean categoryList) {
        LiveFeedRepository.cancelRequests();
        swipeRefresh.setRefreshing(false);
        // A video-load failure keeps the category strip visible so another category can be picked;
        // a category-load failure hides it.
        showRetryState(!categoryList);

        if (loadMore) {
            // Undoes the increment made by the scroll listener, so the next attempt asks for the
            // same page again.
            pageNumber -= 1;
        }

        // Forcing the flag to false makes the scroll footer show the network toast until a
        // successful load or a connectivity broadcast sets it back to true.
        networkAvailable = false;
        loading = false;
    }

    private void onNoCategories() {
        LiveFeedRepository.cancelRequests();
        swipeRefresh.setRefreshing(false);
        showEmptyState(false);
        networkAvailable = false;
        loading = false;
    }

    private void loadInitialFeed() {
        setLoadState(LOAD_STATE_SHOW_LOADING);
        loadFeed(false, false, false);
    }


    /**
     * The view is only touched when its visibility actually changes; a null view before initViews
     * is ignored.
     */
    private void setLoadingMoreVisibility(int visibility) {
        if (loadingMoreView != null && loadingMoreView.getVisibility() != visibility) {
            loadingMoreView.setVisibility(visibility);
        }
    }

    /**
     * Item type codes wrapped into SimpleTypedItem for the feed list.
     */
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_BANNER = 3;

    private static final int LOAD_STATE_SHOW_LOADING = 1;
    private static final int LOAD_STATE_PULL_TO_REFRESH = 2;
    private static final int LOAD_STATE_SHOW_MORE_LOADING = 3;
    private static final int LOAD_STATE_RESET = 4;
    private static final int LOAD_STATE_REFRESH_BY_CLICK = 5;

    /**
     * SHOW_LOADING hides both lists behind the loading view. PULL_TO_REFRESH keeps the current
     * list, showing the empty state only when it has no items. SHOW_MORE_LOADING shows the footer
     * spinner. RESET hides the videos but keeps the categories. REFRESH_BY_CLICK shows the loading
     * view and leaves both list visibilities unchanged.
     */
    private void setLoadState(int state) {
        switch (state) {
            case LOAD_STATE_SHOW_LOADING:
                swipeRefresh.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                resetViews();
                break;
            case LOAD_STATE_PULL_TO_REFRESH:
                if (isVideoListEmpty()) {
                    showEmptyState(true);
                } else {
                    hideEmptyView();
                }
                setLoadingMoreVisibility(View.GONE);
                break;
            case LOAD_STATE_SHOW_MORE_LOADING:
                swipeRefresh.setRefreshing(false);
                hideEmptyView();
                setLoadingMoreVisibility(View.VISIBLE);
                break;
            case LOAD_STATE_RESET:
                swipeRefresh.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                setVideoListVisibility(View.GONE);
                showEmptyLoading();
                break;
            case LOAD_STATE_REFRESH_BY_CLICK:
                swipeRefresh.setRefreshing(false);
                setLoadingMoreVisibility(View.GONE);
                showEmptyLoading();
                break;
            default:
                break;
        }
    }

    private boolean isVideoListEmpty() {
        return listItems.size() == 0;
    }

    /**
     * reLoad receives loadFeed's categoryOnly flag. Non-paged loads replace the list and paged
     * loads append to it; for example, page 2 with 10 videos on top of 10 gives 20 items. Only a
     * full load (all three flags false) rebuilds the category adapter.
     */
    private void onVideosLoaded(boolean reLoad, final boolean loadMore,
                                boolean categoryChanged, List<LiveVideoInfo> videos) {
        swipeRefresh.setRefreshing(false);
        boolean loadAll = !reLoad && !loadMore && !categoryChanged;

        if (!loadMore) {
            listItems.clear();
            if (videos != null && videos.size() > 0) {
                listItems.addAll(toListItems(videos));
            } else {
                Logger.log("lvideeftgo", "pull down success, but there are no new videos.");
            }
            // Live-item counts are reported only for replaced lists, not for each appended page.
            reportLoadedVideos(videos);
        } else {
            listItems.addAll(toListItems(videos));
            setLoadingMoreVisibility(View.GONE);
        }
        loading = false;
        networkAvailable = true;

        refreshAdapters(loadAll);

        // An empty result still shows the category strip, so another category can be chosen.
        if (isVideoListEmpty()) {
            showEmptyState(true);
        } else {
            showVideoList();
        }
    }

    private List<TypedItem> toListItems(List<LiveVideoInfo> liveVideoInfos) {
        List<TypedItem> items = new ArrayList<>();
        if (liveVideoInfos != null) {
            for (LiveVideoInfo videoInfo : liveVideoInfos) {
                items.add(new SimpleTypedItem(TYPE_VIDEO, videoInfo));
            }
        }
        return items;
    }

    /**
     * Counts entries whose isLiving is true; a null list reports zero.
     */
    private void reportLoadedVideos(List<LiveVideoInfo> videos) {
        int liveCount = 0;
        if (videos != null) {
            for (LiveVideoInfo videoInfo : videos) {
                if (videoInfo.isLiving) {
                    ++liveCount;
                }
            }
        }
        LiveReport.reportFeedLoadCard(categoryName, selectedGameId, liveCount);
    }

    private void showVideoList() {
        setCategoryListVisibility(View.VISIBLE);
        setVideoListVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The flag decides whether the category strip stays visible beside the empty message.
     */
    private void showEmptyState(boolean category) {
        if (category) {
            setCategoryListVisibility(View.VISIBLE);
        } else {
            setCategoryListVisibility(View.GONE);
        }
        setVideoListVisibility(View.GONE);
        if (emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
        emptyView.showEmpty();
    }

    /**
     * Like showEmptyState, but it always makes the empty view visible and switches it to its retry
     * form.
     */
    private void showRetryState(boolean category) {
        if (category) {
            setCategoryListVisibility(View.VISIBLE);
        } else {
            setCategoryListVisibility(View.GONE);
        }
        setVideoListVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showRetry();
    }

    /**
     * Used for the initial load: both lists are hidden and only the loading view shows.
     */
    private void resetViews() {
        setVideoListVisibility(View.GONE);
        setCategoryListVisibility(View.GONE);
        showEmptyLoading();
    }

    private void setVideoListVisibility(int visibility) {
        if (videoList.getVisibility() != visibility) {
            videoList.setVisibility(visibility);
        }
    }

    private void setCategoryListVisibility(int visibility) {
        if (categoryList.getVisibility() != visibility) {
            categoryList.setVisibility(visibility);
        }
    }

    /**
     * Callbacks can arrive after the fragment is detached, when getContext() returns null, so
     * nothing is touched then.
     */
    private void refreshAdapters(boolean loadAll) {
        if (!isAdded()) {
            return;
        }

        if (loadAll) {
            if (categoryAdapter == null) {
                categoryAdapter = new CategoryAdapter(getContext(), categories);
                categoryAdapter.setOnCategoryClickListener(categorySelectListener);
                categoryList.setAdapter(categoryAdapter);
            } else {
                categoryAdapter.notifyDataSetChanged();
            }

            // The full-load duration is reported once, then loadStartTime is reset to -1 so later
            // refreshes do not resend it.
            if (loadStartTime > 0) {
                LiveReport.reportFeedLoadDuration(System.currentTimeMillis() - loadStartTime);
                loadStartTime = -1;
            }
        }

        // The first successful load creates FeedAdapter and adds the item decoration. Later loads
        // only notify, so decorations are not added again.
        if (videoAdapter == null) {
            Context context = getContext();
            videoList.addItemDecoration(new LocalVideoItemDecoration(context));
            videoAdapter = new FeedAdapter(context, listItems);
            videoList.setAdapter(videoAdapter);
        } else {
            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The second argument reaches notifyItemRangeRemoved as an item count; the retry handler
     * passes the list's former size.
     */
    private void notifyItemsRemoved(int start, int end) {
        if (videoAdapter != null) {
            videoAdapter.notifyItemRangeRemoved(start, end);
        }
    }

    private void showEmptyLoading() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading();
        }
    }

    private void hideEmptyView() {
        if (emptyView != null) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same "<resource string>_<gameId>" key format as reportViewDuration. ReportEvents
     * gets the two parts separately.
     */
    private void reportGameLoad(int gameId) {
        String gameKey = DuRecorderApplication.getAppContext().getResources()
                .getString(appstacks.message.R.string.Theme_AppCompat_Light_Dialog_Alert);

        LiveReport.reportGameShow(gameKey + "_" + gameId);
        ReportEvents.clickGameTab(gameKey, gameId);
    }

    private void reportError(VolleyError volleyError) {
        // A null error is reported with an empty message.
        String msg = volleyError != null ? volleyError.getMessage() : "";
        LiveReport.reportFeedLoadFail(msg);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration here is paired with unregistration in onDetach, so the receiver lives
        // exactly as long as the attachment.
        registerNetworkReceiver(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterNetworkReceiver(getContext());

        // Clearing the tracker lets every item be reported as shown again the next time the feed
        // is attached.
        LiveExposureTracker.clearReported();
    }

    private void registerNetworkReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        // CONNECTIVITY_ACTION broadcasts on each connectivity change, which keeps networkAvailable
        // current between loads.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver(Context context) {
        context.unregisterReceiver(networkReceiver);
    }

    public static LiveVideoFragment newInstance() {
        return new LiveVideoFragment();
    }
}
