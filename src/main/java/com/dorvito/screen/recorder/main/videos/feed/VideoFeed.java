/*
 * Holds one feed video as parsed from a server row, with public fields the parser fills directly.
 * Identity rests on id alone: equals and hashCode both use it, so two instances with the same id
 * count as the same video in lists and hash sets. The fragment's removeAll relies on this to
 * replace a reloaded video rather than list it twice.
 */
package com.dorvito.screen.recorder.main.videos.feed;

public class VideoFeed {
    public int id;
    public int labelId;
    public String author;
    public String name;
    public String videoUrl;
    public String imageUrl;
    public String sourceCreateDate;
    public String updateDate;
    public String createDate;
    public int status;
    public String labelName;
    public String description;
    public int skipSecond;
    public UserInfo userInfo;

    @Override
    public int hashCode() {
        // Returns the id itself, which matches equals, so equal videos share a hash.
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VideoFeed) {
            VideoFeed video = (VideoFeed) obj;
            return video.id == id;
        }
        return false;
    }

    @Override
    public String toString() {
        // A null userInfo prints as an empty value rather than the word null.
        return "id:" + id +
                " labelId:" + labelId +
                " author:" + author +
                " name:" + name +
                " videoUrl:" + videoUrl +
                " imageUrl:" + imageUrl +
                " sourceCreateDate:" + sourceCreateDate +
                " updateDate:" + updateDate +
                " createDate:" + createDate +
                " status:" + status +
                " labelName:" + labelName +
                " desc:" + description +
                " userInfo:" + (userInfo != null ? userInfo : "") +
                " skipSecond:" + skipSecond;
    }
}
