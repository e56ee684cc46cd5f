/*
 * Holds a user's id, display name, avatar URL and profile URL, with a toString that prints all
 * four for logging.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.model;

public class UserInfo {
    public String id;
    public String displayName;
    public String avatarUrl;
    public String url;

    /**
     * The parameter names do not match the fields: url fills avatarUrl and path fills url.
     */
    public UserInfo(String id, String name, String url, String path) {
        this.id = id;
        this.displayName = name;
        this.avatarUrl = url;
        this.url = path;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "mId='" + id + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mAvatarUrl='" + avatarUrl + '\'' +
                ", mUrl='" + url + '\'' +
                '}';
    }
}
