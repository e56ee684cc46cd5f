/*
 * Configures a media store query over external images and groups the results by gallery bucket for
 * the picker. The selection always keeps JPEG, JPG and PNG rows, adds GIF when includeGifs is set,
 * and can be narrowed to selected folders. MediaLoader calls getGroupKey for each row and bindItem
 * to add width and height. On loader id 0 it also fills an all bucket, which sortBuckets orders so
 * that screenshot and edit folders come first and newer items lead within each rank.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem.MediaType;
import com.dorvito.screen.recorder.main.picture.picker.model.SortedBucket;
import com.dorvito.screen.recorder.main.picture.picker.util.FileKeyUtils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageLoader extends MediaLoader {
    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT};
    /**
     * When non-empty, FileKeyUtils turns these into bucket id and bucket name values for the
     * selection.
     */
    private List<String> selectedFolders;
    private boolean includeGifs;

    @Override
    public MediaItem bindItem(MediaItem mediaItem, Cursor cursor) {
        return createImageItem(mediaItem, cursor);
    }

    public ImageLoader(Context context) {
        super(context);
    }

    public void setIncludeGifs(boolean includeGifs) {
        this.includeGifs = includeGifs;
    }

    public void setSelectedFolders(List<String> selectedFolders) {
        this.selectedFolders = selectedFolders;
    }

    @Override
    public Uri getContentUri() {
        return Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public String getSelection() {
        try {
            StringBuilder selection = new StringBuilder();
            if (selectedFolders != null && selectedFolders.size() > 0) {
                // The key pair values are placed inside the quoted IN lists as written, not bound.
                // This leaves the selection arguments as only the MIME types.
                android.support.v4.util.Pair<String, String> keyPair = FileKeyUtils.buildKeyPair(selectedFolders);
                selection.append(Images.Media.BUCKET_ID)
                        .append(" IN ('")
                        .append(keyPair.first)
                        .append("') AND ")
                        .append(Images.Media.BUCKET_DISPLAY_NAME)
                        .append(" IN ('")
                        .append(keyPair.second)
                        .append("') AND (");
            }

            String mimeField = MediaStore.Images.Media.MIME_TYPE;
            // There are always three placeholders, plus a fourth with includeGifs, and
            // getSelectionArgs returns the same count in the same order. When folders are set,
            // this clause sits inside the parenthesis opened above and closed below.
            selection.append(mimeField).append("=? or ").append(mimeField).append("=? or ").append(mimeField).append("=? ");
            if (includeGifs) {
                selection.append(" or ").append(mimeField).append("=?");
            }

            if (selectedFolders != null && selectedFolders.size() > 0) {
                selection.append(")");
            }
            return selection.toString();
        } catch (NullPointerException e) {
            throw e;
        } catch (IndexOutOfBoundsException e) {
            throw e;
        }
    }

    @Override
    public String[] getSelectionArgs() {
        if (includeGifs) {
            return new String[]{"image/jpeg",
            		"image/png",
            		"image/jpg",
                    "image/gif"};
        } else {
            return new String[]{"image/jpeg",
            		"image/png",
            		"image/jpg"};
        }
    }

    @Override
    public void sortBuckets(SortedBucket sortedBucket) {
        // The comparator treats every entry as an ImageItem, so the bucket must hold only
        // ImageItem values.
        Collections.sort(sortedBucket.getItems(), new Comparator<ImageItem>() {
            @Override
            public int compare(ImageItem lhs, ImageItem rhs) {
                return compareByFolderAndDate(lhs, rhs);
            }

            // Orders by rank first, lower ranks first, then by timestamp with newer first. A file
            // whose parent folder is RecordMasterScreenshots, Screenshots or RecordMasterEdit is
            // forced to rank 0, so a Camera item of rank 4 sorts after it; two such forced items
            // order by timestamp alone.
            public int compareByFolderAndDate(ImageItem lhsItem, ImageItem rhsItem) {
                String lhsFolderName = getFolderName(lhsItem.getName());
                String rhsFolderName = getFolderName(rhsItem.getName());
                int lhs = lhsItem.getRank();
                int rhs = rhsItem.getRank();
                if (TextUtils.equals(lhsFolderName, "RecordMasterScreenshots")
                        || TextUtils.equals(lhsFolderName, "Screenshots")
                        || TextUtils.equals(lhsFolderName, "RecordMasterEdit")
                        ) {
                    lhs = 0;
                }

                if (TextUtils.equals(rhsFolderName, "RecordMasterScreenshots")
                        || TextUtils.equals(rhsFolderName, "Screenshots")
                        || TextUtils.equals(rhsFolderName, "RecordMasterEdit")
                        ) {
                    rhs = 0;
                }
                if (lhs > rhs) {
                    return 1;
                } else if (lhs < rhs) {
                    return -1;
                } else {
                    if (lhsItem.getTimestamp() > rhsItem.getTimestamp()) {
                        return -1;
                    } else if (lhsItem.getTimestamp() < rhsItem.getTimestamp()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * The name holds the file path, so this returns the parent directory's name, or an empty
     * string when there is no parent.
     */
    private String getFolderName(String name) {
        File file = new File(name);
        File parentFile = file.getParentFile();
        return parentFile == null ? "" : parentFile.getName();
    }

    @Override
    public String getAllTitle() {
        return getContext().getString(appstacks.message.R.string.AlertDialog_AppCompat);
    }

    /**
     * MediaLoader uses this for item ranks on the all page, passing the bucket display name as the
     * folder.
     */
    @Override
    public int getGroupIndex(String dir) {
        if (TextUtils.equals(dir, "RecordMasterScreenshots")) {
            return 0;
        } else if (TextUtils.equals(dir, "RecordMasterEdit")) {
            return 1;
        } else if (TextUtils.equals(dir, "Screenshots")) {
            return 2;
        } else {
            // Any unlisted folder gets 4, the same as MediaLoader's default rank.
            return 4;
        }
    }

    public ImageItem createImageItem(MediaItem mediaItem, Cursor cursor) {
        int width = (int) readColumn(cursor, MediaStore.MediaColumns.WIDTH, 0);
        int height = (int) readColumn(cursor, MediaStore.MediaColumns.HEIGHT, 0);
        return new ImageItem(mediaItem, width, height);
    }

    @Override
    public MediaType classifyItem(String path, String mimeType) {
        // GIF passes here even when includeGifs is off; such rows are left out only by the query.
        if (TextUtils.equals(mimeType, "image/gif") ||
                TextUtils.equals(mimeType, "image/jpeg") ||
                TextUtils.equals(mimeType, "image/jpg") ||
                TextUtils.equals(mimeType, "image/png")) {
            return MediaType.IMAGE;
        }
        return MediaType.INVALID;
    }

    @Override
    public android.support.v4.util.Pair<String, String> getGroupKey(Cursor cursor) {
        // A missing column gives id -1 and an empty name, and MediaLoader skips rows whose name is
        // empty.
        String bucketId = (String) readColumn(cursor, Images.Media.BUCKET_ID, "-1");
        String bucketName = (String) readColumn(cursor, Images.Media.BUCKET_DISPLAY_NAME, "");
        return new android.support.v4.util.Pair<String, String>(bucketId, bucketName);
    }

    @Override
    public boolean isGroupingEnabled() {
        return true;
    }

    @Override
    public String getSortOrder() {
        return Images.ImageColumns.DATE_ADDED + " DESC";
    }

    @Override
    public boolean shouldShowAllGroup(int position) {
        // Only the loader with id 0 adds the all bucket.
        return position == 0;
    }
}
