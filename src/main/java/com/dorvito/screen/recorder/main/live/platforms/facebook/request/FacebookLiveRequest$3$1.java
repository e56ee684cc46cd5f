package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;

/**
 * Same mapping as the video id error handler, without error codes: cancel is a timeout, and done
 * needs login.
 */
class FacebookLiveRequest$3$1 extends FbErrorHandler.EmptyFbCallback {
    final FacebookLiveRequest$3 parent;

    FacebookLiveRequest$3$1(FacebookLiveRequest$3 callback) {
        super();
        parent = callback;
    }

    @Override
    public void onCancel() {
        parent.outer.listener.onTimeout();
    }

    @Override
    public void onDone() {
        parent.outer.listener.onNeedLogin();
    }

    @Override
    public void onException(Exception e) {
        parent.outer.listener.onError(e);
    }
}
