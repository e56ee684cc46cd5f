/*
 * Builds the app's directory paths under a fixed /ScreenRecorder folder on whichever storage root
 * is selected, and reports free and total space for that root. Each nested holder pairs a get
 * method with a list method. The get method resolves one root through getRecordingRoot and creates
 * the directory. The list method returns that subpath on every primary and secondary root
 * StorageVolumes knows, without creating anything. The root choice follows getStorageMode, which
 * reads the mode from AppPreferences and can rewrite it to 0; getRecordingRoot also rewrites it to
 * 0 when no secondary storage is found.
 */
package com.dorvito.capturefree.recorder.base.storage;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.andpermission.Permissions;
import com.dorvito.capturefree.recorder.base.andpermission.AndPermission;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.settings.prefs.SettingsPrefs;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.FileHelper;

import java.util.ArrayList;
import java.util.List;

// Storage modes: 0 = primary storage, 1 = secondary storage
public class RecordingPaths {
    /**
     * Every path below is this folder plus a subfolder, appended directly to a storage root; for
     * example, root /mnt/x gives /mnt/x/ScreenRecorder/Font.
     */
    private static final String RECORDING_DIR = "/ScreenRecorder";

    /**
     * As in the other holders, the get method returns null when no root is available or the
     * directory cannot be created, while the list method only builds strings.
     */
    public static class FontPaths {
        private static final String FONT_DIR = RECORDING_DIR + "/Font";

        public static String getFontDir() {
            return getRecordingPath(FONT_DIR);
        }

        public static List<String> listFontDirs() {
            return listRecordingPaths(FONT_DIR);
        }
    }

    public static class BackgroundPicturePaths {
        private static final String BACKGROUND_PICTURE_DIR = RECORDING_DIR + "/BackgroundPicture";

        public static String getBackgroundPictureDir() {
            return getRecordingPath(BACKGROUND_PICTURE_DIR);
        }

        public static List<String> listBackgroundPictureDirs() {
            return listRecordingPaths(BACKGROUND_PICTURE_DIR);
        }
    }

    public static class AudioDownloadPaths {
        private static final String AUDIO_DOWNLOAD_DIR = RECORDING_DIR + "/AudioDownload";

        public static String getAudioDownloadDir() {
            return getRecordingPath(AUDIO_DOWNLOAD_DIR);
        }

        public static List<String> listAudioDownloadDirs() {
            return listRecordingPaths(AUDIO_DOWNLOAD_DIR);
        }
    }

    public static class ProductionVideoPaths {
        private static final String PRODUCTION_VIDEO_DIR = RECORDING_DIR + "/ProductionVideo";

        public static String getProductionVideoDir() {
            return getRecordingPath(PRODUCTION_VIDEO_DIR);
        }

        public static List<String> listProductionVideoDirs() {
            return listRecordingPaths(PRODUCTION_VIDEO_DIR);
        }
    }

    public static class VideoEditPaths {
        private static final String VIDEO_EDIT_DIR = RECORDING_DIR + "/VideoEdit";
        /**
         * Repaired sits beside VideoEdit directly under the root, not inside it.
         */
        private static final String REPAIRED_DIR = RECORDING_DIR + "/Repaired";

        public static String getVideoEditDir() {
            return getRecordingPath(VIDEO_EDIT_DIR);
        }

        public static List<String> listVideoEditDirs() {
            return listRecordingPaths(VIDEO_EDIT_DIR);
        }

        /**
         * Appending an empty string leaves RECORDING_DIR unchanged, so this resolves and creates
         * the /ScreenRecorder root itself.
         */
        public static String getRootDir() {
            return getRecordingPath(RECORDING_DIR + "");
        }

        public static List<String> listVideoEditRootDirs() {
            return listRecordingPaths(RECORDING_DIR);
        }

        /**
         * Secondary-only and primary-only counterparts of listVideoEditRootDirs; each skips volume
         * slots that StorageVolumes reports as null.
         */
        public static List<String> listSecondaryRootDirs() {
            return listSecondaryRecordingPaths(RECORDING_DIR);
        }

        public static List<String> listPrimaryRootDirs() {
            return listPrimaryRecordingPaths(RECORDING_DIR);
        }

        public static String getRepairedDir() {
            return getRecordingPath(REPAIRED_DIR);
        }

        public static List<String> listRepairedDirs() {
            return listRecordingPaths(REPAIRED_DIR);
        }
    }

