/* Stand-in for the Facebook login SDK (a sign-in service, not rebuilt). */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook login SDK's Profile (the SDK is a sign-in service and is not
 * rebuilt): the signed-in user's name. Setting the current profile tells every ProfileTracker.
 */
public final class Profile {
    private static Profile currentProfile;
    static final List<ProfileTracker> TRACKERS = new ArrayList<>();

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        List<ProfileTracker> trackers;
        synchronized (Profile.class) {
            old = currentProfile;
            currentProfile = profile;
            trackers = new ArrayList<>(TRACKERS);
        }
        // Trackers are called directly on this thread; the SDK notifies them through a local
        // broadcast.
        for (ProfileTracker tracker : trackers) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }
}
