/*
 * Meets the same option contract as the all-variant, but each setter writes only one preference
 * (ritu, rank-to-user, sub goal, donation goal) and each getter reads back that single value. As
 * in the sibling classes, isThirdOptionSet reports what setSecondOption wrote, isFourthOptionSet
 * what setThirdOption wrote and isAnyOptionSet what setFourthOption wrote. The rank and donation
 * reads are gated on a non-empty getPeaValue(). Of the three variants here, only this one returns
 * true from isEnabledByDefault.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveOptionsLimited extends LiveToolsPrefs implements LiveOptions {
    private static LiveOptionsLimited instance;

    /**
     * Creates the single instance lazily under the class lock; the Context passed on any later
     * call is ignored.
     */
    public static LiveOptionsLimited getOptions(Context context) {
        if (instance == null) {
            synchronized (LiveOptionsLimited.class) {
                if (instance == null)
                    instance = new LiveOptionsLimited(context);
            }
        }
        return instance;
    }

    private LiveOptionsLimited(Context context) {
        super(context);
    }

    @Override
    public void setFirstOption(boolean enable) {
        setRituEnabled(enable);
    }

    @Override
    public boolean isFirstOptionSet() {
        return isRituEnabled();
    }

    @Override
    public void setSecondOption(boolean enable) {
        setShowRankToUser(enable);
    }

    @Override
    public boolean isThirdOptionSet() {
        // Stays false while getPeaValue() is null or empty, even when isShowRankToUser() is true.
        return hasChannelId() && isShowRankToUser();
    }

    @Override
    public void setThirdOption(boolean enable) {
        setSubGoalEnabled(enable);
    }

    @Override
    public boolean isFourthOptionSet() {
        return isSubGoalEnabled();
    }

    @Override
    public void setFourthOption(boolean enable) {
        setDonationGoalEnabled(enable);
    }

    @Override
    public boolean isAnyOptionSet() {
        return hasChannelId() && isDonationGoalEnabled();
    }

    @Override
    public boolean checkAccount(boolean isAnchor) {
        if (isAnchor)
            return MultiCastSettings.getInstance(DuRecorderApplication.getAppContext()).isNotifyLiveStart();
        return YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).isLiveNotifyLink();
    }

    private boolean hasChannelId() {
        return !TextUtils.isEmpty(getPeaValue());
    }

    @Override
    public boolean isEnabledByDefault() {
        return true;
    }
}
