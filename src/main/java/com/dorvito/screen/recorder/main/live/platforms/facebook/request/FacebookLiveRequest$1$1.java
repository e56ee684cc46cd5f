package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Maps errors from the live video id request to listener calls: cancel is a timeout, and done
 * means login is needed.
 */
class FacebookLiveRequest$1$1 extends FbErrorHandler.EmptyFbCallback {
    final FacebookLiveRequest$1 parent;

    FacebookLiveRequest$1$1(FacebookLiveRequest$1 callback) {
        super();
        parent = callback;
    }

    @Override
    public void onCancel() {
        Logger.log("Fblrequest", "FacebookLiveVideoIdRequest : onTimeout");
        parent.outer.listener.onTimeout();
    }

    @Override
    public void onDone() {
        Logger.log("Fblrequest", "FacebookLiveVideoIdRequest : onNeedLogin");
        parent.outer.listener.onNeedLogin();
    }

    @Override
    public void onException(Exception e) {
        Logger.log("Fblrequest", "FacebookLiveVideoIdRequest : onException");
        parent.outer.listener.onError(e);
    }

    @Override
    public void onErrorCode(int code) {
        // 420 asks for login and 2 reports missing live permission; any other code produces no
        // listener call.
        if (code == 420) {
            Logger.log("Fblrequest", "FacebookLiveVideoIdRequest : onAuthError");
            parent.outer.listener.onNeedLogin();
        } else if (code == 2) {
            Logger.log("Fblrequest", "FacebookLiveVideoIdRequest : lack permission");
            parent.outer.listener.onLackLivePermission();
        }
    }
}
