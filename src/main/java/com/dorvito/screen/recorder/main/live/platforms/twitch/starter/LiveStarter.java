/*
 * Starts a Twitch live session through a LiveRequester and relays its four outcomes to a
 * StartCallback. On each failure outcome the caller is told first, then a twitch_live_start_fail
 * event is reported with a short reason. When the requester says login is needed, the current
 * Twitch session is logged out and a fresh login begins. A completed login reopens the create-live
 * screen, and a failed one clears the selected live platform.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.starter;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.account.twitch.TwitchLoginManager;
import com.dorvito.screen.recorder.main.live.common.LiveController;
import com.dorvito.screen.recorder.main.live.common.analytics.account.ResultListener;
import com.dorvito.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveParams;
import com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig.LiveRequester;
import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.utils.Logger;

public class LiveStarter {
    private LiveParams liveParams;
    private LiveRequester liveRequester;

    public LiveStarter(LiveParams liveParams) {
        this.liveParams = liveParams;
    }

    public void startLive(final StartCallback callback) {
        // The requester is made on the first start and then reused, so later startLive calls run
        // against the same LiveParams. Calling cancelLive before any start does nothing.
        if (liveRequester == null) {
            liveRequester = new LiveRequester(liveParams);
        }
        liveRequester.start(new LiveRequester.LiveCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onTimeout() {
                Logger.log("twistm", "Live start live TimeOut");
                callback.onTimeout();
                showError("onTimeout");
            }

            @Override
            public void onFailure(Exception error) {
                Logger.log("twistm", "failed to start live");
                callback.onFailure(error);
                // A null error is reported with an empty message instead of being dereferenced.
                showError("onLiveStartFailed:" + (error != null ? error.getMessage() : ""));
            }

            @Override
            public void onNeedLogin() {
                Logger.log("twistm", "onNeedLogin");
                callback.onNeedLogin();
                // The current session is dropped before a fresh login is started.
                TwitchLoginManager.getInstance().logout(false);
                TwitchLoginManager.getInstance().login(new ResultListener() {
                    @Override
                    public void onComplete() {
                        TwitchCreateLiveActivity.start(DuRecorderApplication.getAppContext());
                    }

                    @Override
                    public void onFailure(int errMsg, String msg) {
                        // If login fails, the platform selection is reset to UNSELECTED.
                        LiveController.setSelectedPlatform(LiveController.PlatformType.UNSELECTED);
                    }
                });
                showError("onNeedLogin");
            }
        });
    }

    public void cancelLive() {
        if (liveRequester != null) {
            liveRequester.cancel();
        }
    }

    private void showError(String errorMsg) {
        ReportEvents.reportFail("twitch_live_start_fail", errorMsg);
    }

    public interface StartCallback {
        void onSuccess();

        void onTimeout();

        void onFailure(Exception error);

        void onNeedLogin();
    }
}
