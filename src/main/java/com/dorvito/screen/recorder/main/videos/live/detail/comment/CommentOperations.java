/*
 * Runs each comment request on its own new Thread. The three inline operations hand their outcome
 * back through ThreadUtils.post instead of calling the callback from the worker thread.
 * insertReply and insertComment send the text through YouTubeApi, check the returned Broadcast and
 * its snippet, and build a CommentInfo tagged as a reply or a normal row. deleteComment sends the
 * id and returns the same CommentInfo. fetchComments and loadCommentList only wrap their arguments
 * in a FetchTask or ListTask and start it on a thread. Nothing here cancels a started thread, so
 * callers must cope with a callback that arrives late.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.api.live.youtube.model.entity.Broadcast;
import com.dorvito.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.List;

/**
 * Comment operations. Each call runs on its own worker thread and reports
 * its result to the given callback through {@link ThreadUtils}.
 *
 * <p>Supported operations:</p>
 * <ul>
 *   <li>{@link #fetchComments} / {@link #loadCommentList} - comment loading</li>
 *   <li>{@link #insertComment} - post a top-level comment to a video</li>
 *   <li>{@link #insertReply} - reply to an existing comment</li>
 *   <li>{@link #deleteComment} - delete a comment by ID</li>
 * </ul>
 */
public class CommentOperations {
    /**
     * Loads a page of comments for the given video.
     *
     * @param videoId       the video ID
     * @param nextPageToken pagination token
     * @param callback      receives the comments or an error
     */
    public static void fetchComments(String videoId, String nextPageToken, FetchCallback callback) {
        // The task object carries all three arguments, and notifiers such as ReplyListNotifier and
        // ResponseDispatcher read the callback back out of it.
        FetchTask task = new FetchTask(videoId, nextPageToken, callback);
        new Thread(task).start();
    }

    /**
     * The callback is stored only inside the ListTask, where SuccessNotifier and ErrorNotifier
     * reach it.
     */
    public static void loadCommentList(String videoId, final ListErrorCallback callback) {
        ListTask task = new ListTask(videoId, callback);
        new Thread(task).start();
    }

    /**
     * commentId is the thread being answered. On success the callback gets a REPLY_ITEM already
     * marked expanded. On any exception it gets onFailure with no detail, because the message goes
     * only to the log.
     */
    public static void insertReply(final String commentId, final String text, final CommentCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d("cmmer", "insertReply parentId:" + commentId + " text:" + text);
                    // A null result or a null snippet is turned into an IOException, so it takes
                    // the same failure path as an error thrown by the API call.
                    Broadcast comment = YouTubeApi.createLiveBroadcast(commentId, text);
                    if (comment == null) {
                        throw new IOException("insertReply, replySnippet is null");
                    }
                    final Broadcast.BroadcastSnippet commentSnippet = comment.snippet;
                    if (commentSnippet == null) {
                        throw new IOException("insertReply commentSnippet is null");
                    }
                    final CommentInfo commentInfo = new CommentInfo();
                    commentInfo.setId(comment.id);
                    commentInfo.setAuthorDisplayName(commentSnippet.channelId);
                    commentInfo.setAuthorProfileImageUrl(commentSnippet.title);
                    Broadcast.BroadcastSnippet.CategoryRef authorSnippet = commentSnippet.category;
                    // The author channel id is set only when the category ref exists and has a
                    // non-empty id. Otherwise it stays null, which later makes matchesId false and
                    // hides the delete button for this comment.
                    if (authorSnippet != null && !TextUtils.isEmpty(authorSnippet.id)) {
                        commentInfo.setAuthorChannelId(String.valueOf(authorSnippet.id));
                    }
                    commentInfo.setTextDisplay(commentSnippet.channelTitle);
                    commentInfo.setPublishedAt(commentSnippet.getPublishedAtMillis());
                    // The parent id lets the options dialog send a later reply to this same thread
                    // when this new reply is tapped.
                    commentInfo.setParentId(commentSnippet.defaultLanguage);
                    commentInfo.setType(CommentAdapter.REPLY_ITEM);
                    commentInfo.setExpanded(true);
                    Logger.d("cmmer", "insertReply:" + commentInfo);
                    // The CommentInfo is final and fully filled in before it is posted, so the
                    // callback sees every field already set.
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(commentInfo);
                        }
                    });
                } catch (Exception e) {
                    Logger.d("cmmer", "insertReply error:" + e.getMessage());
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same flow as insertReply, but it calls createLiveStream with the video id. The result is a
     * NORMAL_ITEM with no parent id and expanded left false.
     */
    public static void insertComment(final String videoId, final String text, final CommentCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d("cmmer", "insertComment videoId:" + videoId + " text:" + text);
                    Broadcast comment = YouTubeApi.createLiveStream(videoId, text);
                    if (comment == null) {
                        throw new IOException("insertComment comment is null");
                    }
                    final Broadcast.BroadcastSnippet commentSnippet = comment.snippet;
                    if (commentSnippet == null) {
                        throw new IOException("insertComment commentSnippet is null");
                    }
                    final CommentInfo commentInfo = new CommentInfo();
                    commentInfo.setId(comment.id);
                    commentInfo.setAuthorDisplayName(commentSnippet.channelId);
                    commentInfo.setAuthorProfileImageUrl(commentSnippet.title);
                    Broadcast.BroadcastSnippet.CategoryRef authorSnippet = commentSnippet.category;
                    if (authorSnippet != null && !TextUtils.isEmpty(authorSnippet.id)) {
                        commentInfo.setAuthorChannelId(String.valueOf(authorSnippet.id));
                    }
                    commentInfo.setTextDisplay(commentSnippet.channelTitle);
                    commentInfo.setPublishedAt(commentSnippet.getPublishedAtMillis());
                    commentInfo.setType(CommentAdapter.NORMAL_ITEM);
                    Logger.d("cmmer", "insertComment:" + commentInfo);
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(commentInfo);
                        }
                    });
                } catch (Exception e) {
                    Logger.d("cmmer", "insertComment error:" + e.getMessage());
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Success means deleteBroadcast returned without throwing. The callback gets back the same
     * CommentInfo, so the caller knows which row to remove.
     */
    public static void deleteComment(final CommentInfo commentInfo, final CommentCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d("cmmer", "deleteComment commentInfo.getId():" + commentInfo.getId());
                    YouTubeApi.deleteBroadcast(commentInfo.getId());
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(commentInfo);
                        }
                    });
                } catch (Exception e) {
                    Logger.d("cmmer", "deleteComment error:" + e.getMessage());
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Callback for a comment fetch.
     */
    public interface FetchCallback {
        /**
         * @param comments      the loaded comments
         * @param nextPageToken pagination token for the next page
         */
        void onLoaded(List<CommentInfo> comments, String nextPageToken);

        /**
         * Called when the error response does not contain code 403.
         *
         * @param error error response
         */
        void onError(String error);

        /**
         * Called when the error response contains code 403.
         *
         * @param error error response
         */
        void onAuthError(String error);
    }

    /**
     * Result interface for loadCommentList, called through SuccessNotifier and ErrorNotifier.
     */
    public interface ListErrorCallback {
        void onLoaded(List<CommentInfo> comments);

        void onError(String error);
    }

    /**
     * Shared by the insert and delete calls: onSuccess receives the new comment after an insert
     * and the deleted one after a delete.
     */
    public interface CommentCallback {
        void onSuccess(CommentInfo commentInfo);

        void onFailure();
    }
}
