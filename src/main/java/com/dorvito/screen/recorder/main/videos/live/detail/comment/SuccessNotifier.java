/*
 * Runnable that passes a loaded comment list to the ListTask's onLoaded callback when run.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import java.util.List;

class SuccessNotifier implements Runnable {
    final ListTask listTask;
    final List comments;

    SuccessNotifier(ListTask listTask, List comments) {
        this.listTask = listTask;
        this.comments = comments;
    }

    public void run() {
        listTask.callback.onLoaded(comments);
    }
}