    public static class RecordMasterPaths {
        private static final String RECORD_MASTER_EDIT_DIR = RECORDING_DIR + "/RecordMasterEdit";
        private static final String RECORD_MASTER_SCREENSHOT_DIR = RECORDING_DIR + "/RecordMasterScreenshots";
        private static final String GIF_DIR = RECORDING_DIR + "/GIF";

        public static String getRecordMasterEditDir() {
            return getRecordingPath(RECORD_MASTER_EDIT_DIR);
        }

        public static List<String> listRecordMasterEditDirs() {
            return listRecordingPaths(RECORD_MASTER_EDIT_DIR);
        }

        public static String getRecordMasterScreenshotDir() {
            return getRecordingPath(RECORD_MASTER_SCREENSHOT_DIR);
        }

        public static List<String> listRecordMasterScreenshotDirs() {
            return listRecordingPaths(RECORD_MASTER_SCREENSHOT_DIR);
        }

        public static String getGifDir() {
            return getRecordingPath(GIF_DIR);
        }

        public static List<String> listGifDirs() {
            return listRecordingPaths(GIF_DIR);
        }

        /**
         * Unlike the other getters, this ignores the storage mode and always uses the primary
         * root, and its folder is /recordmaster/LiveVideoCover rather than under /ScreenRecorder.
         * It returns null when primary storage is not mounted or ensureDirectory fails.
         */
        public static String getLiveVideoCoverDir() {
            String root = StorageVolumes.getPrimaryStorageDir(DuRecorderApplication.getAppContext());
            if (root == null) {
                return null;
            }

            String path = root + "/recordmaster/LiveVideoCover";
            if (FileHelper.ensureDirectory(path)) {
                return path;
            } else {
                return null;
            }
        }

        /**
         * Calls getLiveVideoCoverDir, which creates the directory if needed, then appends a fixed
         * file name; the file itself is not created here.
         */
        public static String getLiveVideoCoverFile() {
            if(getLiveVideoCoverDir() == null) {
                return null;
            }
            return getLiveVideoCoverDir() + "/liveVideoCover.recorder";
        }

        public static String getLiveVideoPauseFile() {
            if(getLiveVideoCoverDir() == null) {
                return null;
            }
            return getLiveVideoCoverDir() + "/liveVideoPause.recorder";
        }
    }

    public static class GenericPaths {
        /**
         * The suffix is appended verbatim, so it needs its own leading slash: "/Foo" gives root +
         * "/ScreenRecorder/Foo", while "Foo" gives root + "/ScreenRecorderFoo".
         */
        public static String getGenericDir(String suffix) {
            return getRecordingPath(RECORDING_DIR + suffix);
        }

        public static List<String> listGenericDirs(String suffix) {
            return listRecordingPaths(RECORDING_DIR + suffix);
        }
    }

    public static class WebServiceAssetPaths {
        private static final String WEBSERVICE_ASSET_DIR = RECORDING_DIR + "/webservice_asset";

        public static String getWebServiceAssetDir() {
            return getRecordingPath(WEBSERVICE_ASSET_DIR);
        }

        public static String getRootDir() {
            return getRecordingPath(RECORDING_DIR + "");
        }

        public static List<String> listRootDirs() {
            return listRecordingPaths(RECORDING_DIR);
        }
    }

    public static class SplashAdPaths {
        private static final String SPLASH_AD_DIR = RECORDING_DIR + "/.SplashAd";

        public static String getSplashAdDir() {
            return getRecordingPath(SPLASH_AD_DIR);
        }

        public static List<String> listSplashAdDirs() {
            return listRecordingPaths(SPLASH_AD_DIR);
        }
    }

    public static class NamedDirPaths {
        public static String getNamedDir(String suffix) {
            return getRecordingPath(RECORDING_DIR + suffix);
        }

        public static List<String> listNamedDirs(String suffix) {
            return listRecordingPaths(RECORDING_DIR + suffix);
        }
    }

    /**
     * Returns null in two cases, no root from getRecordingRoot or a failed
     * FileHelper.ensureDirectory, so callers must check for null before building file names.
     */
    private static String getRecordingPath(String suffix) {
        String primary = getRecordingRoot();
        if (primary == null) {
            return null;
        }

        String path = primary + suffix;
        if (FileHelper.ensureDirectory(path)) {
            return path;
        } else {
            return null;
        }
    }

