package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

import com.dorvito.screen.recorder.main.live.platforms.facebook.FacebookUtils;
import com.dorvito.screen.recorder.utils.Logger;

/**
 * Receives the created live's id, host url and key, stores them on the session, then asks for the
 * share url.
 */
class FacebookLiveRequest$1 implements FacebookUtils.TripleResultCallback {
    final FacebookLiveRequest outer;

    FacebookLiveRequest$1(FacebookLiveRequest request) {
        outer = request;
    }

    @Override
    public void onTripleResult(String liveVideoId, String sLiveHostUrl, String sLiveSecretKey) {
        Logger.log("Fblrequest", (new StringBuilder("liveVideoId: ")).append(liveVideoId).append("  sLiveHostUrl = ").append(sLiveHostUrl).toString());
        outer.session.setLiveId(liveVideoId);
        // The host url is stored with setName and the key with setUrl.
        outer.session.setName(sLiveHostUrl);
        outer.session.setUrl(sLiveSecretKey);
        outer.requestShareUrl(outer.session);
    }

    @Override
    public void onAccessTokenInvalid() {
        if (outer.listener != null) {
            Logger.log("Fblrequest", "callback...onAccessTokenInvalid");
            outer.listener.onNeedLogin();
        }
    }
}
