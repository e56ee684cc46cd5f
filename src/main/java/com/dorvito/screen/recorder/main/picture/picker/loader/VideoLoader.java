/*
 * Queries external MP4 videos from MediaStore, newest first, optionally limited to chosen folders,
 * and turns each cursor row into a VideoItem. It supplies the URI, columns, selection, arguments
 * and sort order for the query. Rows are grouped by bucket id and display name, and only the
 * video/mp4 MIME type is classified as VIDEO.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.util.FileKeyUtils;

import java.util.List;

public class VideoLoader extends MediaLoader {
    /**
     * Includes DISPLAY_NAME, DURATION, WIDTH and HEIGHT, which createVideoItem reads, and the
     * bucket columns that getGroupKey reads.
     */
    private static final String[] projection = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
    };
    /**
     * LoaderFactory sets this for id 3 from the "IMAGE_DIR" list before configureQuery; null or
     * empty means no folder limit.
     */
    private List<String> directories;

    public VideoLoader(Context context) {
        super(context);
    }

    public void setDirectories(List<String> directories) {
        this.directories = directories;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public String getSelection() {
        // With no directories the result is "mime_type=?". With some it becomes "bucket_id IN
        // ('A') AND bucket_display_name IN ('B') AND (mime_type=?)", where A and B are the two
        // strings from FileKeyUtils.buildKeyPair.
        StringBuilder selection = new StringBuilder();
        if (directories != null && directories.size() > 0) {
            android.support.v4.util.Pair<String, String> pair = FileKeyUtils.buildKeyPair(directories);

            selection.append(MediaStore.Video.Media.BUCKET_ID);
            selection.append(" IN ('");
            selection.append(pair.first);
            selection.append("') AND ");
            selection.append(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            selection.append(" IN ('");
            selection.append(pair.second);
            selection.append("') AND (");
        }
        selection.append(MediaStore.Video.Media.MIME_TYPE);
        selection.append("=?");
        // Closes the parenthesis opened before the MIME condition; both checks must test the same
        // condition to keep the brackets balanced.
        if (directories != null && directories.size() > 0) {
            selection.append(")");
        }
        return selection.toString();
    }

    @Override
    public String[] getSelectionArgs() {
        // Fills the single ? in getSelection, so exactly one argument is returned for both
        // selection forms.
        return new String[]{"video/mp4"};
    }

    @Override
    public String getAllTitle() {
        return getContext().getString(appstacks.message.R.string.Base_Widget_AppCompat_DropDownItem_Spinner);
    }

    @Override
    public int getGroupIndex(String title) {
        // Buckets titled exactly "recordmaster" or "VideoEdit" get index 5; every other title,
        // including null, gets 6.
        if (TextUtils.equals(title, "recordmaster") || TextUtils.equals(title, "VideoEdit")) {
            return 5;
        }
        return 6;
    }

    @Override
    public MediaItem bindItem(MediaItem mediaItem, Cursor cursor) {
        return createVideoItem(mediaItem, cursor);
    }

    public VideoItem createVideoItem(MediaItem mediaItem, Cursor cursor) {
        // Each column is read with a fallback passed to readColumn: an empty name, zero duration,
        // and zero width and height.
        String displayName = (String) readColumn(cursor,
                MediaStore.Video.Media.DISPLAY_NAME, "");
        long duration = (Long) readColumn(cursor,
                MediaStore.Video.Media.DURATION, Long.valueOf(0L));
        int width = (Integer) readColumn(cursor,
                MediaStore.Video.Media.WIDTH, Integer.valueOf(0));
        int height = (Integer) readColumn(cursor,
                MediaStore.Video.Media.HEIGHT, Integer.valueOf(0));
        return new VideoItem(mediaItem, displayName, duration, width, height);
    }

    @Override
    public MediaItem.MediaType classifyItem(String filePath, String mimeType) {
        if (TextUtils.equals(mimeType, "video/mp4")) {
            return MediaItem.MediaType.VIDEO;
        }
        return MediaItem.MediaType.INVALID;
    }

    @Override
    public android.support.v4.util.Pair<String, String> getGroupKey(Cursor data) {
        String id = (String) readColumn(data,
                MediaStore.Video.Media.BUCKET_ID, "-1");
        String name = (String) readColumn(data,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "");
        return new android.support.v4.util.Pair<>(id, name);
    }

    @Override
    public boolean isGroupingEnabled() {
        return true;
    }

    @Override
    public String getSortOrder() {
        return MediaStore.Video.Media.DATE_ADDED + " DESC";
    }

    @Override
    public boolean shouldShowAllGroup(int showGroup) {
        // True only when showGroup is 2.
        return showGroup == 2;
    }
}
