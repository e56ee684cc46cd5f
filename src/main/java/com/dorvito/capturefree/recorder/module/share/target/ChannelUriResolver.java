/*
 * Maps a target package and activity to a small channel index and builds share URIs for video and
 * image files. The four public index methods all forward to one private switch, so they return the
 * same value for the same input. The URI methods prefer a MediaStore content URI, found by
 * matching the file's absolute path or inserted when none exists. Otherwise they fall back to a
 * FileProvider URI under the app's fixed authority, and they return null when the file is missing
 * or every step fails.
 */
package com.dorvito.capturefree.recorder.module.share.target;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import android.support.v4.content.FileProvider;
import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.io.File;

public class ChannelUriResolver {

    public static int resolveChannel(String targetPkg, String targetAct) {
        return resolveChannelIndex(targetPkg, targetAct);
    }

    public static int resolveChannelAlt(String pkg, String act) {
        return resolveChannelIndex(pkg, act);
    }

    public static int resolveChannelExtra(String pkg, String act) {
        return resolveChannelIndex(pkg, act);
    }

    public static int resolveChannelOther(String pkg, String act) {
        return resolveChannelIndex(pkg, act);
    }

    /**
     * Indices 0 to 3 mark specific matches and 4 covers the rest, including the first two packages
     * when their activity name, compared ignoring case, does not match. Example: the first package
     * with any other activity stays 4. A null package makes the string switch throw
     * NullPointerException.
     */
    private static int resolveChannelIndex(String targetPkg, String targetAct) {
        int index = 4;
        switch (targetPkg) {
            case "com.tencent.mm":
                if ("com.tencent.mm.ui.tools.ShareImgUI".equalsIgnoreCase(targetAct)
                        || "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                            .equalsIgnoreCase(targetAct)) {
                    index = 0;
                }
                break;
            case "com.tencent.mobileqq":
                if ("com.tencent.mobileqq.activity.JumpActivity".equalsIgnoreCase(targetAct)) {
                    index = 1;
                }
                break;
            case "com.smile.gifmaker":
                index = 2;
                break;
            case "com.ss.android.ugc.aweme":
                index = 3;
                break;
            default:
                index = 4;
                break;
        }
        return index;
    }

    public static Uri videoUri(Context context, String targetPkg, File videoFile) {
        // Checking existence first keeps MediaStore and FileProvider from being asked about a file
        // that is not there.
        if (!videoFile.exists()) {
            return null;
        }
        String videoPath = videoFile.getAbsolutePath();
        try {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=? ",
                    new String[]{videoPath},
                    null
            );
            // moveToFirst is false for an empty result; otherwise the first matching row's id is
            // appended to the collection URI, so id 42 gives that URI with "/42" added.
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id + "");
            }
            if (cursor != null) {
                cursor.close();
            }
            // With no existing row, the file is inserted with its duration and the returned URI is
            // used if non-null; a null result or any exception falls through to FileProvider.
            Uri uri = MediaStoreHelper.insertVideo(context, videoPath, FileHelper.getVideoDuration(videoPath));
            if (uri != null) {
                return uri;
            }
        } catch (Exception e) {
        }
        try {
            // The authority must match a FileProvider the app declares; a path outside its
            // configured roots throws IllegalArgumentException, which is caught and leads to null.
            return FileProvider.getUriForFile(context,
                    "com.dorvito.capturefree.recorder.fileprovider", videoFile);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same three steps as videoUri, but against the images collection, and the insert takes no
     * duration.
     */
    public static Uri imageUri(Context context, String targetPkg, File imageFile) {
        if (!imageFile.exists()) {
            return null;
        }
        String imagePath = imageFile.getAbsolutePath();
        try {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{imagePath},
                    null
            );
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id + "");
            }
            if (cursor != null) {
                cursor.close();
            }
            Uri uri = MediaStoreHelper.insertImage(context, imagePath);
            if (uri != null) {
                return uri;
            }
        } catch (Exception e) {
        }
        try {
            return FileProvider.getUriForFile(context,
                    "com.dorvito.capturefree.recorder.fileprovider", imageFile);
        } catch (Exception e) {
        }
        return null;
    }
}
