/*
 * Finds and caches the device's storage directories and measures their space. Four static caches
 * hold the primary external directory, an app-specific emulated Movies directory, a
 * removable-volume directory and an app-specific removable Movies directory. The get and list
 * methods fill these lazily, and only with directories that pass isMountedDir; the space methods
 * search afresh each time and ignore the caches. getSecondaryStorageDir also requires a directory
 * to pass a write test that creates and deletes a temporary folder, and resetCachedPaths clears
 * every cache.
 */
package com.dorvito.capturefree.recorder.base.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.List;

public class StorageVolumes {
    /**
     * Once set, a cached value is returned by the list methods, and for the primary by
     * getPrimaryStorageDir, without re-checking; only resetCachedPaths clears it.
     */
    private static String primaryStorageDir;
    private static String emulatedStorageDir;
    private static String secondaryStorageDir;
    private static String removableStorageDir;

    /**
     * Tries the cached primary first, then a fresh search, then the emulated fallback. The
     * fallback result is stored in emulatedStorageDir but never read back here, so while the
     * primary stays unavailable every call searches again. Returns null when neither directory is
     * mounted.
     */
    public static String getPrimaryStorageDir(Context context) {
        if (!TextUtils.isEmpty(primaryStorageDir)) {
            return primaryStorageDir;
        }

        String dir = findPrimaryStorageDir(context);
        if (isMountedDir(dir)) {
            primaryStorageDir = dir;
            return dir;
        }

        dir = findEmulatedStorageDir(context);
        if (isMountedDir(dir)) {
            emulatedStorageDir = dir;
            return dir;
        }

        return null;
    }

    /**
     * Always returns two slots, primary then emulated, and either may be null. A cache is searched
     * only while it is empty, and a failed search leaves it null so the next call retries.
     */
    public static String[] listPrimaryStorageDirs(Context context) {
        if (TextUtils.isEmpty(primaryStorageDir)) {
            String dir = findPrimaryStorageDir(context);
            if (isMountedDir(dir)) {
                primaryStorageDir = dir;
            } else {
                primaryStorageDir = null;
            }
        }

        if (TextUtils.isEmpty(emulatedStorageDir)) {
            String dir = findEmulatedStorageDir(context);
            if (isMountedDir(dir)) {
                emulatedStorageDir = dir;
            } else {
                emulatedStorageDir = null;
            }
        }

        return new String[] {primaryStorageDir, emulatedStorageDir};
    }

    /**
     * @return the primary external storage dir, or null if it does not exist
     */
    private static String findPrimaryStorageDir(Context context) {
        String dir = null;
        final File primaryStorageDir = Environment.getExternalStorageDirectory();
        if (!primaryStorageDir.exists()) {
            return dir;
        }

        // If the device does not support emulation, but an actual external storage card,
        // the path returned is of the external storage card
        boolean useEnv = false;
        try {
            // Any exception from these per-path checks leaves useEnv false, so the plain external
            // directory is used.
            if (!Environment.isExternalStorageEmulated(primaryStorageDir)
                     && Environment.isExternalStorageRemovable(primaryStorageDir)) {
                useEnv = true;
            }
        } catch (Exception e) {
        }

        // When several volumes report isEmulated, the loop keeps the last one; if none does, dir
        // stays null.
        if (useEnv) {
            StorageVolumeInfo info = null;
            List<StorageVolumeInfo> volumes = StorageVolumeManager.create(context).getVolumes();
            for (StorageVolumeInfo volume : volumes) {
                if (volume.isEmulated()) {
                    info = volume;
                }
            }

            if (info != null) {
                dir = info.getPath();
            }
        } else {
            dir = primaryStorageDir.getAbsolutePath();
        }

        return dir;
    }

    private static String findEmulatedStorageDir(Context context) {
        String dir = null;
        // getExternalFilesDirs gives one app-specific Movies directory per volume, with null for
        // an unavailable volume; the first existing emulated entry wins.
        File[] files = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);

