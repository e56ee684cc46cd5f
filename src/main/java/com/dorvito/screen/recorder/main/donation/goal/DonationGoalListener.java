/*
 * Turns each goal update into analytics reports. Type 0 reports a donation success and whether the
 * viewer-side donation display is on. Type 1 reports a subscription success. Any other type
 * reports nothing.
 */
package com.dorvito.screen.recorder.main.donation.goal;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle.LiveOptionsLimited;

public class DonationGoalListener implements GoalInfoListener {
    /**
     * Called when {@link GoalInfo} changed.
     *
     * @param info {@link GoalInfo}
     */
    @Override
    public void onGoalInfoChanged(GoalInfo info) {
        if (info.getType() == 0) {
            LiveReport.reportBroadcasterRecSuccess("donation");
            // "suc" or "close" depends only on the third option of LiveOptionsLimited, read from
            // the application context on each call.
            if (LiveOptionsLimited.getOptions(DuRecorderApplication.getAppContext()).isThirdOptionSet()) {
                LiveReport.reportViewerShowDonation("suc");
            } else {
                LiveReport.reportViewerShowDonation("close");
            }
        } else if (info.getType() == 1) {
            LiveReport.reportBroadcasterRecSuccess("subscription");
        }
    }
}
