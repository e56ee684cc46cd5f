/*
 * Holds the state of one Facebook live on top of StreamInfo: where it is posted (a profile, or a
 * page held as the group), its title, and the ids the request flow fills in. getGraphPath chooses
 * the target: the group first, then the profile, then /me.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.common.pausebitmap.StreamInfo;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;

import java.util.List;

public class FacebookLiveSession extends StreamInfo{

    private FacebookProfile profile;
    private FacebookPage group;
    private List<FacebookPage> groups;

    /**
     * Set from the share url. If it is still empty when the thumbnail is due, it is looked up by
     * liveId.
     */
    protected String videoId;
    private String liveId;
    private boolean live;
    private String title;

    /**
     * Example: a usable group with id "123" returns "123" even when a profile is also set. With
     * neither usable, the result is "/me". Group and profile ids are returned without a leading
     * slash.
     */
    public String getGraphPath() {
        if (hasGroup()) {
            return group.id;
        } else if (hasProfile()) {
            return profile.profileId;
        }
        return "/me";
    }

    public boolean isAnonymous() {
        return !hasProfile() && !hasGroup();
    }

    public boolean hasProfile() {
        return profile != null && !TextUtils.isEmpty(profile.profileId);
    }

    public boolean hasGroup() {
        // A group with an id but an empty name does not count, so getGraphPath then falls back to
        // the profile.
        return group != null && !TextUtils.isEmpty(group.name) && !TextUtils.isEmpty(group.id);
    }

    public FacebookPage getGroup() {
        return group;
    }

    public void setGroup(FacebookPage group) {
        this.group = group;
    }

    public FacebookProfile getProfile() {
        return profile;
    }

    public void setProfile(FacebookProfile profile) {
        this.profile = profile;
    }

    public void setGroups(List<FacebookPage> groups) {
        this.groups = groups;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    /** The title the user entered for the live. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
