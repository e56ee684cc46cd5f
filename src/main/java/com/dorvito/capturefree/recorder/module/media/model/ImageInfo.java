/*
 * Holds one image entry for listing: its path, creation time, folder-derived type and a mutable
 * selection flag. Equality and hashing use the path alone, so two entries for the same file are
 * equal whatever their type or selection. Hash-based collections therefore keep one entry per
 * file.
 */
package com.dorvito.capturefree.recorder.module.media.model;

import java.util.Objects;

public class ImageInfo {

    public enum ImageType {
        /**
         * ImageInfoFactory assigns only ORIGIN, EDIT and GIF; it never sets ALL.
         */
        ALL, ORIGIN, EDIT, GIF;
    }

    private String path;
    private long createTime;
    private ImageType type;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public ImageType getType() {
        return type;
    }

    public void setType(ImageType type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ImageInfo imageInfo = (ImageInfo) o;
        return Objects.equals(path, imageInfo.path);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Objects.hash(path);
    }

    @Override
    public String toString() {
        return "ImageInfo{" +
                "path='" + path + '\'' +
                ", createTime=" + createTime +
                ", type=" + type +
                ", selected=" + selected +
                '}';
    }
}
