/*
 * Carries the video id and ListErrorCallback of one list request; SuccessNotifier and
 * ErrorNotifier reach the callback through it.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

class ListTask implements Runnable {
    final String videoId;
    final CommentOperations.ListErrorCallback callback;

    ListTask(String videoId, CommentOperations.ListErrorCallback callback) {
        this.videoId = videoId;
        this.callback = callback;
    }

    @Override
    public void run() {
    }
}
