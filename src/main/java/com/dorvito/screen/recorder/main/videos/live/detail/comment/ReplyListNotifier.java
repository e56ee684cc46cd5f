/*
 * Runnable that passes a comment list to the FetchTask's onLoaded callback when run, with a null
 * next-page token.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import java.util.List;

class ReplyListNotifier implements Runnable {
    final FetchTask fetchTask;
    final List comments;

    ReplyListNotifier(FetchTask fetchTask, List comments) {
        this.fetchTask = fetchTask;
        this.comments = comments;
    }

    public void run() {
        fetchTask.callback.onLoaded(comments, null);
    }
}
