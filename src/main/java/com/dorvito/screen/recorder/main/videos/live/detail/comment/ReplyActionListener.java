/*
 * Decides what a tap on a comment row does. It ignores the tap once the adapter is detached, and
 * it may go through login first. It then makes sure the current channel id is known before opening
 * the adapter's options dialog. Delete is offered only when the comment's author channel id equals
 * that channel id.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;

class ReplyActionListener implements CommentAdapter.CommentClickListener {
    final CommentAdapter adapter;

    ReplyActionListener(CommentAdapter commentAdapter) {
        this.adapter = commentAdapter;
    }

    @Override
    public void onCommentClick(CommentInfo comment) {
        if (adapter.detached) {
            return;
        }
        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(adapter.context);
        if (!loginManager.isLoggedOut()) {
            loginManager.login(new LoginCheckCallback(this, comment));
        } else {
            replyTo(comment);
        }
    }

    final void replyTo(CommentInfo comment) {
        String channelId = YouTubeLiveSettings
                .getInstance(adapter.context)
                .getLiveChatId();
        // An empty stored id starts a channel fetch that ends in showOptionsDialog through
        // YoutubeReplyCallback; otherwise the dialog opens at once.
        if (TextUtils.isEmpty(channelId)) {
            fetchChannelThenReply(comment);
        } else {
            adapter.showOptionsDialog(comment, matchesId(comment.getAuthorChannelId(), channelId));
        }
    }

    private void fetchChannelThenReply(CommentInfo comment) {
        // Every YoutubeReplyCallback branch calls onLoadFinished, so each onLoadStart here is
        // matched by one onLoadFinished.
        adapter.listener.onLoadStart();
        LiveAuthManager.fetchChannel(new YoutubeReplyCallback(this, comment));
    }

    /**
     * The explicit null checks matter because TextUtils.equals(null, null) is true. A comment with
     * no author channel id, checked against a null channel, still returns false and gets no delete
     * button.
     */
    final boolean matchesId(String commentAuthorId, String currentChannelId) {
        return commentAuthorId != null && currentChannelId != null && TextUtils.equals(commentAuthorId, currentChannelId);
    }
}
