/*
 * Holds a user's id, name, avatar URL and video count, with a toString that prints all four
 * fields.
 */
package com.dorvito.screen.recorder.main.videos.feed;

public class UserInfo {
    public int id;
    public String name;
    public String avatarUrl;
    public int videoCount;

    @Override
    public String toString() {
        return "id:" + id + " name:" + name + " avatarUrl:" + avatarUrl + " videoCount:" + videoCount;
    }
}
