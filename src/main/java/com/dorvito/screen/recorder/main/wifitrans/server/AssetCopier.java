/*
 * Copies a named file from the app's "wifitrans" asset folder to a target directory. If the
 * directory is missing it is created, and a plain file in its place is replaced by a directory.
 * Each instance remembers the names it has handled: the first call for a name always rewrites the
 * file, and later calls recopy only if the file has been removed. Read and write errors are
 * logged, not thrown.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AssetCopier {
    /**
     * Holds file names, not paths, so a name copied to one directory counts as seen for every
     * other directory too.
     */
    private List<String> copiedFiles = new ArrayList<String>();
    private final static String TAG = "AssetCopyer";

    public void copyFromAssets(String fileName, String toPath) {
        if (fileName == null || toPath == null) {
            return;
        }

        // The first call for a name marks it and forces a fresh copy. Repeat calls copy only when
        // the file is missing.
        boolean shouldCopy = true;
        if (copiedFiles.contains(fileName)) {
            shouldCopy = false;
        } else {
            copiedFiles.add(fileName);
        }

        File dstDir = new File(toPath);
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        } else if (!dstDir.isDirectory()) {
            dstDir.delete();
            dstDir.mkdirs();
        }
        File f = new File(toPath, fileName);

        if (f.exists()) {
            if (shouldCopy) {
                f.delete();
            } else {
                return;
            }
        }

        Context context = DuRecorderApplication.getAppContext();
        AssetManager assetManager = context.getAssets();

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(f));
            bis = new BufferedInputStream(assetManager.open("wifitrans/" +
                    fileName));

            int c;
            // Copies one byte at a time; the buffered streams keep this from becoming a read and
            // write call per byte.
            while ((c = bis.read()) != -1) {
                bos.write(c);
            }
        } catch (IOException e) {
            Logger.error(TAG, "IOException" + e);
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Logger.error(TAG, "IOException" + e);
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Logger.error(TAG, "IOException" + e);
                }
            }
        }
        // This line is logged even when the copy failed.
        Logger.info(TAG, "Copy file from assets/" + " to " +
                f.getAbsolutePath());
    }
}
