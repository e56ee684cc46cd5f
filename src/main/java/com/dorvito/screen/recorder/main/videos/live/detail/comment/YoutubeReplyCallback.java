/*
 * Finishes the reply flow after the channel fetch that ReplyActionListener starts. Every outcome
 * first calls onLoadFinished and then opens the options dialog for the stored comment.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import com.dorvito.screen.recorder.main.live.platforms.youtube.broadcast.LiveAuthManager;

class YoutubeReplyCallback implements LiveAuthManager.AuthCallback {
    final ReplyActionListener replyListener;
    final CommentInfo comment;

    YoutubeReplyCallback(ReplyActionListener replyActionListener, CommentInfo commentInfo) {
        this.replyListener = replyActionListener;
        this.comment = commentInfo;
    }

    @Override
    public void onChannel(LiveAuthManager.ChannelInfo channelInfo) {
        replyListener.adapter.listener.onLoadFinished();
        // Delete is enabled only if the fetched channel id matches the comment's author channel
        // id.
        replyListener.adapter.showOptionsDialog(this.comment,
                replyListener.matchesId(this.comment.getAuthorChannelId(), channelInfo.getChannelId()));
    }

    public void onAuthRejected() {
        replyListener.adapter.listener.onLoadFinished();
        // A rejection still opens the dialog so the user can reply, but delete stays hidden
        // because no channel id is available to compare.
        replyListener.adapter.showOptionsDialog(this.comment, false);
    }

    public void onError(Exception exception) {
        replyListener.adapter.listener.onLoadFinished();
        // Same as a rejection: any exception from the fetch leaves only the reply option visible.
        replyListener.adapter.showOptionsDialog(comment, false);
    }
}
