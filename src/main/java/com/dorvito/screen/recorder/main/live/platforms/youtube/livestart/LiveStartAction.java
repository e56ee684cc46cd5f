/*
 * Wraps a LiveStartListener in a Runnable that calls onLiveStarted when run, so the controller can
 * defer that call; instances come only from create.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.livestart;

final class LiveStartAction implements Runnable {
    private final LiveStartController.LiveStartListener listener;

    private LiveStartAction(LiveStartController.LiveStartListener listener) {
        this.listener = listener;
    }

    static Runnable create(LiveStartController.LiveStartListener listener) {
        return new LiveStartAction(listener);
    }

    @Override
    public void run() {
        listener.onLiveStarted();
    }
}
