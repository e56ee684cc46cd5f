/*
 * Plain holder for a Facebook profile's id, name, avatar url, privacy and enabled flag. The
 * no-argument constructor leaves every field null or false.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.model;

public class FacebookProfile {

    public String profileId;
    public String name;
    public String avatarUrl;
    public String privacy;
    public boolean enabled;

    public FacebookProfile() {
    }

    public FacebookProfile(String id, String name, String avatarUrl) {
        this.profileId = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public String toString() {
        // Prints id, name, avatar url and privacy, each followed by " \n ". The enabled flag is
        // not included.
        return "mId = " + profileId + " \n " +
                "mName = " + name + " \n " +
                "mAvatarUrl = " + avatarUrl + " \n " +
                "mPrivacy = " + privacy + " \n ";
    }

}
