/*
 * Runnable that passes an IOException's message to the ListTask's onError callback when run. The
 * message may be null if the exception was created without one.
 */
package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import java.io.IOException;

class ErrorNotifier implements Runnable {
    final ListTask listTask;
    final IOException error;

    ErrorNotifier(ListTask listTask, IOException error) {
        this.listTask = listTask;
        this.error = error;
    }

    public void run() {
        listTask.callback.onError(error.getMessage());
    }
}
