/*
 * Keeps a lazily built map from font file names, without extension, to absolute paths on disk.
 * getCache() scans the font directories on first use. putEntry() adds files saved later, and
 * clearCache() drops the map so the next getCache() rescans. buildFilePath() forms the save path
 * for a new font, and getFileKey() derives a map key from a path.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths.FontPaths;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontFileManager {

    /**
     * Null until getCache() first runs, and null again after clearCache(). Read it through
     * getCache() so that the scan happens.
     */
    private Map<String, String> cache;

    private static FontFileManager instance;

    /**
     * The class lock ensures that concurrent first calls create only one instance.
     */
    public static FontFileManager getInstance() {
        synchronized (FontFileManager.class) {
            if (instance == null) {
                instance = new FontFileManager();
            }
        }
        return instance;
    }

    public Map<String, String> getCache() {
        if (cache == null) {
            cache = scanDefaultDirs();
        }
        return cache;
    }

    /**
     * Scans first when no map exists yet, so the new entry joins the scanned entries instead of
     * standing alone. An existing key is overwritten.
     */
    public void putEntry(String fileName, String absFilePath) {
        if (cache == null) {
            cache = getCache();
        }
        cache.put(fileName, absFilePath);
    }

    /**
     * For the name "abc" and the suffix ".ttf", returns the font directory followed by "/abc.ttf".
     * Returns null when the name or the directory is null.
     */
    public String buildFilePath(String fileName, String suffix) {
        if (fileName != null) {
            try {
                Logger.debug("FontFileManager", "saved file name:" + fileName);
                String savedDir = FontPaths.getFontDir();
                if (savedDir == null) {
                    return null;
                }
                String absFilePath = savedDir + "/" + fileName + suffix;
                Logger.debug("FontFileManager", "saved file path:" + fileName);
                return absFilePath;
            } catch (IndexOutOfBoundsException ex) {
                return null;
            }
        }
        return null;
    }

    public Map<String, String> scanDefaultDirs() {
        List<String> savedDirs = FontPaths.listFontDirs();
        return scanDirs(savedDirs, true);
    }

    /**
     * Files in each non-empty directory are keyed by getFileKey(), and subdirectories are skipped.
     * A key found in a later directory overwrites the earlier path. Files whose key is null are
     * left out.
     */
    public Map<String, String> scanDirs(List<String> savedDirs, boolean trimFileNameSuffix) {
        Map<String, String> savedFiles = new ConcurrentHashMap<>();
        for (String savedDir : savedDirs) {
            if (!TextUtils.isEmpty(savedDir)) {
                Logger.debug("FontFileManager", "savedDir:" + savedDir);
                File[] files = new File(savedDir).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            String absFilePath = file.getAbsolutePath();
                            String fileName = getFileKey(absFilePath, trimFileNameSuffix);
                            Logger.debug("FontFileManager", "key:" + absFilePath);
                            if (fileName != null) {
                                savedFiles.put(fileName, absFilePath);
                            }
                        }
                    }
                }
            }
        }
        return savedFiles;
    }

    /**
     * Returns the file name of the path, without its extension when asked to;
     * null when the path cannot be split that way.
     */
    public String getFileKey(String savedFilePath, boolean trimFileNameSuffix) {
        if (!TextUtils.isEmpty(savedFilePath)) {
            try {
                // For "/d/abc.ttf", start is 3 and end is 6, giving "abc" when trimming and
                // "abc.ttf" otherwise. With no dot, end is -1, so substring throws and the method
                // returns null.
                int start = savedFilePath.lastIndexOf("/") + 1;
                int end = savedFilePath.lastIndexOf(".");
                Logger.debug("FontFileManager", "get file path:" + savedFilePath + "start " + start + "end " + end);
                return trimFileNameSuffix ? savedFilePath.substring(start, end)
                        : savedFilePath.substring(start);
            } catch (IndexOutOfBoundsException ex) {
                return null;
            }
        }
        return null;
    }

    public void clearCache() {
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }
}
