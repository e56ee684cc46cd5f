/*
 * Pages a video's comment threads into a shared list, shows them in a RecyclerView, and posts new
 * comments or replies. Each fetch appends one page and stores the next page token, which the
 * scroll listener uses to load more near the bottom. comments is the source list, which
 * CommentItemListener also edits. rebuildDisplayList derives displayItems from it by hiding
 * collapsed replies and adding a header row, and the adapter is notified after each change.
 * updateViewState switches between the loading, list, empty and retry views, and submitText needs
 * a finished first load before it can post.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvito.capturefree.recorder.R;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.main.videos.live.report.LiveReport;
import com.dorvito.screen.recorder.ui.DuEmptyView;
import com.dorvito.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaybackCommentView extends FrameLayout {
    private Context context;
    private RecyclerView commentList;
    private DuEmptyView emptyView;
    private View anotherrMoreView;
    View loadingView;
    private View retryView;
    private View refreshView;
    CommentAdapter adapter;
    PlaybackCommentCallback callback;
    /**
     * Holds every loaded item, with replies placed after their parent comment; CommentItemListener
     * edits it too, and it is never handed to the adapter directly.
     */
    List<CommentInfo> comments = new ArrayList<>();
    /**
     * The list handed to the adapter: comments minus collapsed replies, plus a header at index 0.
     * Adapter positions therefore run one ahead of comments indexes.
     */
    private List<CommentInfo> displayItems = new ArrayList<>();
    private CommentAdapter.CommentActionListener adapterListener  = new CommentItemListener(this);

    /**
     * Id of the comment the next post replies to; null or empty means the post is top-level.
     */
    String pendingReplyId;
    private String videoId;
    /**
     * Set by a successful load or an auth error and never reset; submitText refuses to post until
     * it is true.
     */
    private boolean loaded;
    /**
     * Token returned with the last page; while it is empty, the scroll listener starts no further
     * fetch.
     */
    private String nextPageToken;
    /**
     * True while a fetch is in flight; it blocks overlapping page fetches and drives the load-more
     * footer.
     */
    private boolean loadingMore;
    private boolean commentsEnabled;

    public PlaybackCommentView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.durec_live_detail_playback_comment_layout, this);
        commentList = (RecyclerView) findViewById(R.id.playback_comment_recycle_view);
        commentList.setLayoutManager(new LinearLayoutManager(context));
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int lastPosition, totalItemCount, lastVisiblePos;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastPosition = layoutManager.findLastVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();
                // Starts the next page when scrolling down with the last visible row within two of
                // the end; with 20 rows, a last visible position of 18 meets 18 >= 18. The fetch
                // is skipped while one is running, when no token remains, or when there is no
                // network.
                if (lastPosition >= totalItemCount - 2 && dy > 0) {
                    if (!loadingMore && !TextUtils.isEmpty(nextPageToken) && NetworkUtils.isNetworkAvailable(context)) {
                        fetchComments(videoId);
                    }
                }

                // The footer shows only while a fetch is running, the last row is fully visible, a
                // token exists and the network is up; otherwise it is hidden.
                if (lastVisiblePos >= (totalItemCount - 1) && loadingMore) {
                    if (!TextUtils.isEmpty(nextPageToken) && NetworkUtils.isNetworkAvailable(context)) {
                        setLoadMoreViewVisibility(View.VISIBLE);
                    } else {
                        setLoadMoreViewVisibility(View.GONE);
                    }
                } else {
                    setLoadMoreViewVisibility(View.GONE);
                }
            }
        });
        anotherrMoreView = findViewById(R.id.playback_comment_loading_more_view);
        loadingView = findViewById(R.id.playback_comment_loading_view);
        emptyView = (DuEmptyView) findViewById(R.id.playback_comment_empty_view);
        emptyView.setIcon(R.drawable.durec_no_comment_icon);
        emptyView.setMessage(appstacks.message.R.string.Base_Widget_AppCompat_ProgressBar);
        retryView = findViewById(R.id.playback_comment_retry_view);
        refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments(videoId);
            }
        });
    }

    /**
     * Records videoId for later paging and refresh, then shows the spinner; the fetch appends to
     * comments using the current nextPageToken.
     */
    public void loadComments(String videoId) {
        this.videoId = videoId;
        updateViewState(LoadState.LOADING);
        fetchComments(videoId);
    }

    private void fetchComments(String videoId) {
        // Set before the request so that scroll events don't start a second fetch meanwhile.
        loadingMore = true;
        YoutubeReport.reportListQuery("commentThreads", "commentsListOnWatch");
        CommentOperations.fetchComments(videoId, nextPageToken,
                new CommentOperations.FetchCallback() {
                    @Override
                    public void onLoaded(List<CommentInfo> comments, String pageToken) {
                        loaded = true;
                        loadingMore = false;
                        nextPageToken = pageToken;
                        // The page is appended; an empty page on an empty list leads to
                        // HALF_EMPTY.
                        PlaybackCommentView.this.comments.addAll(comments);
                        refreshList();
                        if (PlaybackCommentView.this.comments.isEmpty()) {
                            updateViewState(LoadState.HALF_EMPTY);
                        } else {
                            updateViewState(LoadState.NORMAL);
                        }
                        LiveReport.reportPageLoadSuccess();
                    }

                    @Override
                    public void onAuthError(String error) {
                        // Marks the load as done, discards all held comments and shows FORBID with
                        // its message.
                        loaded = true;
                        loadingMore = false;
                        if(callback != null) {
                            callback.onLoadFailed();
                        }
                        comments.clear();
                        refreshList();
                        updateViewState(LoadState.FORBID);
                        LiveReport.reportPageLoadFail(error);
                    }

                    @Override
                    public void onError(String error) {
                        // loaded is left unchanged here. RETRY only replaces the view when nothing
                        // is held, so a failed later page keeps the current list visible.
                        loadingMore = false;
                        if (comments.isEmpty()) {
                            updateViewState(LoadState.RETRY);
                        }
                        LiveReport.reportPageLoadFail(error);
                    }
                }
        );
    }

    private void refreshList() {
        // The adapter is built on the first refresh with displayItems. A commentsEnabled flag set
        // earlier disables its actions at that point, matching what enableComments does for an
        // existing adapter.
        if(adapter == null) {
            adapter = new CommentAdapter(context, displayItems);
            adapter.setListener(adapterListener);
            if(commentsEnabled) {
                adapter.disableActions();
            }
            commentList.setAdapter(adapter);
        }
        rebuildDisplayList();
        adapter.notifyDataSetChanged();
    }

    final void rebuildDisplayList() {
        // Cleared and refilled in place rather than replaced, since the adapter was built with
        // this list object.
        displayItems.clear();
        for (CommentInfo item : comments) {
            // replies (type 3) are only listed when expanded
            if(item.getType() == 3 && !item.isExpanded()) {
                continue;
            }
            displayItems.add(item);
        }
        addHeaderItem();
    }

    private void addHeaderItem() {
        CommentInfo header = new CommentInfo();
        header.setType(0);
        displayItems.add(0, header);
    }

    private void setLoadMoreViewVisibility(int visibility) {
        if (anotherrMoreView != null
                && anotherrMoreView.getVisibility() != visibility) {
            anotherrMoreView.setVisibility(visibility);
        }
    }

    void updateViewState(LoadState state) {
        // LOADING shows the spinner, NORMAL the list, HALF_EMPTY the list plus the empty view,
        // FORBID the empty view alone, and RETRY the retry view.
        loadingView.setVisibility(state == LoadState.LOADING ? VISIBLE : GONE);
        commentList.setVisibility(state == LoadState.NORMAL || state == LoadState.HALF_EMPTY ? VISIBLE : GONE);
        emptyView.setVisibility(state == LoadState.HALF_EMPTY || state == LoadState.FORBID ? VISIBLE : GONE);
        retryView.setVisibility(state == LoadState.RETRY ? VISIBLE : GONE);
        if (state == LoadState.HALF_EMPTY) {
            if (commentsEnabled) {
                emptyView.setMessage(R.string.durec_no_comments);
            } else {
                emptyView.setMessage(appstacks.message.R.string.Base_Widget_AppCompat_ProgressBar);
            }
        } else if(state == LoadState.FORBID) {
            emptyView.setMessage(R.string.durec_no_comments);
        }
    }

    /**
     * Posts the text as a reply to targetId through CommentOperations.insertReply. On success,
     * pendingReplyId is cleared so the next post is top-level again, and the result is added
     * locally.
     */
    private void insertComment(String targetId, String text) {
        YoutubeReport.reportInsert("comments", "commentInsertOnWatch");
        CommentOperations.insertReply(targetId, text, new CommentOperations.CommentCallback() {
            @Override
            public void onSuccess(CommentInfo comment) {
                pendingReplyId = "";
                addComment(comment);
                if(callback != null) {
                    callback.onCommentPosted();
                }
            }

            @Override
            public void onFailure() {
                if(callback != null) {
                    callback.onPostFailed();
                }
            }
        });
    }

    /**
     * Posts the text under targetId through CommentOperations.insertComment, which submitText
     * calls with the video id; pendingReplyId is left unchanged.
     */
    private void insertReply(String targetId, String text) {
        YoutubeReport.reportInsert("commentThreads", "commentInsertOnWatch");
        CommentOperations.insertComment(targetId, text, new CommentOperations.CommentCallback() {
            @Override
            public void onSuccess(CommentInfo comment) {
                addComment(comment);
                if(callback != null) {
                    callback.onCommentPosted();
                }
            }

            @Override
            public void onFailure() {
                if(callback != null) {
                    callback.onPostFailed();
                }
            }
        });
    }

    public void addComment(CommentInfo comment) {
        if (comment == null) {
            return;
        }

        // The first item added to an empty list switches the view from an empty state to NORMAL.
        if (comments.isEmpty()) {
            updateViewState(LoadState.NORMAL);
        }

        // An empty list takes the comment at index 0; otherwise findReplyInsertIndex decides, and
        // a result of -1 means the comment is neither added nor shown.
        int insertPos = 0;
        if (!comments.isEmpty()) {
            insertPos = findReplyInsertIndex(comment);
        }
        if (insertPos != -1) {
            comments.add(insertPos, comment);
            refreshList();
            commentList.scrollToPosition(insertPos);
        }
    }

    /**
     * Non-reply items go to index 0. A type 3 reply goes before the first reply with the same
     * parent, or after the parent comment if that comes first: i + 2 when lookUpExist is set,
     * stepping past the entry after it, else i + 1. For example, a parent at index 3 with
     * lookUpExist set gives 5, and no match leaves -1.
     */
    private int findReplyInsertIndex(CommentInfo comment) {
        int insertPos = 0;
        if(comment.getType() == 3) {
            insertPos = -1;
            for (int i = 0; i < comments.size(); i++) {
                CommentInfo item = comments.get(i);
                if (item.getType() == 3) {
                    if(TextUtils.equals(item.getParentId(), comment.getParentId())) {
                        insertPos = i;
                        break;
                    }
                } else if(item.getType() == 1) {
                    if(TextUtils.equals(item.getId(), comment.getParentId())) {
                        if(item.isLookUpExist()) {
                            insertPos = i + 2;
                        } else {
                            insertPos = i + 1;
                        }
                        break;
                    }
                }
            }
        }

        return insertPos;
    }

    public void submitText(String text) {
        // Posting fails until a first load has succeeded or hit an auth error.
        if(!loaded) {
            if (callback != null) {
                callback.onPostFailed();
            }
            return;
        }
        if (TextUtils.isEmpty(pendingReplyId)) {
            insertReply(videoId, text);
        } else {
            insertComment(pendingReplyId, text);
        }
    }

    /**
     * Returns whether a reply target was set and has now been cleared.
     */
    public boolean cancelReply() {
        if(!TextUtils.isEmpty(pendingReplyId)) {
            pendingReplyId = "";
            return true;
        }
        return false;
    }

    /**
     * Sets the flag, disables actions on an existing adapter now or on a later one at creation,
     * and selects the durec_no_comments message for HALF_EMPTY.
     */
    public void enableComments() {
        commentsEnabled = true;
        if (adapter != null) {
            adapter.disableActions();
        }
    }

    public void setOnPlaybackCommentCallback(PlaybackCommentCallback callback) {
        this.callback = callback;
    }

    public interface PlaybackCommentCallback {
        void onReplyTargetChanged(String text);

        void onCommentPosted();

        void onPostFailed();

        void onLoadFailed();
    }

    enum LoadState {
        LOADING,
        NORMAL,
        FORBID,
        HALF_EMPTY,
        RETRY;
    }
}
