/*
 * Ranks known share-target packages into small fixed indices for four groups and builds share URIs
 * for video and image files. Each index method is a string switch returning 0 to 3 for its listed
 * packages and 4 for any other. The URI methods return null for a missing file and try MediaStore
 * only for packages on a per-type list. Otherwise, or when that step yields nothing, they return a
 * FileProvider URI under the app's fixed authority. The MediaStore helpers look a file up by
 * absolute path and insert it when no row matches.
 */
package com.dorvito.capturefree.recorder.module.share.target;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import android.support.v4.content.FileProvider;
import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.io.File;

public class ShareTargetResolver {

    /**
     * A package can rank differently per group: the third case here is 2, but it is 1 in
     * indexOfSocialApp and 3 in indexOfMessagingApp. A null pkgName throws NullPointerException
     * from the string switch, as in every index method here.
     */
    public static int indexOfVideoApp(String pkgName) {
        int index;
        switch (pkgName) {
            case "com.google.android.youtube":
                index = 0;
                break;
            case "com.whatsapp":
                index = 1;
                break;
            case "com.facebook.katana":
                index = 2;
                break;
            case "com.twitter.android":
                index = 3;
                break;
            default:
                index = 4;
                break;
        }
        return index;
    }

    /**
     * Indices 0 to 3 are unique within this method, and 4 is the shared fallback for any unlisted
     * package.
     */
    public static int indexOfChatApp(String pkgName) {
        int index;
        switch (pkgName) {
            case "com.whatsapp":
                index = 0;
                break;
            case "com.instagram.android":
                index = 1;
                break;
            case "com.facebook.katana":
                index = 2;
                break;
            case "com.facebook.orca":
                index = 3;
                break;
            default:
                index = 4;
                break;
        }
        return index;
    }

    /**
     * Same shape as the other index methods; only the package list and its order differ.
     */
    public static int indexOfSocialApp(String pkgName) {
        int index;
        switch (pkgName) {
            case "com.whatsapp":
                index = 0;
                break;
            case "com.facebook.katana":
                index = 1;
                break;
            case "com.twitter.android":
                index = 2;
                break;
            case "jp.naver.line.android":
                index = 3;
                break;
            default:
                index = 4;
                break;
        }
        return index;
    }

    public static int indexOfMessagingApp(String pkgName) {
        int index;
        switch (pkgName) {
            case "com.whatsapp":
                index = 0;
                break;
            case "com.facebook.orca":
                index = 1;
                break;
            case "com.twitter.android":
                index = 2;
                break;
            case "com.facebook.katana":
                index = 3;
                break;
            default:
                index = 4;
                break;
        }
        return index;
    }

    // share video uri
    public static Uri shareVideoUri(Context context, String targetPkg, File videoFile) {
        // A missing file returns null before any lookup. For a listed package a MediaStore URI
        // wins, and a null from that step falls through to FileProvider instead of returning.
        if (!videoFile.exists()) {
            return null;
        }
        // Only packages on the video list go through MediaStore; every other package gets the
        // FileProvider URI directly.
        if (needsVideoMediaStore(targetPkg)) {
            Uri uri = videoUriFromMediaStore(context, videoFile);
            if (uri != null) {
                return uri;
            }
        }
        try {
            // FileProvider failures, such as a path outside its configured roots, are caught and
            // give null.
            return FileProvider.getUriForFile(context,
                    "com.dorvito.capturefree.recorder.fileprovider", videoFile);
        } catch (Exception e) {
        }
        return null;
    }

    // share image uri
    public static Uri shareImageUri(Context context, String targetPkg, File imageFile) {
        // Same order as shareVideoUri, but checked against the shorter image list.
        if (!imageFile.exists()) {
            return null;
        }
        if (needsImageMediaStore(targetPkg)) {
            Uri uri = imageUriFromMediaStore(context, imageFile);
            if (uri != null) {
                return uri;
            }
        }
        try {
            return FileProvider.getUriForFile(context,
                    "com.dorvito.capturefree.recorder.fileprovider", imageFile);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Never throws: any query or insert exception is caught and gives null, which sends the caller
     * on to FileProvider.
     */
    private static Uri videoUriFromMediaStore(Context context, File videoFile) {
        String videoPath = videoFile.getAbsolutePath();
        try {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=? ",
                    new String[]{videoPath},
                    null
            );
            // The first matching row's id is appended to the video collection URI, so id 7 gives
            // that URI with "/7" added.
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id + "");
            }
            if (cursor != null) {
                cursor.close();
            }
            // No row matched, so the file is inserted with its duration; a null insert result ends
            // in null below.
            Uri uri = MediaStoreHelper.insertVideo(context, videoPath,
                    FileHelper.getVideoDuration(videoPath));
            if (uri != null) {
                return uri;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Image counterpart of videoUriFromMediaStore, using the images collection and an insert
     * without duration.
     */
    private static Uri imageUriFromMediaStore(Context context, File imageFile) {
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
        return null;
    }

    /**
     * Exact, case-sensitive matches against eight packages; TextUtils.equals returns false for
     * null, so a null package yields false. Because matching is exact, a package with a suffix
     * needs its own check, as with the second of the two similar names here.
     */
    private static boolean needsVideoMediaStore(String targetPkg) {
        if (TextUtils.equals(targetPkg, "com.tencent.mm")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.ss.android.ugc.trill")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.zhiliaoapp.musically")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.ss.android.ugc.aweme")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.lenovo.anyshare")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.lenovo.anyshare.gps")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.quvideo.xiaoying")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.xvideostudio.videoeditor")) {
            return true;
        }
        return false;
    }

    /**
     * Five packages, all also on the video list, matched exactly; null yields false.
     */
    private static boolean needsImageMediaStore(String targetPkg) {
        if (TextUtils.equals(targetPkg, "com.tencent.mm")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.lenovo.anyshare")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.lenovo.anyshare.gps")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.ss.android.ugc.aweme")) {
            return true;
        }
        if (TextUtils.equals(targetPkg, "com.xvideostudio.videoeditor")) {
            return true;
        }
        return false;
    }
}
