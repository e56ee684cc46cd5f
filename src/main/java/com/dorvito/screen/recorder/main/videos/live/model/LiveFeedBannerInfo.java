/*
 * Plain data for one feed banner: its name, image url, jump target and an optional app whose
 * install is recorded on click, with a readable toString.
 */
package com.dorvito.screen.recorder.main.videos.live.model;

public class LiveFeedBannerInfo {
    public String name;
    public String thumbUrl;
    public String jumpUrl;
    public String installApp;

    @Override
    public String toString() {
        return "LiveFeedBannerInfo[name:" + name +
                ", thumbUrl:" + thumbUrl +
                ", jumpUrl:" + jumpUrl +
                ", installApp:" + installApp +
                "]";
    }
}
