/* Stand-in for the Facebook login SDK (a sign-in service, not rebuilt). */
package com.facebook;

/**
 * Stand-in for the Facebook login SDK's ProfileTracker: from construction on it hears each
 * change made through Profile.setCurrentProfile.
 */
public abstract class ProfileTracker {
    public ProfileTracker() {
        synchronized (Profile.class) {
            Profile.TRACKERS.add(this);
        }
    }

    /** Hears no more changes. */
    public void stopTracking() {
        synchronized (Profile.class) {
            Profile.TRACKERS.remove(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