    /**
     * Order is primary, emulated, secondary, removable, as the two StorageVolumes arrays give
     * them. Null slots are dropped, so the list holds 0 to 4 entries. Listing also fills the
     * StorageVolumes caches as a side effect.
     */
    private static List<String> listRecordingPaths(String suffix) {
        List<String> pathList = new ArrayList<>();

        String[] primaries = StorageVolumes.listPrimaryStorageDirs(DuRecorderApplication.getAppContext());
        for (String primary : primaries) {
            if (primary != null) {
                String path = primary + suffix;
                pathList.add(path);
            }
        }

        String[] sources = StorageVolumes.listSecondaryStorageDirs(DuRecorderApplication.getAppContext());
        for (String source : sources) {
            if (source != null) {
                String path = source + suffix;
                pathList.add(path);
            }
        }

        return pathList;
    }

    private static List<String> listSecondaryRecordingPaths(String suffix) {
        List<String> pathList = new ArrayList<>();

        String[] sources = StorageVolumes.listSecondaryStorageDirs(DuRecorderApplication.getAppContext());
        for (String source : sources) {
            if (source != null) {
                String path = source + suffix;
                pathList.add(path);
            }
        }

        return pathList;
    }

    private static List<String> listPrimaryRecordingPaths(String suffix) {
        List<String> pathList = new ArrayList<>();

        String[] sources = StorageVolumes.listPrimaryStorageDirs(DuRecorderApplication.getAppContext());
        for (String source : sources) {
            if (source != null) {
                String path = source + suffix;
                pathList.add(path);
            }
        }

        return pathList;
    }

    /**
     * In mode 1 a writable secondary or removable directory is preferred. If none is found, the
     * mode is saved as 0 through setAdRefreshLevel, so later calls go straight to primary. The
     * result is null when primary storage is not mounted either.
     */
    private static String getRecordingRoot() {
        if (isUsingExternalStorage()) {
            String root = StorageVolumes.getSecondaryStorageDir(DuRecorderApplication.getAppContext());
            if (!TextUtils.isEmpty(root)) {
                return root;
            } else {
                // Secondary storage unavailable, fall back to primary storage
                AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setAdRefreshLevel(0);
            }
        }
        return StorageVolumes.getPrimaryStorageDir(DuRecorderApplication.getAppContext());
    }

    private static boolean isUsingExternalStorage() {
        return getStorageMode() == 1;
    }

    /**
     * Any stored value other than 1 is returned as is. While the STORAGE permissions are not
     * granted, mode 1 is kept even with no secondary volume. Reaching the hasSecondaryStorage
     * check performs a write test on disk.
     */
    public static int getStorageMode() {
        Context context = DuRecorderApplication.getAppContext();
        int mode = AppPreferences.getInstance(context).getAdRefreshLevel();
        // Mode 1 is dropped to 0 and saved only when all three hold: the STORAGE permissions
        // are granted, the keep flag is off, and no writable secondary volume exists.
        if (mode == 1
                && AndPermission.checkPermissions(context, Permissions.Group.STORAGE)
                && !SettingsPrefs.getInstance(context).isCvlnEnabled()
                && !StorageVolumes.hasSecondaryStorage(context)) {
            AppPreferences.getInstance(context).setAdRefreshLevel(0);
            return 0;
        }
        return mode;
    }

    /**
     * The volume measured follows getStorageMode, so this call can itself reset the mode. In mode
     * 1 the secondary figure is returned, and StorageVolumes gives 0 when no secondary or
     * removable directory is mounted.
     */
    public static long getFreeSpace() {
        if (isUsingExternalStorage()) {
            return getSecondaryFreeSpace();
        } else {
            return getPrimaryFreeSpace();
        }
    }

    /**
     * Get available storage space of the primary storage
     *
     * @return free space
     */
    public static long getPrimaryFreeSpace() {
        return StorageVolumes.getPrimaryFreeSpace(DuRecorderApplication.getAppContext());
    }

    public static long getSecondaryFreeSpace() {
        return StorageVolumes.getSecondaryFreeSpace(DuRecorderApplication.getAppContext());
    }

    /**
     * Same selection as getFreeSpace, but reports capacity instead of usable bytes.
     */
    public static long getTotalSpace() {
        if (isUsingExternalStorage()) {
            return StorageVolumes.getSecondaryTotalSpace(DuRecorderApplication.getAppContext());
        } else {
            return StorageVolumes.getPrimaryTotalSpace(DuRecorderApplication.getAppContext());
        }
    }
}
