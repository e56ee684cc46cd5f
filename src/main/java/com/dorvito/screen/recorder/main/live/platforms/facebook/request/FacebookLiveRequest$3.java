package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.utils.Logger;

class FacebookLiveRequest$3 implements FacebookUtils.ActionCallback {
    final FacebookLiveRequest outer;

    FacebookLiveRequest$3(FacebookLiveRequest request) {
        outer = request;
    }

    @Override
    public void onAction() {
        outer.obtainLiveThumbnail();
        outer.scheduleShareUrl();
        if (outer.listener != null) {
            outer.listener.onSuccess();
        }
    }

    @Override
    public void onAccessTokenInvalid() {
        if (outer.listener != null) {
            Logger.log("Fblrequest", "callback...onAccessTokenInvalid");
            outer.listener.onNeedLogin();
        }
    }
}
