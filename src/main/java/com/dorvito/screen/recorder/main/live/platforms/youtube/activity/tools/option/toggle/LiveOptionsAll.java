/*
 * Maps the four option toggles onto pairs of preferences inherited from LiveToolsPrefs, so each
 * setter writes both preferences of its pair and each getter returns true when either one is on.
 * The getters are offset from the setters: isThirdOptionSet reads the rank pair written by
 * setSecondOption, isFourthOptionSet reads the subscription pair from setThirdOption, and
 * isAnyOptionSet reads the donation pair from setFourthOption. The rank and donation reads also
 * need a non-empty getPeaValue(). One process-wide instance is handed out through getOptions.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveOptionsAll extends LiveToolsPrefs implements LiveOptions {
    private static LiveOptionsAll instance;


    /**
     * Only the call that creates the instance uses its Context; later calls return the existing
     * object and ignore their argument. The second null check inside the lock stops two first
     * callers that race from each building an object.
     */
    public static LiveOptionsAll getOptions(Context context) {
        if (instance == null) {
            synchronized (LiveOptionsAll.class) {
                if (instance == null)
                    instance = new LiveOptionsAll(context);
            }
        }
        return instance;
    }

    private LiveOptionsAll(Context context) {
        super(context);
    }

    @Override
    public void setFirstOption(boolean enable) {
        setLiveNotiEnabled(enable);
        setRituEnabled(enable);
    }

    @Override
    public boolean isFirstOptionSet() {
        return isLiveNotiEnabled() || isRituEnabled();
    }

    @Override
    public void setSecondOption(boolean enable) {
        setShowRankToAnchor(enable);
        setShowRankToUser(enable);
    }

    @Override
    public boolean isThirdOptionSet() {
        return hasChannelId() && (isShowRankToAnchor() || isShowRankToUser());
    }

    @Override
    public void setThirdOption(boolean enable) {
        setSubscriptionOverScreen(enable);
        setSubGoalEnabled(enable);
    }

    @Override
    public boolean isFourthOptionSet() {
        return isSubscriptionOverScreen() || isSubGoalEnabled();
    }

    @Override
    public void setFourthOption(boolean enable) {
        setDonationOverScreen(enable);
        setDonationGoalEnabled(enable);
    }

    @Override
    public boolean isAnyOptionSet() {
        return hasChannelId() && (isDonationOverScreen() || isDonationGoalEnabled());
    }

    @Override
    public boolean checkAccount(boolean isAnchor) {
        if (isAnchor)
            return MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isNotifyLiveStart();
        return YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveNotifyLink();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one makes the rank and donation
     * getters return false whatever their preferences hold.
     */
    private boolean hasChannelId() {
        return !TextUtils.isEmpty(getPeaValue());
    }

    @Override
    @Deprecated
    public boolean isEnabledByDefault() {
        return false;
    }
}
