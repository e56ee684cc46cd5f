/*
 * Tracks downloaded audio files by file name. getCache() lazily scans the download directories
 * into a map from file name to absolute path, and getFilePathForLink() looks names up in that map.
 * buildFilePath() forms the save location for a new file. getDurationOf() reads a value from
 * preferences keyed by the same file name. clearCache() drops the map so the next lookup rescans.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths.AudioDownloadPaths;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineMusicFileManager {

    /**
     * Null until getCache() first scans, and null again after clearCache().
     */
    private Map<String, String> cache;

    private static OnlineMusicFileManager instance;

    /**
     * The class lock ensures that concurrent first calls share a single instance.
     */
    public static OnlineMusicFileManager getInstance() {
        synchronized (OnlineMusicFileManager.class) {
            if (instance == null) {
                instance = new OnlineMusicFileManager();
            }
        }
        return instance;
    }

    public Map<String, String> getCache() {
        if (cache == null) {
            cache = scanSavedFiles();
        }
        return cache;
    }

    /**
     * Appends the name unchanged, with no suffix added, to the download directory. Returns null
     * when the name or the directory is null.
     */
    public String buildFilePath(String fileName) {
        if (fileName != null) {
            Logger.debug("OnlineMusicFileManager", "saved file name:" + fileName);
            String savedDir = AudioDownloadPaths.getAudioDownloadDir();
            if (savedDir == null) {
                return null;
            }
            String absFilePath = savedDir + "/" + fileName;
            Logger.debug("OnlineMusicFileManager", "saved file path:" + fileName);
            return absFilePath;
        }
        return null;
    }

    /**
     * Uses the argument directly as a map key, and the keys are bare file names. A path is
     * returned only when the string exactly equals a scanned file name. Otherwise, and for empty
     * input, the result is null. The first call triggers the scan.
     */
    public String getFilePathForLink(String fileUrl) {
        if (!TextUtils.isEmpty(fileUrl)) {
            try {
                Logger.debug("OnlineMusicFileManager", "audio file link:" + fileUrl);
                Map<String, String> entries = getCache();
                String filePath = null;
                if (entries.keySet().contains(fileUrl)) {
                    filePath = entries.get(fileUrl);
                    Logger.debug("OnlineMusicFileManager", "audio filePath:" + filePath);
                }
                return filePath;
            } catch (IndexOutOfBoundsException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike the font scan, this one also lists subdirectories, keyed by their own names. A name
     * repeated in a later directory overwrites the earlier path.
     */
    public Map<String, String> scanSavedFiles() {
        List<String> savedDirs = AudioDownloadPaths.listAudioDownloadDirs();
        Map<String, String> savedFiles = new HashMap<>();
        for (String savedDir : savedDirs) {
            if (!TextUtils.isEmpty(savedDir)) {
                Logger.debug("OnlineMusicFileManager", "savedDir:" + savedDir);
                File[] files = new File(savedDir).listFiles();
                if (files != null) {
                    for (File file : files) {
                        String absFilePath = file.getAbsolutePath();
                        String fileName = getFileName(absFilePath);
                        Logger.debug("OnlineMusicFileManager", "key:" + fileName);
                        if (fileName != null) {
                            savedFiles.put(fileName, absFilePath);
                        }
                    }
                }
            }
        }
        return savedFiles;
    }

    public String getFileName(String savedFilePath) {
        if (!TextUtils.isEmpty(savedFilePath)) {
            try {
                // For "/a/b/song.mp3", the last slash is at index 4, which gives "song.mp3". With
                // no slash, the index is -1, and the whole string is returned.
                int lastSlashIndex = savedFilePath.lastIndexOf("/");
                String savedFileName = savedFilePath.substring(lastSlashIndex + 1);
                Logger.debug("OnlineMusicFileManager", "saved audio file name:" + savedFileName);
                return savedFileName;
            } catch (IndexOutOfBoundsException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns 0 for an empty path or a null name. Otherwise it reads AppPreferences.getAstTime
     * under the bare file name, so same-named files in different directories share one stored
     * value.
     */
    public long getDurationOf(String savedPath) {
        if (!TextUtils.isEmpty(savedPath)) {
            String savedFileName = getFileName(savedPath);
            if (savedFileName == null) {
                return 0L;
            }
            AppPreferences preferences = AppPreferences.getInstance(DuRecorderApplication.getAppContext());
            return preferences.getAstTime(savedFileName);
        }
        return 0L;
    }

    /**
     * After clearing, the next getCache() rescans the directories and picks up files added or
     * removed since the last scan.
     */
    public void clearCache() {
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }

}
