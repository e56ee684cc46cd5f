/*
 * Handles user actions on comment rows and edits the owning view's shared comments list directly.
 * Expanding an item fetches the replies for its parent and splices them in after that parent; if
 * the fetch fails, the item is dropped and the replies already held are expanded instead. A reply
 * action stores the reply target on the view, and a delete action runs a server delete. Every list
 * edit ends with rebuildDisplayList and then notifyDataSetChanged, so the adapter shows the new
 * rows.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.text.TextUtils;
import android.view.View;

import appstacks.message.R;

import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YoutubeReport;
import com.dorvito.screen.recorder.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

class CommentItemListener implements CommentAdapter.CommentActionListener {
    /**
     * The owning view; its comments, adapter, loadingView, pendingReplyId and callback are read
     * and changed here.
     */
    final PlaybackCommentView playbackView;

    CommentItemListener(PlaybackCommentView playbackCommentView) {
        this.playbackView = playbackCommentView;
    }

    @Override
    public void onItemClick(final CommentInfo comment, int position) {
        // A position of -1 (RecyclerView's NO_POSITION value) means there is no row to refresh, so
        // nothing is loaded.
        if (position == -1) {
            return;
        }
        // Only this row is marked and redrawn before the asynchronous fetch starts.
        comment.setLoadingReplies(true);
        playbackView.adapter.notifyItemChanged(position);
        loadReplies(comment);
    }

    private void loadReplies(final CommentInfo comment) {
        YoutubeReport.reportListQuery("comments", "replyListOnWatch");
        CommentOperations.loadCommentList(comment.getParentId(), new CommentOperations.ListErrorCallback() {
            @Override
            public void onLoaded(List<CommentInfo> replies) {
                // The comment's parent id names the thread. Its type 2 entry is removed and the
                // parent's lookUpExist is cleared. Old type 3 replies are dropped so the fresh
                // list doesn't duplicate them.
                removeCommentById(comment.getParentId());
                removeRepliesOf(comment.getParentId());
                // Replies go right after the type 1 comment whose id equals the parent id; for
                // example, a parent at index 4 gives start 5. If no such comment exists, start
                // stays 0 and the replies go to the top.
                int start = 0;
                for (int i = 0; i < playbackView.comments.size(); i++) {
                    CommentInfo item = playbackView.comments.get(i);
                    if (item.getType() == 1
                            && TextUtils.equals(item.getId(), comment.getParentId())) {
                        start = i + 1;
                        break;
                    }
                }
                playbackView.comments.addAll(start, replies);
                playbackView.rebuildDisplayList();
                playbackView.adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                // On failure the type 2 entry is removed and the replies already held for that
                // parent are flagged expanded, so rebuildDisplayList lists them.
                deleteComment(comment);
            }
        });
    }

    /**
     * Matches are collected first and removed afterwards, because removing inside the for-each
     * would throw ConcurrentModificationException.
     */
    private void removeRepliesOf(String parentId) {
        List<CommentInfo> replies = new ArrayList<>();
        for (CommentInfo item : playbackView.comments) {
            if (item.getType() == 3
                    && TextUtils.equals(parentId, item.getParentId())) {
                replies.add(item);
            }
        }
        playbackView.comments.removeAll(replies);
    }

    private void deleteComment(CommentInfo comment) {
        removeCommentById(comment.getParentId());
        markRepliesDeleted(comment.getParentId());
        playbackView.rebuildDisplayList();
        playbackView.adapter.notifyDataSetChanged();
    }

    /**
     * The last matching type 2 entry is kept and removed after the loop, for the same iteration
     * reason; only one entry is removed even if several match.
     */
    private void removeCommentById(String commentId) {
        CommentInfo replyListItem = null;
        for (CommentInfo item : playbackView.comments) {
            if (item.getType() == 2
                    && TextUtils.equals(item.getParentId(), commentId)) {
                replyListItem = item;
            }

            if (item.getType() == 1
                    && TextUtils.equals(item.getId(), commentId)) {
                item.setLookUpExist(false);
            }
        }

        if (replyListItem != null) {
            playbackView.comments.remove(replyListItem);
        }
    }

    private void markRepliesDeleted(String commentId) {
        for (CommentInfo item : playbackView.comments) {
            if (item.getType() == 3
                    && TextUtils.equals(item.getParentId(), commentId)) {
                item.setExpanded(true);
            }
        }
    }

    @Override
    public void onReply(String parentId, String replyName) {
        setReplyTarget(parentId, replyName);
    }

    /**
     * The stored id makes the next submitText post a reply to this parent instead of a top-level
     * comment; the callback receives the text to display.
     */
    private void setReplyTarget(String parentId, String replyingText) {
        playbackView.pendingReplyId = parentId;
        if (playbackView.callback != null) {
            playbackView.callback.onReplyTargetChanged(replyingText);
        }
    }

    @Override
    public void onDelete(CommentInfo comment) {
        confirmDelete(comment);
    }

    @Override
    public void onLoadFinished() {
        playbackView.updateViewState(PlaybackCommentView.LoadState.NORMAL);
    }

    @Override
    public void onLoadStart() {
        playbackView.loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The loading view is shown before the request and hidden on both outcomes; on success, the
     * comment returned by the callback is the one removed locally.
     */
    private void confirmDelete(final CommentInfo comment) {
        playbackView.loadingView.setVisibility(View.VISIBLE);
        YoutubeReport.reportDelete("comments", "commentDeleteOnWatch");
        CommentOperations.deleteComment(comment, new CommentOperations.CommentCallback() {
            @Override
            public void onSuccess(CommentInfo comment) {
                removeComment(comment);
                ToastUtils.showLong(R.string.RtlOverlay_Widget_AppCompat_PopupMenuItem_InternalGroup);
                playbackView.loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure() {
                ToastUtils.showLong(R.string.Widget_AppCompat_Light_PopupMenu);
                playbackView.loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A type 1 comment is removed together with every type 2 and type 3 entry whose parent id
     * equals its id. A type 3 reply is removed alone, and any other type only triggers a redraw.
     * If the list ends up empty, the view switches to HALF_EMPTY.
     */
    final void removeComment(CommentInfo commentInfo) {
        if (commentInfo == null) {
            return;
        }
        if (commentInfo.getType() == 1) {
            List<CommentInfo> toRemove = new ArrayList<>();
            toRemove.add(commentInfo);
            for (CommentInfo item : playbackView.comments) {
                if ((item.getType() == 2 ||
                        item.getType() == 3)
                        && TextUtils.equals(commentInfo.getId(), item.getParentId())) {
                    toRemove.add(item);
                }
            }
            playbackView.comments.removeAll(toRemove);
        } else if (commentInfo.getType() == 3) {
            playbackView.comments.remove(commentInfo);
        }

        playbackView.rebuildDisplayList();
        playbackView.adapter.notifyDataSetChanged();
        if (playbackView.comments.size() == 0) {
            playbackView.updateViewState(PlaybackCommentView.LoadState.HALF_EMPTY);
        }
    }
}
