/*
 * Builds lists of MediaEntity records for recorded videos and image captures by walking the
 * directory lists that the RecordingPaths classes return, looking only at files directly inside
 * each folder. For each file, buildEntity or buildScreenshotEntity first reuses any record
 * VideoPersistence holds for that absolute path. Otherwise they query MediaStore for the date
 * added, plus the duration for MP4. When that yields nothing, they fall back to the file's
 * modification time and a direct duration probe. The class keeps no state, so every call rescans
 * disk and repeats the queries.
 */
package com.dorvito.capturefree.recorder.module.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths.ProductionVideoPaths;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths.RecordMasterPaths;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths.VideoEditPaths;
import com.dorvito.capturefree.recorder.module.media.filter.MediaFileFilter;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

    /**
     * Concatenates four directory groups in this order: root, edit, repaired, production.
     * Duplicates are not removed, so a folder named by two groups yields its files twice; blank
     * path entries are skipped.
     */
    public static List<MediaEntity> loadAll(Context context) {
        List<MediaEntity> list = new ArrayList<>();

        for (String dir : VideoEditPaths.listVideoEditRootDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanDirectory(context, dir);
                list.addAll(entities);
            }
        }

        for (String dir : VideoEditPaths.listVideoEditDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanDirectory(context, dir);
                list.addAll(entities);
            }
        }

        for (String dir : VideoEditPaths.listRepairedDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanDirectory(context, dir);
                list.addAll(entities);
            }
        }

        for (String dir : ProductionVideoPaths.listProductionVideoDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanDirectory(context, dir);
                list.addAll(entities);
            }
        }
        return list;
    }

    /**
     * Only the edit directories are scanned. buildEntity leaves businessAttribute at the default 0
     * on entities it creates itself, so only records returned by VideoPersistence can pass the
     * test below.
     */
    public static List<MediaEntity> loadUnsubmittedRecordings(Context context) {
        List<MediaEntity> list = new ArrayList<>();
        for (String dir : VideoEditPaths.listVideoEditDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanDirectory(context, dir);
                for (MediaEntity entity : entities) {
                    // Keeps records whose businessAttribute is 1, the value
                    // VideoInfo.isRecordMaster checks, and whose submittedPromoteUrl flag is still
                    // false.
                    if (entity.getBusinessAttribute() == 1 && !entity.isSubmittedPromoteUrl()) {
                        list.add(entity);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Gathers the plain files in the ".recording" subfolder of each root directory. No media
     * filter is applied and no MediaEntity is built, so any kind of file left there is returned.
     */
    public static List<File> listRecordingFiles() {
        List<File> list = new ArrayList<>();
        for (String dir : VideoEditPaths.listVideoEditRootDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                list.addAll(listFiles(dir + "/.recording"));
            }
        }
        return list;
    }

    /**
     * A missing path, a non-directory, an unreadable folder (listFiles gives null) or an empty
     * folder all yield an empty list; subfolders are skipped rather than entered.
     */
    private static List<File> listFiles(String dirPath) {
        List<File> items = new ArrayList<>();
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return items;
        }
        File[] fs = dir.listFiles();
        if (fs == null || fs.length <= 0) {
            return items;
        }
        for (File file : fs) {
            if (file != null && file.isFile()) {
                items.add(file);
            }
        }
        return items;
    }

    private static List<MediaEntity> scanDirectory(Context context, String dirPath) {
        File dir = new File(dirPath);
        File[] fs = dir.listFiles(new MediaFileFilter(0));
        List<MediaEntity> items = new ArrayList<>();
        if (fs == null || fs.length <= 0) {
            return items;
        }
        for (File f : fs) {
            if (f.isFile() && f.exists()) {
                // Files for which buildEntity returns null are dropped, such as ones deleted
                // between listing and building.
                MediaEntity entity = buildEntity(context, f);
                if (entity != null) {
                    items.add(entity);
                }
            }
        }
        return items;
    }

    /**
     * Returns null for a missing file. A stored record wins; only when none exists is a new entity
     * assembled from MediaStore and the file itself.
     */
    public static MediaEntity buildEntity(Context context, File file) {
        if (!file.exists()) {
            return null;
        }

        String videoPath = file.getAbsolutePath();

        // A persisted record is returned unchanged, so its time, duration and other attributes are
        // not refreshed from MediaStore or disk.
        MediaEntity entity = VideoPersistence.findByPath(videoPath);
        if (entity != null) {
            return entity;
        }

        long createTimeOffset = 0;
        long duration = 0;

        MediaEntity mediaEntity = queryMediaStore(context, videoPath);
        if (mediaEntity != null) {
            duration = mediaEntity.getDurationMs();
            createTimeOffset = mediaEntity.getCreateTime();
        }

        // Zero means MediaStore had no matching row, reported a zero date, or the path lacked a
        // .png/.jpg/.jpeg/.mp4 suffix. lastModified is in milliseconds, and dividing by 1000 gives
        // seconds to match DATE_ADDED: 5000 ms becomes 5.
        if (createTimeOffset == 0) {
            createTimeOffset = file.lastModified() / 1000;
        }

        // A duration of 0 or below (including -1 from an empty MediaStore result) triggers the
        // probe of the file itself.
        if (duration <= 0) {
            duration = FileHelper.getVideoDuration(videoPath);
        }
        // The new entity keeps the MediaEntity defaults for every other field, including
        // businessAttribute 0 and empty adName and adDesc.
        entity = new MediaEntity();
        entity.setPath(videoPath);
        entity.setCreateTime(createTimeOffset);
        entity.setDurationMs(duration);
        return entity;
    }

    /**
     * Collects the screenshot, edited-image and GIF folders in that order into one list, again
     * without removing duplicates; ImageInfoFactory can tell these groups apart by parent folder
     * name.
     */
    public static List<MediaEntity> loadScreenshots(Context context) {
        List<MediaEntity> list = new ArrayList<>();

        for (String dir : RecordMasterPaths.listRecordMasterScreenshotDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanScreenshotDir(context, dir);
                list.addAll(entities);
            }
        }

        for (String dir : RecordMasterPaths.listRecordMasterEditDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanScreenshotDir(context, dir);
                list.addAll(entities);
            }
        }

        for (String dir : RecordMasterPaths.listGifDirs()) {
            if (!TextUtils.isEmpty(dir)) {
                List<MediaEntity> entities = scanScreenshotDir(context, dir);
                list.addAll(entities);
            }
        }
        return list;
    }

    private static List<MediaEntity> scanScreenshotDir(Context context, String dirPath) {
        File dir = new File(dirPath);
        File[] fs = dir.listFiles(new MediaFileFilter(1));
        List<MediaEntity> items = new ArrayList<>();
        if (fs == null || fs.length <= 0) {
            return items;
        }
        for (File f : fs) {
            // Unlike scanDirectory, there is no separate exists check here; buildScreenshotEntity
            // makes that check and returns null for a vanished file.
            if (f.isFile()) {
                MediaEntity entity = buildScreenshotEntity(context, f);
                if (entity != null) {
                    items.add(entity);
                }
            }
        }
        return items;
    }

    /**
     * Follows the same lookup order as buildEntity but has no duration step, so a newly built
     * entity keeps durationMs at -1.
     */
    public static MediaEntity buildScreenshotEntity(Context context, File file) {
        if (!file.exists()) {
            return null;
        }

        String imagePath = file.getAbsolutePath();

        MediaEntity entity = VideoPersistence.findByPath(imagePath);
        if (entity != null) {
            return entity;
        }

        long createTimeOffset = 0;

        MediaEntity mediaEntity = queryMediaStore(context, imagePath);
        if (mediaEntity != null) {
            createTimeOffset = mediaEntity.getCreateTime();
        }

        // Zero when MediaStore gave no usable date; the modification time in milliseconds is cut
        // to seconds to match DATE_ADDED.
        if (createTimeOffset == 0) {
            createTimeOffset = file.lastModified() / 1000;
        }

        entity = new MediaEntity();
        entity.setPath(imagePath);
        entity.setCreateTime(createTimeOffset);
        return entity;
    }

    /**
     * 从系统多媒体库查找文件添加时间和时长
     */
    private static MediaEntity queryMediaStore(Context context, String path) {
        Context applicationContext = context.getApplicationContext();
        ContentResolver contentResolver = applicationContext.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // The generic Files table with a null projection is used only for paths without an image
        // or MP4 suffix; such a query still runs, but nothing is read from its row.
        Uri uri = MediaStore.Files.getContentUri("external");
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String[] selectionArgs = new String[]{path};

        String[] projection = null;

        // The suffix tests are case-sensitive, so "A.PNG" or "clip.MP4" take the generic branch
        // and come back with createTime 0 and durationMs -1.
        if (path.endsWith(".png") || path.endsWith(".jpeg") ||
                path.endsWith(".jpg")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.MediaColumns.DATE_ADDED};
        } else if (path.endsWith(".mp4")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION};
        }
        // The DATA column holds the file's absolute path, so the selection matches exactly the
        // string passed in.
        Cursor cursor = contentResolver.query(uri, projection,
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }

        // A non-null entity is returned even when no row matches, leaving createTime 0 and
        // durationMs -1 for the callers' fallbacks; only the first matching row is ever read.
        MediaEntity entity = new MediaEntity();
        if (cursor.moveToNext()) {
            if (path.endsWith(".png") || path.endsWith(".jpeg") ||
                    path.endsWith(".jpg")) {
                int idxAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                long createTime = cursor.getLong(idxAdded);
                entity.setCreateTime(createTime);
            } else if (path.endsWith(".mp4")) {
                // DATE_ADDED is in seconds since the epoch and DURATION is in milliseconds, the
                // units the callers store.
                int idxAdded = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                int idxDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                long createTime = cursor.getLong(idxAdded);
                long duration = cursor.getLong(idxDuration);
                entity.setCreateTime(createTime);
                entity.setDurationMs(duration);
            }
        }
        cursor.close();
        return entity;
    }

}