        if (files == null) {
            return null;
        }

        for (File file : files) {
            if (file != null && file.exists()) {
                try {
                    if (Environment.isExternalStorageEmulated(file)) {
                        dir = file.getAbsolutePath();
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        return dir;
    }

    public static String getSecondaryStorageDir(Context context) {
        // First reuse the cached secondary storage if it is still usable
        if (!TextUtils.isEmpty(secondaryStorageDir)) {
            String dir = checkWritableMountedDir(secondaryStorageDir);
            if (!TextUtils.isEmpty(dir)) {
                return dir;
            }
        }

        // Second select secondary storage if found
        String dir = checkWritableMountedDir(findSecondaryStorageDir(context));
        if (!TextUtils.isEmpty(dir)) {
            secondaryStorageDir = dir;
            return dir;
        }

        // Third check if can use the first removable storage
        dir = checkWritableMountedDir(findRemovableStorageDir(context));
        if (!TextUtils.isEmpty(dir)) {
            removableStorageDir = dir;
            return dir;
        }

        // Here dir is null, because checkWritableMountedDir returns either null or a non-empty
        // path. The removable cache is written above but never read back by this method.
        return dir;
    }

    /**
     * Same shape as listPrimaryStorageDirs: secondary then removable, nulls allowed, and only
     * empty caches are searched. Unlike getSecondaryStorageDir, entries here are only checked for
     * being mounted, not for being writable.
     */
    public static String[] listSecondaryStorageDirs(Context context) {
        if (TextUtils.isEmpty(secondaryStorageDir)) {
            String dir = findSecondaryStorageDir(context);
            if (isMountedDir(dir)) {
                secondaryStorageDir = dir;
            } else {
                secondaryStorageDir = null;
            }
        }

        if (TextUtils.isEmpty(removableStorageDir)) {
            String dir = findRemovableStorageDir(context);
            if (isMountedDir(dir)) {
                removableStorageDir = dir;
            } else {
                removableStorageDir = null;
            }
        }

        return new String[] {secondaryStorageDir, removableStorageDir};
    }

    public static String findSecondaryStorageDir(Context context) {
        String dir = null;
        // Takes the first volume whose isRemovable is true.
        List<StorageVolumeInfo> volumes = StorageVolumeManager.create(context).getVolumes();
        for (StorageVolumeInfo volume : volumes) {
            if (volume.isRemovable()) {
                dir = volume.getPath();
                break;
            }
        }

        // SECONDARY_STORAGE is a colon-separated list of additional external storage devices
        if (TextUtils.isEmpty(dir) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The variable's whole value is returned without splitting, and it is null when the
            // variable is unset.
            dir = System.getenv("SECONDARY_STORAGE");
        }

        return dir;
    }

    /**
     * Same scan as findEmulatedStorageDir, but it picks the first existing app-specific Movies
     * directory on a removable volume.
     */
    private static String findRemovableStorageDir(Context context) {
        String dir = null;
        File[] files = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
        if (files == null) {
            return null;
        }

        for (File file : files) {
            if (file != null && file.exists()) {
                try {
                    if (Environment.isExternalStorageRemovable(file)) {
                        dir = file.getAbsolutePath();
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        return dir;
    }

    /**
     * Checks only findSecondaryStorageDir, not the removable-files fallback, so it can be false
     * while getSecondaryStorageDir still returns a directory. Each call runs the write test.
     */
    public static boolean hasSecondaryStorage(Context context) {
        String dir = checkWritableMountedDir(findSecondaryStorageDir(context));
        return dir != null;
    }

    /**
     * Searches afresh instead of using the caches, and measures the primary path without a mount
     * check; 0 means neither directory was found.
     */
    public static long getPrimaryFreeSpace(Context context) {
        String primary = findPrimaryStorageDir(context);
        if (primary != null) {
            return getUsableBytes(new File(primary));
        }

        primary = findEmulatedStorageDir(context);
        if (primary != null) {
            return getUsableBytes(new File(primary));
        }

        return 0;
    }

    /**
     * Unlike the primary version, each candidate must pass isMountedDir before it is measured.
     */
    public static long getSecondaryFreeSpace(Context context) {
        String source = findSecondaryStorageDir(context);
        if (source != null && isMountedDir(source)) {
            return getUsableBytes(new File(source));
        }

        source = findRemovableStorageDir(context);
        if (source != null && isMountedDir(source)) {
            return getUsableBytes(new File(source));
        }

        return 0;
    }

    /**
     * The file should be a directory
     *
     * @param file A directory or null
     * @return Available storage space
     */
    public static long getUsableBytes(File file) {
        // A null or missing directory yields 0 rather than an exception.
        if (file != null && file.exists()) {
            return file.getUsableSpace();
        }
        return 0;
    }

    public static long getPrimaryTotalSpace(Context context) {
        String primary = findPrimaryStorageDir(context);
        if (primary != null) {
            return getTotalBytes(new File(primary));
        }

        primary = findEmulatedStorageDir(context);
        if (primary != null) {
            return getTotalBytes(new File(primary));
        }

        return 0;
    }

    public static long getSecondaryTotalSpace(Context context) {
        String source = findSecondaryStorageDir(context);
        if (source != null && isMountedDir(source)) {
            return getTotalBytes(new File(source));
        }

        source = findRemovableStorageDir(context);
        if (source != null && isMountedDir(source)) {
            return getTotalBytes(new File(source));
        }

        return 0;
    }

    /**
     * The file should be a directory
     *
     * @param file A directory or null
     * @return Total storage space
     */
    public static long getTotalBytes(File file) {
        // Same null and missing-directory handling as getUsableBytes.
        if (file != null && file.exists()) {
            return file.getTotalSpace();
        }
        return 0;
    }

    /**
     * If the dir is mounted, and can be written
     *
     * @param dir folder path
     * @return dir or null
     */
    @VisibleForTesting
    public static String checkWritableMountedDir(String dir) {
        // Returns the string it was given only when both checks pass, so a mounted but read-only
        // directory gives null.
        if (dir == null) {
            return null;
        }

        if (isMountedDir(dir)) {
            if (isWritableDir(dir)) {
                return dir;
            }
        }

        return null;
    }

    /**
     * If the dir is mounted
     *
     * @param dir folder path
     * @return mounted or not
     */
    @VisibleForTesting
    public static boolean isMountedDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }
        File file = new File(dir);
        // A path that does not exist, or that names a file, counts as not mounted.
        if (file.exists() && file.isDirectory()) {
            String state;
            try {
                state = Environment.getExternalStorageState(file);
            } catch (Throwable t) {
                if (TextUtils.equals(Environment.getExternalStorageDirectory().getAbsolutePath(), dir)) {
                    state = Environment.getExternalStorageState();
                } else {
                    state = Environment.MEDIA_UNMOUNTED;
                }
            }
            return Environment.MEDIA_MOUNTED.equals(state);
        }
        return false;
    }

    /**
     * Check the dir can be written
     *
     * @param dir existing directory, absolute path
     * @return true if the storage can be written
     */
    @VisibleForTesting
    public static boolean isWritableDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }

        // First check it is an existing, writable directory
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory() || !dirFile.canWrite()) {
            return false;
        }

        // Second create test directory
        File testDir = new File(dir + File.separator + ".tmp" + System.currentTimeMillis());
        while (testDir.exists()) {
            testDir = new File(testDir.getAbsolutePath() + "1");
        }

        // The result of delete is ignored, so the test passes once mkdirs succeeds even if the
        // folder then stays behind.
        if (testDir.mkdirs()) {
            // Third delete test directory
            testDir.delete();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Clears all four caches so the next get or list call searches the volumes again.
     */
    public static void resetCachedPaths() {
        primaryStorageDir = null;
        emulatedStorageDir = null;
        secondaryStorageDir = null;
        removableStorageDir = null;
    }
}
