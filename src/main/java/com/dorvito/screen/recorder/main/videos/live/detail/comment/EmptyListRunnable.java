package com.dorvito.screen.recorder.main.videos.live.detail.comment;

import java.util.List;

/**
 * Runnable with package-visible FetchTask and list fields that its constructor leaves null.
 */
class EmptyListRunnable implements Runnable {
    FetchTask fetchTask;
    List comments;

    EmptyListRunnable() {
    }

    public void run() {
    }
}
