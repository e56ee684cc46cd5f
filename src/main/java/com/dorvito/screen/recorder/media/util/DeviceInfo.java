/*
 * Reports the Build model and brand strings and checks free space on the volume where a recording
 * will be written, including for paths that do not exist yet.
 */
package com.dorvito.screen.recorder.media.util;

import android.os.Build;
import android.os.StatFs;

import java.io.File;

/**
 * Device model and free storage checks for the media code.
 */
public class DeviceInfo {

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * True when the volume holding dir has more than size bytes free.
     */
    public static boolean hasEnoughSpace(String dir, long size) {
        if (dir == null) {
            return false;
        }
        File f = new File(dir);
        // Climbs to the nearest existing ancestor, since the output folder may not be created yet;
        // a relative path can run out of parents and give false.
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        if (f == null) {
            return false;
        }
        try {
            StatFs stat = new StatFs(f.getPath());
            return stat.getAvailableBytes() > size;
        } catch (IllegalArgumentException e) {
            // Falls back to File.getUsableSpace when StatFs rejects the path.
            return f.getUsableSpace() > size;
        }
    }

    /**
     * Same check for the folder that will hold the output file.
     */
    public static boolean checkFreeSpace(String outputPath, long size) {
        return outputPath != null && hasEnoughSpace(new File(outputPath).getAbsoluteFile().getParent(), size);
    }
}
