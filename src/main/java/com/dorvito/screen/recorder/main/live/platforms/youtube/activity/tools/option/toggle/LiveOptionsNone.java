/*
 * Implements the option toggles with one preference each, using the counterparts that the limited
 * variant leaves out: live notification, rank-to-anchor, subscription overlay and donation
 * overlay. The getters return the single stored value and are offset as in the sibling classes, so
 * isThirdOptionSet, isFourthOptionSet and isAnyOptionSet read what the second, third and fourth
 * setters write. Reading rank-to-anchor or the donation overlay also needs a non-empty
 * getPeaValue(). One shared instance is built on the first getOptions call and returns false from
 * isEnabledByDefault.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.multicast.MultiCastSettings;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveOptionsNone extends LiveToolsPrefs implements LiveOptions {
    private static LiveOptionsNone instance;

    /**
     * The check outside the lock skips locking once the instance exists, and the check inside it
     * keeps concurrent first calls from building two objects.
     */
    public static LiveOptionsNone getOptions(Context context) {
        if (instance == null) {
            synchronized (LiveOptionsNone.class) {
                if (instance == null)
                    instance = new LiveOptionsNone(context);
            }
        }
        return instance;
    }

    private LiveOptionsNone(Context context) {
        super(context);
    }

    @Override
    public void setFirstOption(boolean enable) {
        setLiveNotiEnabled(enable);
    }

    @Override
    public boolean isFirstOptionSet() {
        return isLiveNotiEnabled();
    }

    @Override
    public void setSecondOption(boolean enable) {
        setShowRankToAnchor(enable);
    }

    @Override
    public boolean isThirdOptionSet() {
        return hasChannelId() && isShowRankToAnchor();
    }

    @Override
    public void setThirdOption(boolean enable) {
        setSubscriptionOverScreen(enable);
    }

    @Override
    public boolean isFourthOptionSet() {
        return isSubscriptionOverScreen();
    }

    @Override
    public void setFourthOption(boolean enable) {
        setDonationOverScreen(enable);
    }

    @Override
    public boolean isAnyOptionSet() {
        // An empty getPeaValue() makes this false even when the donation overlay preference is on.
        return hasChannelId() && isDonationOverScreen();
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
        return false;
    }
}
