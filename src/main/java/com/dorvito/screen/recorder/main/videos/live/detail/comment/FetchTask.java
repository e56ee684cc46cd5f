/*
 * Carries the video id, page token and FetchCallback of one fetch request. ReplyListNotifier and
 * ResponseDispatcher reach the callback through its package-visible fields.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

class FetchTask implements Runnable {
    final String videoId;
    final String nextPageToken;
    final CommentOperations.FetchCallback callback;

    FetchTask(String videoId, String nextPageToken, CommentOperations.FetchCallback callback) {
        this.videoId = videoId;
        this.nextPageToken = nextPageToken;
        this.callback = callback;
    }

    @Override
    public void run() {
    }
}
