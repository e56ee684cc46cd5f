package com.dorvito.screen.recorder;

import com.ipl.iplclient.core.IplReportClient;
import com.ipl.iplclient.model.InstallInfo;
import com.dorvito.screen.recorder.a.AppPreferences;

/**
 * Handles the install-info result. It stores the deep link, referrer and time, then starts the
 * install report.
 */
class DuRecorderApplication$2 implements IplReportClient.Callback<InstallInfo> {
    final DuRecorderApplication application;

    DuRecorderApplication$2(DuRecorderApplication application) {
        this.application = application;
    }

    @Override
    public void onResult(InstallInfo info) {
        // A null deep link is stored as "". The referrer is stored exactly as given.
        AppPreferences.getInstance(this.application.getApplicationContext()).setDeepLinkString(info.getDeepLink() == null ? "" : info.getDeepLink());
        AppPreferences.getInstance(this.application.getApplicationContext()).setReferrer(info.getReferrer());
        AppPreferences.getInstance(this.application.getApplicationContext()).markDeepLinkTime();
        // Called after the referrer is stored, so a non-empty referrer skips the 67 s delay in
        // reportInstallInfo.
        this.application.reportInstallInfo(this.application.getApplicationContext());
    }
}
