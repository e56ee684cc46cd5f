/*
 * Listens for Facebook profile changes while FacebookLoginActivity is alive and saves the new
 * profile's display name to AppPreferences. The activity creates the tracker in onCreate and stops
 * it in onDestroy.
 */
package com.dorvito.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.Logger;

class FacebookProfileTracker extends ProfileTracker {
    final FacebookLoginActivity activity;

    FacebookProfileTracker(FacebookLoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
        Profile p = currentProfile;
        // A null profile, as after a logout, leaves the stored name unchanged; an empty name is
        // skipped the same way.
        if (p == null)
            return;
        String accountName = p.getName();
        Logger.info("fba", "name = " + accountName);
        if (!TextUtils.isEmpty(accountName)) {
            AppPreferences.getInstance(this.activity.getApplicationContext()).setFacebookAccountName(accountName);
        }
    }
}
