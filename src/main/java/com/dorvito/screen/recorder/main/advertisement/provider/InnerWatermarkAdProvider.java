/*
 * Serves the watermark-removal promotion by launching a full-screen activity instead of supplying
 * a view, so the view hooks are empty and getAdView returns null. startLoad opens the activity
 * with this provider as its close listener, reports the show with the network MCC, and immediately
 * notifies a click. When the activity is destroyed, onClosed turns its two flags into AdFlags and
 * hands them to notifyStatus.
 */
package com.dorvito.screen.recorder.main.advertisement.provider;

import android.content.Context;
import android.view.View;

import com.dorvito.capturefree.recorder.base.appops.CountryUtil;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.advertisement.AdMediator;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.advertisement.view.InnerWatermarkRemoveAdActivity;
import com.dorvito.screen.recorder.main.settings.adreport.WatermarkAdReporter;
import com.dorvito.screen.recorder.utils.Logger;

public class InnerWatermarkAdProvider extends AdProvider implements InnerWatermarkRemoveAdActivity.AdCloseListener {

    private static final String TAG = "InnerWatermarkRemoveAdProvider";

    protected InnerWatermarkAdProvider(Context context, AdType type, AdPlacement placement) {
        super(context, type, placement);
        initAd();
    }

    private void initAd() {
        Logger.log(TAG, "initAd()");
    }

    @Override
    protected void createView() {

    }

    @Override
    protected void startLoad() {
        Logger.log(TAG, "fetchAd");
        // Passes the application context, so the activity's own NEW_TASK flag is what lets it
        // start; the activity holds this provider as its static listener until its onDestroy
        // clears it.
        InnerWatermarkRemoveAdActivity.open(DuRecorderApplication.getAppContext(), this);
        WatermarkAdReporter.reportSelfWatermarkAdShown(CountryUtil.getNetworkMcc(DuRecorderApplication.getAppContext().getApplicationContext()));
        notifyClicked();
    }

    @Override
    protected void releaseAd() {

    }

    @Override
    protected void bindView(View parent) {

    }

    @Override
    public View getAdView() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void onClosed(boolean loaded, boolean shown) {
        // The activity passes whether its countdown finished as loaded and whether its image was
        // clicked as shown.
        AdMediator.AdFlags result = new AdMediator.AdFlags();
        result.setLoaded(loaded);
        result.setShown(shown);
        notifyStatus(result);
    }
}
