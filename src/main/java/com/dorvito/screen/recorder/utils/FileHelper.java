/*
 * File and media utilities: deleting, renaming, creating and writing files while keeping the
 * system media index in step, and reading video duration, size and frames and image rotation.
 * Deletions remove the MediaStoreHelper entry and rescan the path, and renames rescan both paths,
 * all with the application context. scanMediaFiles walks the secondary recording directories on a
 * background thread and registers each image or video it finds. Most methods catch failures and
 * signal them with a false, 0, null or zero-sized result instead of throwing.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.appops.MediaStoreHelper;
import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.media.util.Size;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {
    public static void closeQuietly(final Closeable target) {
        try {
            // Null is ignored; an IOException from close is logged, not thrown.
            if (target != null) {
                target.close();
            }
        } catch (final IOException e) {
            Logger.error("FileHelper", "Failed to close the target", e);
        }
    }

    /**
     * Delete a file or directory
     *
     * @param target the pathname of the file
     * @return true if the file was deleted, else false
     */
    public static boolean deleteFile(final File target) {
        // Defaults to removing the media-library entry and rescanning as well.
        return deleteFile(target, true);
    }

    public static boolean deleteFile(final File target, boolean fromMediaLib) {
        // A missing target returns false and is only logged at debug level.
        if (!target.exists()) {
            Logger.debug("FileHelper", "Cannot delete " + target.getAbsolutePath() + ", which not found");
            return false;
        }

        boolean result;
        if (target.isFile()) {
            // Delete the file
            result = target.delete();
            // The media entry is removed and the path rescanned even when the disk delete returned
            // false.
            if (fromMediaLib) {
                MediaStoreHelper.deleteFile(DuRecorderApplication.getAppContext(), target.getAbsolutePath());
                scanFile(target.getAbsolutePath());
            }
        } else if (target.isDirectory()) {
            // Delete the directory and its children
            result = true;
            // listFiles returns null on an I/O error. The loop is then skipped and the directory
            // delete is still attempted.
            final File[] children = target.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Recursively delete children
                    if (!deleteFile(children[i], fromMediaLib)) {
                        // Avoid unnecessary further deletions if one children failed to be deleted
                        result = false;
                        // Stops at the first child that fails. Earlier children stay deleted,
                        // later ones are left, and the directory itself is not removed.
                        break;
                    }
                }
            }
            if (result) {
                // After all children are deleted, delete self (target)
                result = target.delete();
                if (fromMediaLib) {
                    MediaStoreHelper.deleteFile(DuRecorderApplication.getAppContext(), target.getAbsolutePath());
                    scanFile(target.getAbsolutePath());
                }
            }
        } else {
            // The target exists but is neither a regular file nor a directory.
            result = false;
        }
        return result;
    }

    public static void scanMediaFiles(final Context context) {
        // Each call starts a new thread named ScanFile, and the caller is not told when it
        // finishes.
        new Thread(() -> {
            for (String dir : RecordingPaths.VideoEditPaths.listSecondaryRootDirs()) {
                if (dir == null)  continue;
                List<String> paths = listMediaFiles(dir);
                for (String path : paths) {
                    if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg")) {
                        MediaStoreHelper.saveImage(context, path);
                    } else if (path.toLowerCase().endsWith(".mp4")) {
                        // Videos are registered with a duration read from the file, 0 when it
                        // cannot be read; images carry no duration.
                        MediaStoreHelper.saveVideo(context, path, getVideoDuration(path));
                    }
                }
            }
        }, "ScanFile").start();
    }

    private static List<String> listMediaFiles(String path) {
        final File[] files = new File(path).listFiles();
        final List<String> result = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    result.addAll(listMediaFiles(file.getAbsolutePath()));
                } else if (file.getName().endsWith(".mp4") || file.getName().endsWith(".jpg")) {
                    result.add(file.getAbsolutePath());
                }
            }
        }
        return result;
    }


    public static boolean fileExists(String filePath) {
        // A null or empty path gives false without touching the file system.
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    public static void writeBytesToFile(final byte[] source, final String destination) {
        BufferedOutputStream bos = null;
        try {
            final File targetFile = new File(destination);
            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
            // Overwrites any existing file. An IOException, such as a missing parent directory, is
            // swallowed, and the stream is still closed.
            bos.write(source);
        } catch (final IOException e) {
        } finally {
            FileHelper.closeQuietly(bos);
        }
    }

    public static boolean ensureDirectory(String path) {
        try {
            final File file = new File(path);
            // A plain file at this path is deleted so the directory can take its place.
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            }

            if (!file.exists()) {
                file.mkdirs();
                // After the directory is made, an empty .temp file is created and scanned. When
                // that scan completes, the file is deleted and scanned again, so the scanner sees
                // it is gone.
                final File tmp = new File(path + "/.temp");
                //noinspection ResultOfMethodCallIgnored
                tmp.createNewFile();
                FileHelper.scanFile(tmp.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        tmp.delete();
                        FileHelper.scanFile(tmp.getAbsolutePath());
                    }
                });
            }
            // True even if mkdirs or createNewFile fail, since their results are not checked;
            // false only when an exception is thrown.
            return true;
        } catch (Exception e) {
            Logger.warn("Utilities", "ensureDirectory - " + e);
            return false;
        }
    }

    public static void scanFile(String path) {
        scanFiles(new String[]{path}, null);
    }

    public static void scanFile(String path, MediaScannerConnection.OnScanCompletedListener callback) {
        scanFiles(new String[]{path}, callback);
    }

    public static void scanFiles(String[] path, MediaScannerConnection.OnScanCompletedListener callback) {
        try {
            // Null MIME types let the scanner infer each type from the file extension. Any
            // exception is swallowed, and the callback is then never called.
            MediaScannerConnection.scanFile(DuRecorderApplication.getAppContext(), path, null, callback);
        } catch (Exception e) {
        }
    }

    public static Bitmap getVideoFrame(final String videoPath, final long timeUs) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // timeUs is in microseconds. With no option given, the platform picks a sync frame
            // near that time. Unreadable files give null.
            return retriever.getFrameAtTime(timeUs);
        } catch (final RuntimeException ex) {
            // Assume this is a corrupt video file
            return null;
        } finally {
            try {
                retriever.release();
            } catch (final Exception ex) {
                // Ignore failures while cleaning up
            }
        }
    }

    public static long getVideoDuration(final String videoPath) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // Duration metadata is in milliseconds. A missing key makes parseLong throw
            // NumberFormatException, a RuntimeException, so that case also yields 0.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (final RuntimeException e) {
            // Assume this is a corrupt video file
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (final Exception e) {
                // Ignore failures while cleaning up
            }
        }
    }

    public static Size getVideoSize(final String videoPath) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Size size = new Size(0, 0);
        try {
            retriever.setDataSource(videoPath);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Width and height are swapped for 90 and 270 so the size matches how the video is
            // displayed: a 1920x1080 file with rotation 90 gives width 1080 and height 1920. A
            // missing rotation leaves (0, 0), while a missing width after the swap can leave the
            // width set and the height 0.
            if (rotation == 90 || rotation == 270) {
                size.setWidth(Integer.parseInt(height));
                size.setHeight(Integer.parseInt(width));
            } else {
                size.setWidth(Integer.parseInt(width));
                size.setHeight(Integer.parseInt(height));
            }
        } catch (final RuntimeException e) {
            // Assume this is a corrupt video file
        } finally {
            try {
                retriever.release();
            } catch (final Exception e) {
                // Ignore failures while cleaning up
            }
        }
        return size;
    }


    public static int getImageRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations map to degrees. Normal, unknown, flipped and
            // transposed orientations, and a read failure, all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
        }
        return rotation;
    }

    public static boolean renameFile(String oldFile, String newFile) {
        File sourceFile = new File(oldFile);
        if (sourceFile.exists()) {
            File targetFile = new File(newFile);
            // renameTo can fail, for example across mount points, and then nothing is scanned. On
            // success both paths are scanned so the index can drop the old entry and add the new
            // one.
            if (sourceFile.renameTo(targetFile)) {
                scanFiles(new String[]{oldFile, newFile}, null);
                return true;
            }
        }
        return false;
    }

    public static String getFileName(String absolutePath) {
        if (TextUtils.isEmpty(absolutePath)) return "";
        File file = new File(absolutePath);
        // Returns "" for an empty path, a missing file or a directory.
        if (file.exists() && file.isFile()) {
            return file.getName();
        }
        return "";
    }

}
