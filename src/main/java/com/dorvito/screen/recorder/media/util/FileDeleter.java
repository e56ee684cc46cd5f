package com.dorvito.screen.recorder.media.util;

import java.io.File;

/**
 * Removes or renames the media code's output files.
 */
public class FileDeleter {

    /**
     * Deletes a file or a folder with everything in it. True when nothing is left.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Moves from to to, replacing an existing target.
     */
    public static boolean rename(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        if (!src.exists()) {
            return false;
        }
        if (dst.exists()) {
            delete(dst);
        }
        return src.renameTo(dst);
    }
}
