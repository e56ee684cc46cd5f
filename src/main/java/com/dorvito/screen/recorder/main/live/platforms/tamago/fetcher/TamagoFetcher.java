/*
 * Starts a Tamago live session by running a LiveUrlFetcher over the given TamagoParams and passing
 * its four outcomes to the caller's Callback. The inner fetcher is created on the first fetch and
 * reused after that. Every outcome except success is also logged as a start-failure event. A
 * login-required outcome also logs the account out and starts a new login flow.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.fetcher;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.tamago.TamagoAccountManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.TamagoCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.tamago.activity.TamagoLiveEvents;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.LiveUrlFetcher;
import com.dorvito.screen.recorder.main.live.platforms.tamago.request.TamagoParams;
import com.dorvito.screen.recorder.utils.Logger;

public class TamagoFetcher {

    private TamagoParams params;
    private LiveUrlFetcher liveRequest;

    public TamagoFetcher(TamagoParams params) {
        this.params = params;
    }

    public void fetch(final Callback callback) {
        // The fetcher is created lazily and kept, so later fetch calls reuse it with the same
        // params. Calling cancel before any fetch does nothing.
        if (liveRequest == null) {
            liveRequest = new LiveUrlFetcher(params);
        }
        liveRequest.start(new LiveUrlFetcher.Callback() {
            @Override
            public void onSuccess() {
                Logger.log("TamagoFetcher", "onLiveStartSuccess...");
                callback.onSuccess();
            }

            @Override
            public void onNeedLogin() {
                Logger.log("TamagoFetcher", "onNeedLogin...");
                // The caller is told first, so its handler runs before the logout and the new
                // login flow start.
                callback.onNeedLogin();
                TamagoAccountManager.getInstance().logout(false);
                TamagoAccountManager.getInstance().login(new ResultListener() {
                    @Override
                    public void onComplete() {
                        // After a successful re-login, the live setup screen is opened again from
                        // the application context, not from any activity of the caller.
                        TamagoCreateLiveActivity.start(DuRecorderApplication.getAppContext());

                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        // A failed login resets the platform choice to unselected.
                        LiveController.selectPlatform(LiveController.PlatformType.UNSELECTED);
                    }
                });
                reportEvent("onNeedLogin");

            }

            @Override
            public void onTimeout() {
                Logger.log("TamagoFetcher", "Live start live TimeOut");
                callback.onTimeout();
                reportEvent("onTimeout");

            }

            @Override
            public void onFailure(Exception e) {
                Logger.log("TamagoFetcher", "failed to start live");
                callback.onFailure(e);
                // A null exception reports only the prefix. An exception whose message is null
                // reports the text null after the colon.
                reportEvent("onLiveStartFailed:" + ((e != null) ? e.getMessage() : ""));
            }
        });
    }

    public void cancel() {
        if (liveRequest != null) {
            liveRequest.cancel();
        }
    }


    private void reportEvent(String failedReason) {
        // Removes all whitespace before logging, e.g. onLiveStartFailed:Read timed out becomes
        // onLiveStartFailed:Readtimedout.
        TamagoLiveEvents.logStartLiveFail(failedReason.replaceAll("\\s*",""));
    }


    public interface Callback {
        void onSuccess();

        void onFailure(Exception e);

        void onNeedLogin();

        void onTimeout();
    }
}
