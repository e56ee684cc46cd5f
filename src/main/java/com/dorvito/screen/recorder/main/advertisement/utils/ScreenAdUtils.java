/*
 * Provides static helpers that drive ad display for a placement through its registered AdMediator.
 * showAd only prefetches, and only when AdNoop reports an ad loaded. showAdForCase installs a
 * callback and then asks the mediator to show. Callback events are forwarded to one static
 * AdStateListener, set through setListener, which every call shares and which is read at the
 * moment each event fires.
 */
package com.dorvito.screen.recorder.main.advertisement.utils;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.advertisement.AdMediator;
import com.dorvito.screen.recorder.main.advertisement.AdMediatorRegistry;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.advertisement.AdReporter;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.utils.Logger;

public class ScreenAdUtils {

    private static final String TAG = "ScreenAdUtils";
    public static void showAd(AdPlacement adPlacement) {
        // When no ad is loaded, the call does nothing beyond logging.
        if (AdNoop.isAdLoaded()) {
            AdMediator adMediator = AdMediatorRegistry.getAdMediator(DuRecorderApplication.getAppContext(), adPlacement);
            adMediator.preFetch();
        } else {
            Logger.log(TAG, "ScreenAD beyond times");
        }
    }

    public static void showAdForCase (AdPlacement adPlacement, final String casename) {
        AdMediator adMediator = AdMediatorRegistry.getAdMediator(DuRecorderApplication.getAppContext(), adPlacement);
        // init comes before showAd below so the callback is in place before any event can fire;
        // the first two arguments are passed as null.
        adMediator.init(null, null, new AdMediator.AdMediatorCallback() {
            @Override
            public void onAdFilled(AdMediator.AdResult result) {
                Logger.log(TAG, "AdEventListener.onAdFilled()");
            }

            @Override
            public boolean onProviderFailed(AdType type, int error) {
                Logger.log(TAG, "AdEventListener.onAdProviderFailed()" + type + " : " + error);
                // Returns true for every provider failure, whatever the type or error code.
                return true;
            }

            @Override
            public void onAdFailed(int errorCode) {
                Logger.log(TAG, "AdEventListener.onAdFailed()");
                // The listener is read when the event arrives, so a later setListener call
                // redirects events of an ad already in progress, and a null listener just drops
                // them.
                if (listener != null) listener.onAdFailed();
            }

            @Override
            public void onAdPlayed(AdMediator.AdFlags flags) {
                Logger.log(TAG, "AdEventListener.onAdPlayed()");
                if (listener != null) listener.onAdPlayed();
            }

            @Override
            public void onAdStarted() {
                Logger.log(TAG, "AdEventListener.onAdStarted()");
                if (listener != null) listener.onAdStarted();
                // Clears AdNoop's cache as soon as the ad starts, before the source is reported.
                AdNoop.clearAdCache();

                String from = null;
                // Maps the case name, ignoring case: _case_main gives watch_video_end and
                // _case_back gives watch_video_back, while null, empty or any other name leaves
                // from as null.
                if (!TextUtils.isEmpty(casename) && casename.equalsIgnoreCase("_case_main")) {
                    from = "watch_video_end";
                } else if (!TextUtils.isEmpty(casename) && casename.equalsIgnoreCase("_case_back")) {
                    from = "watch_video_back";
                }

                AdReporter.reportAdShowFromSource(adPlacement.getKey(), from);
            }
        });
        adMediator.showAd(true);
    }


    public interface AdStateListener {
        void onAdStarted ();
        void onAdFailed ();
        void onAdPlayed ();
    }

    /**
     * One listener for the whole process; setting a new one replaces the old one, and setting null
     * turns forwarding off.
     */
    private static AdStateListener listener;

    public static void setListener (AdStateListener l) {
       listener = l;
    }
}
