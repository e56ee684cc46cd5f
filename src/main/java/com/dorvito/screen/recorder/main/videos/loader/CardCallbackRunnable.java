/*
 * Wraps a load callback in a Runnable so that posting it to the UI thread reports a missing
 * storage permission through onPermissionDenied.
 */
package com.dorvito.screen.recorder.main.videos.loader;

final class CardCallbackRunnable implements Runnable {

    private final CardLoader.LoadCallback callback;


    private CardCallbackRunnable(CardLoader.LoadCallback callback) {
        this.callback = callback;
    }

    static Runnable ofCallback(CardLoader.LoadCallback callback) {
        return new CardCallbackRunnable(callback);
    }


    @Override
    public void run() {
        callback.onPermissionDenied();
    }

}
