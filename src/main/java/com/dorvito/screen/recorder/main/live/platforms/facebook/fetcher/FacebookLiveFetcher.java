/*
 * Starts a Facebook live for one session and turns the request's outcomes into FetcherCallback
 * calls, with extra steps on failure. The first startLive creates a FacebookLiveRequest, and later
 * calls reuse it. Each call installs a new listener bound to that call's callback and then starts
 * the request. Every failure outcome also sends a facebook_live_start_fail report. A login-needed
 * outcome also starts a Facebook login: success opens the create-live screen, and failure resets
 * the selected platform.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.fetcher;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveRequest;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.ui.ToastUtils;
import com.dorvito.screen.recorder.utils.Logger;

public class FacebookLiveFetcher {

    /**
     * Shared with the request, which writes live ids and urls into it as the start proceeds.
     */
    private FacebookLiveSession session;

    public FacebookLiveFetcher(FacebookLiveSession session) {
        this.session = session;
    }

    private FacebookLiveRequest liveRequest;

    public void startLive(final FetcherCallback callback) {
        // The request is created only once, so a second startLive reuses the same request and
        // session. The listener is replaced on each call, so only the latest callback hears
        // results.
        if (liveRequest == null) {
            liveRequest = new FacebookLiveRequest(session);
        }
        liveRequest.setListener(new FacebookLiveRequest.Listener() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onNeedLogin() {
                Logger.log("FacebookFetcher", "onNeedLogin");
                // The caller hears about the login need before setLoginEnabled(false) is called
                // and the login flow begins.
                callback.onNeedLogin();
                FacebookLoginManager.getInstance().setLoginEnabled(false);
                FacebookLoginManager.getInstance().login(new ResultListener() {
                    @Override
                    public void onComplete() {
                        // On login success the create-live screen is opened from the application
                        // context, not from an activity.
                        FacebookCreateLiveActivity.start(DuRecorderApplication.getAppContext());
                    }

                    @Override
                    public void onFailure(int errorCode, String reason) {
                        // Every login failure resets the selected platform, but only error code
                        // 103 also shows a toast.
                        LiveController.setSelectedPlatform(LiveController.PlatformType.UNSELECTED);
                        if (errorCode == 103) {
                            ToastUtils.showLong("Facebook not open");
                        }

                    }
                });
                reportFailure("onNeedLogin");
            }

            @Override
            public void onTimeout() {
                Logger.log("FacebookFetcher", "Live start live TimeOut");
                callback.onTimeout();
                reportFailure("onTimeout");
            }

            @Override
            public void onLackLivePermission() {
                callback.onLackLivePermission();
                reportFailure("onLackLivePermission");
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
                // A null exception gives the reason "onLiveStartFailed:" with nothing after the
                // colon. A non-null exception with a null message gives "onLiveStartFailed:null"
                // through string concatenation.
                reportFailure("onLiveStartFailed:" + (e != null ? e.getMessage() : ""));
            }
        });
        liveRequest.start();
    }

    /**
     * Passes the cancel on to the request, which clears its pending calls and detaches the
     * listener. Does nothing if startLive was never called.
     */
    public void cancel() {
        if (liveRequest != null) {
            liveRequest.cancelRequest();
        }
    }

    private void reportFailure(String reason) {
        ReportEvents.reportFail("facebook_live_start_fail", reason);
    }

    public interface FetcherCallback {
        void onSuccess();

        void onError(Exception e);

        void onNeedLogin();

        void onTimeout();

        void onLackLivePermission();
    }
}
