/*
 * Base CursorLoader that runs a media store query and turns its rows into picker buckets.
 * configureQuery copies the subclass QueryConfig values into the loader and must run before
 * loading. loadItems then walks the cursor, uses the subclass hooks to classify, group and extend
 * each row, and hands the sorted bucket list to the callback. readColumn is the shared typed
 * reader that falls back to a default instead of throwing, and resolveCoverPath picks the display
 * image for a bucket.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.picture.picker.model.Bucket;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem.MediaType;
import com.dorvito.screen.recorder.main.picture.picker.model.SortedBucket;
import com.dorvito.screen.recorder.main.picture.picker.util.AscendingOrderComparator;
import com.dorvito.screen.recorder.main.picture.picker.util.MediaLoader.MediaLoadCallback;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.io.File;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;

public abstract class MediaLoader<R extends MediaItem>
        extends android.support.v4.content.CursorLoader
        implements MediaLoaderDelegate<R>,
        QueryConfig {

    public MediaLoader(Context context) {
        super(context);
    }

    /**
     * Every value is read from the subclass at call time, so changing a filter afterwards needs
     * another call before the next load.
     */
    public void configureQuery() {
        setUri(getContentUri());
        setProjection(getProjection());
        setSelectionArgs(getSelectionArgs());
        setSelection(getSelection());
        setSortOrder(getSortOrder());
    }

    @Override
    public void loadItems(Cursor cursor, MediaLoadCallback callback) {
        ArrayList<Bucket> buckets = new ArrayList<Bucket>();
        // With no rows, if a secondary root directory exists, the load is logged, a media scan is
        // started and the method returns without calling the callback. Otherwise the callback gets
        // an empty list.
        if (cursor == null || cursor.getCount() <= 0) {
            if (!RecordingPaths.VideoEditPaths.listSecondaryRootDirs().isEmpty()) {
                Analytics.logKeyValue("category_base", "no_media_data", null);
                FileHelper.scanMediaFiles(getContext());
            } else {
                if (callback != null) {
                    callback.onMediaLoaded(buckets);
                }
            }
            return;
        }
        SortedBucket<R> loadAllBucket = new SortedBucket<R>();
        // The loader id decides whether an extra bucket holding every item is built.
        boolean showAllItem = shouldShowAllGroup(getId());
        if (showAllItem) {
            loadAllBucket.setCoverPath(getAllTitle());
            loadAllBucket.setBucketId("ALL");
        }

        // Rewinds so the walk starts at the first row even if the cursor was read before.
        cursor.moveToPosition(-1);
        while (cursor != null && cursor.moveToNext()) {
            String path;
            int id;
            long timestamp;
            long size;
            MediaType mediaType;
            android.support.v4.util.Pair<String, String> groupKey;
            try {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                File file = new File(path);
                // Rows whose file no longer exists on disk are skipped.
                if (TextUtils.isEmpty(path) || !file.exists())
                    continue;
                id = (int) readColumn(cursor, MediaStore.Files.FileColumns._ID, 0);
                timestamp = (long) readColumn(cursor, MediaStore.Images.Media.DATE_ADDED, 0L);
                size = (long) readColumn(cursor, MediaStore.Files.FileColumns.SIZE, 0L);

                String mimeType = (String) readColumn(cursor, MediaStore.MediaColumns.MIME_TYPE, "");
                mediaType = classifyItem(path, mimeType);
                if (mediaType == MediaType.INVALID) {
                    continue;
                }
                groupKey = getGroupKey(cursor);
                if (groupKey == null) {
                    continue;
                }
                if (groupKey != null && TextUtils.isEmpty(groupKey.second)) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            // Rank stays 4 unless this is the all page and grouping is enabled, in which case the
            // subclass group index replaces it.
            int groupRank = 4;
            // A new bucket is made per row and compared with the list through Bucket.equals, so a
            // row joins an existing bucket only as that method defines.
            Bucket<R> bucket = new Bucket<R>();

            bucket.setBucketId(groupKey.first);
            bucket.setCoverPath(groupKey.second);
            if (showAllItem && isGroupingEnabled()) {
                groupRank = getGroupIndex(groupKey.second);
            }

            MediaItem item = new MediaItem();
            item.setId(id);
            item.setName(path);
            item.setType(mediaType);
            item.setRank(groupRank);
            item.setTimestamp(timestamp);
            item.setSize(size);

            R mediaItem = bindItem(item, cursor);

            String coverPath;
            // The first item of a bucket sets its name, time and rank; with the subclasses'
            // descending date order this is the newest item.
            if (!buckets.contains(bucket)) {
                coverPath = resolveCoverPath(mediaItem);
                bucket.setBucketName(coverPath);
                bucket.addItem(mediaItem);
                bucket.setLastModified(mediaItem.getTimestamp());
                bucket.setRank(mediaItem.getRank());
                buckets.add(bucket);
            } else {
                buckets.get(buckets.indexOf(bucket)).addItem(mediaItem);
            }

            if (showAllItem) {
                loadAllBucket.addItem(mediaItem);
            }
        }

        // The all bucket is sorted first so its cover comes from the item that sorts first. It is
        // then put at the front before the final sort.
        if (showAllItem && loadAllBucket.getItems().size() > 0) {
            sortBuckets(loadAllBucket);
            String coverPath = resolveCoverPath((MediaItem) loadAllBucket.getItems().get(0));
            loadAllBucket.setBucketName(coverPath);
            buckets.add(0, loadAllBucket);
        }

        if (callback != null) {
            // AscendingOrderComparator sets the final order, and the list is sorted only when a
            // callback exists.
            Collections.sort(buckets, new AscendingOrderComparator());
            callback.onMediaLoaded(buckets);
        }
    }

    public void sortBuckets(SortedBucket<R> bucket) {
        bucket.sort();
    }

    /**
     * Audio items take the album art path from the albums table for their album id; the last
     * matching row wins, and no match gives an empty string. Any other item uses its own path.
     */
    private String resolveCoverPath(MediaItem mediaItem) {
        MediaType mediaType = mediaItem.getType();
        if (mediaType == MediaType.AUDIO && mediaItem instanceof AudioItem) {
            try {
                int albumId = ((AudioItem) mediaItem).getAlbumId();
                Cursor albumCursor = null;
                String coverPath = "";
                try {
                    albumCursor = getContext().getContentResolver()
                            .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                                    MediaStore.Audio.Albums._ID + "=?",
                                    new String[]{String.valueOf(albumId)}, null);
                    if (albumCursor != null) {
                        while (albumCursor.moveToNext()) {
                            coverPath = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

                        }
                    }
                } finally {
                    if (albumCursor != null) {
                        albumCursor.close();
                    }
                }
                return coverPath;
            } catch (ClassCastException e) {
                return null;
            }
        } else {
            return mediaItem.getName();
        }
    }


    /**
     * Returns the column value in the default's type, or the default for a missing column, a null
     * value or a failed parse. Callers cast the result, so the default must be the boxed type of
     * that cast, for example 0L for long.
     */
    protected Object readColumn(Cursor cursor, String string, Object object) {
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(string);

            int columnType = cursor.getType(columnIndex);
            switch (columnType) {
                case Cursor.FIELD_TYPE_INTEGER:
                    // Example: an integer column read with 0L goes through getLong, and with 0
                    // through getInt. With a String default it reaches the float case, matches
                    // nothing and returns the default.
                    if (object instanceof Long) {
                        return cursor.getLong(columnIndex);
                    } else if (object instanceof Integer) {
                        return cursor.getInt(columnIndex);
                    }
                    // integer columns may also be read as floating point values
                case Cursor.FIELD_TYPE_FLOAT:
                    if (object instanceof Float) {
                        return cursor.getFloat(columnIndex);
                    } else if (object instanceof Double) {
                        return cursor.getDouble(columnIndex);
                    }
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    String value = cursor.getString(columnIndex);
                    try {
                        // A string column is parsed into the default's type: "12" with a Long
                        // default becomes 12L, while "abc" returns the default.
                        if (object instanceof String) {
                            return value;
                        } else if (object instanceof Long) {
                            return Long.valueOf(value).longValue();
                        } else if (object instanceof Integer) {
                            return Integer.valueOf(value).intValue();
                        } else if (object instanceof Double) {
                            return Double.valueOf(value).doubleValue();
                        } else if (object instanceof Float) {
                            return Float.valueOf(value).floatValue();
                        }
                    } catch (NumberFormatException e) {
                        return object;
                    }
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    break;
                default:
                    return object;
            }
            if (object instanceof Blob) {
                return cursor.getBlob(columnIndex);
            } else {
                return object;
            }
        } catch (IllegalArgumentException e) {
            return object;
        }
    }
}
