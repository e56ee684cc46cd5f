/*
 * Plain data holder whose public fields callers fill directly.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.model;

import java.util.List;

/**
 * A Facebook page the user manages, as a live target: the Graph "accounts" entry with the page's
 * own access token.
 */
public class FacebookPage {

    public String id;
    public String name;
    public String avatarUrl;
    public String accessToken;
    public String category;
    /**
     * Page permission names; left null until a caller sets it.
     */
    public List<String> perms;

    @Override
    public String toString() {
        // Debug text only; the access token is left out.
        return "mId = " + id + " \n " +
                "mName = " + name + " \n " +
                "mAvatarUrl = " + avatarUrl + " \n " +
                "mCategory = " + category + " \n ";
    }
}
