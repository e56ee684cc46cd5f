/*
 * Holds a named folder of media items with an id, a cover path, a last-modified time and a rank.
 * Equality and hashing use only bucketId and coverPath. The item list starts empty and can be
 * added to or replaced.
 */
package com.dorvito.screen.recorder.main.picture.picker.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Bucket<T extends MediaItem> implements Ranked {
    private String bucketId;
    private String bucketName;
    private String coverPath;
    private long lastModified;
    private int rank;
    protected List<T> items;

    public Bucket() {
        items = new ArrayList<T>();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Bucket)) {
            return false;
        }

        // Two distinct buckets are equal only when both have non-empty, equal bucketIds and equal
        // coverPaths, so a bucket with no id equals only itself.
        boolean hasBucketId = !TextUtils.isEmpty(bucketId);
        boolean otherHasBucketId = !TextUtils.isEmpty(((Bucket) other).bucketId);
        if (hasBucketId && otherHasBucketId) {
            if (!TextUtils.equals(this.bucketId, ((Bucket) other).bucketId)) {
                return false;
            } else {
                return TextUtils.equals(this.coverPath, ((Bucket) other).coverPath);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal buckets share bucketId and coverPath, so they hash the same.
        // For example, id "7" with cover "a" gives 31 * "7".hashCode() + "a".hashCode(). A bucket
        // without an id hashes by coverPath alone, or to 0 if it has no cover path.
        int result = 0;
        final int prime = 31;
        if (TextUtils.isEmpty(bucketId)) {
            if (!TextUtils.isEmpty(coverPath)) {
                result = coverPath.hashCode();
            }
        } else {
            result = bucketId.hashCode();
            if (!TextUtils.isEmpty(coverPath)) {
                result = prime * result + coverPath.hashCode();
            }
        }
        return result;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Replaces the list that addItem appends to; a null list here makes the next addItem throw.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    public void addItem(T imageItem) {
        items.add(imageItem);
    }

    @Override
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
