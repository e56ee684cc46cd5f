/*
 * Holds one promotion video as shown in the paged list: its id, title, type and thumbnail URL,
 * filled in by the repository from the server response.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.model;

public class VideoItem  {
    private long id;
    private String title;
    private String type;
    private String thumbnailUrl;

    // Items match by id, also against a plain Long id.
    @Override
    public boolean equals(Object obj) {
        // Only the id counts; title, type and thumbnail URL are ignored, so two items with the
        // same id are equal.
        if (obj instanceof VideoItem) {
            return id == ((VideoItem) obj).getId();
        } else if (obj instanceof Long) {
            // An item with id 7 equals Long.valueOf(7).
            return id == (long) obj;
        } else {
            return super.equals(obj);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
