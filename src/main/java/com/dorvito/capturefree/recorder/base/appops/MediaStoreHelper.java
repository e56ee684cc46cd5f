/*
 * Keeps MediaStore in step with files the app writes and turns content or document URIs back into
 * file paths. saveVideo and saveImage first ask fileExistsInMedia whether a row with that DATA
 * path exists, then update it or insert a new one, so one path ends up with a single row rather
 * than duplicates. Paths are recovered from URIs either by parsing document ids or by reading the
 * DATA column through queryDataColumn. Most methods catch their exceptions and report failure as
 * false, null or a silent no-op instead of throwing.
 */
package com.dorvito.capturefree.recorder.base.appops;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.report.Analytics;

public class MediaStoreHelper {

    /**
     * Matches the exact DATA string, so a path spelled differently, e.g. with another case or a
     * doubled slash, counts as absent. Query errors are swallowed and read as absent, which leads
     * the save methods to insert.
     */
    public static boolean fileExistsInMedia(Context context, Uri uri, String path) {
        boolean result = false;
        ContentResolver cr = context.getApplicationContext().getContentResolver();

        // try-with-resources closes the cursor on every path; a null cursor is allowed and leaves
        // result false.
        try (Cursor cursor = cr.query(uri, null, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path}, null)) {
            if (cursor != null) {
                result = cursor.moveToFirst();
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }

    /**
     * Pass -1 as duration when it is unknown, so the DURATION column is left out of the written
     * values.
     */
    public static void saveVideo(Context context, String videoPath, long duration) {
        boolean existsInMedia = fileExistsInMedia(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoPath);
        if (existsInMedia) {
            updateVideoRecord(context, videoPath, duration);
        } else {
            insertVideo(context, videoPath, duration);
        }
    }

    private static void updateVideoRecord(Context context, String videoPath, long duration) {
        try {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, videoPath);
            // -1 marks an unknown duration: the column is omitted, so an update keeps any value
            // already stored.
            if (duration != -1L) {
                values.put(MediaStore.Video.Media.DURATION, duration);
            }
            // The MIME type is fixed to video/mp4 whatever the file extension.
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{videoPath});
        } catch (Exception e) {
        }
    }

    public static Uri insertVideo(Context context, String videoPath, long duration) {
        try {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, videoPath);
            if (duration != -1L) {
                values.put(MediaStore.Video.Media.DURATION, duration);
            }
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // Returns the new row's URI, or null when the insert fails or throws.
            return cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveImage(Context context, String imagePath) {
        boolean existsInMedia = fileExistsInMedia(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagePath);
        if (existsInMedia) {
            updateImageRecord(context, imagePath);
        } else {
            insertImage(context, imagePath);
        }
    }

    private static void updateImageRecord(Context context, String imagePath) {
        try {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, imagePath);
            String mimeType = "";
            // Only .png, .jpg and .jpeg are recognised, case-insensitively; any other extension
            // stores an empty MIME type.
            if (imagePath.toLowerCase().endsWith(".png")) {
                mimeType = "image/png";
            } else if (imagePath.toLowerCase().endsWith(".jpeg") || imagePath.toLowerCase().endsWith(".jpg")) {
                mimeType = "image/jpeg";
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{imagePath});
        } catch (Exception e) {
        }
    }

    public static Uri insertImage(Context context, String imagePath) {
        try {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();

            String mimeType = "";
            if (imagePath.toLowerCase().endsWith(".png")) {
                mimeType = "image/png";
            } else if (imagePath.toLowerCase().endsWith(".jpeg") || imagePath.toLowerCase().endsWith(".jpg")) {
                mimeType = "image/jpeg";
            }

            values.put(MediaStore.Images.Media.DATA, imagePath);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri insertAudio(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            try {
                // The title is the file name without directory and extension: "/sdcard/rec/a.m4a"
                // gives "a". With no dot, lastIndexOf returns -1, substring throws and the method
                // returns null; with no slash the start index is 0.
                String displayName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Audio.AudioColumns.TITLE, displayName);
                cv.put(MediaStore.MediaColumns.DATA, fileName);
                ContentResolver cr = DuRecorderApplication.getAppContext().getContentResolver();
                return cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static void deleteFile(Context context, String path) {
        try {
            // The "external" files URI spans all media types, so one delete matches the row
            // whatever kind of file the path names.
            Uri uri = MediaStore.Files.getContentUri("external");
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            cr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Document ids have the form type:rest, e.g. "primary:DCIM/a.mp4" or "video:42",
                // and are split on the colon.
                String[] split = docId.split(":");
                String type = split[0];
                if (isExternalStorageDocument(uri)) {
                    if ("primary".equalsIgnoreCase(type)) {
                        // For "primary:DCIM/a.mp4" this yields the external storage root plus
                        // "/DCIM/a.mp4"; other volume ids fall through to the final return null.
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    // Downloads ids are parsed as a numeric row id; a non-numeric id throws
                    // NumberFormatException, which the outer catch logs before returning null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    return getPathFromContentUri(context, contentUri);
                } else if (isMediaDocument(uri)) {
                    Uri contentUri = null;
                    if ("image".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equalsIgnoreCase(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    // The part after the colon is the row _id in the matching media table, e.g.
                    // "video:42" queries the video table for _id 42.
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{split[1]};
                    return queryDataColumn(context, contentUri, selection, selectionArgs, null);
                }
            } else {
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    return getPathFromContentUri(context, uri);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    // file URIs already carry the path, so no query is needed.
                    return uri.getPath();
                }
            }
        } catch (Exception e) {
            // Every failure is logged with its exception text and the method then returns null.
            Analytics.logKeyValue("file_helper", "get_path_error", e.toString());
        }
        return null;
    }

    public static String getPathFromContentUri(Context context, Uri uri) {
        return queryDataColumn(context, uri, null, null, null);
    }

    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs,
                                         String sortOrder) {
        // Only content URIs can be queried; any other scheme returns null. Exceptions thrown by
        // query itself are not caught here and reach the caller.
        if (!TextUtils.equals(uri.getScheme(), "content")) {
            return null;
        }
        ContentResolver cr = context.getApplicationContext().getContentResolver();
        if (cr == null) {
            return null;
        }
        Cursor cursor = cr.query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return null;
        }

        String value = null;
        // Only the first row is read; an empty result leaves value null.
        if (cursor.moveToFirst()) {
            try {
                value = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            } catch (IllegalArgumentException e) {
                Analytics.logKeyValue("file_helper", "get_path_error", e.toString());
            }
        }
        cursor.close();

        return value;
    }

    /**
     * These three checks compare against the authorities of the platform's external storage,
     * downloads and media document providers.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
